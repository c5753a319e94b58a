/*
 * Builds the user-interface entry points for one IM account. It creates the account core, listens
 * to its connection and push events, and hands out chat, conversation and contacts Intents and
 * Fragments configured through extras. Each Intent or Bundle carries the shared UserContext under
 * "user_context" and an account-type int keyed by YWAccountType's simple name, which falls back to
 * open when mType is null. Incoming pushes go through mPushListener, which decides whether to
 * raise a system notification and then tells the registered IYWUIPushListener instances. The
 * custom view and popup-window listener sets fan each show or hide call out to every registered
 * listener.
 */
package com.alibaba.mobileim;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactHeadClickCallback;
import com.alibaba.mobileim.contact.IYWContactHeadClickListener;
import com.alibaba.mobileim.contact.IYWContactProfileCallback;
import com.alibaba.mobileim.contact.IYWCrossContactProfileCallback;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.kit.OpenConversationFragment;
import com.alibaba.mobileim.kit.TBConversationFragment;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.kit.chat.presenter.ICustomPopupWindowChangeListener;
import com.alibaba.mobileim.kit.chat.presenter.ICustomViewChangeListener;
import com.alibaba.mobileim.kit.common.IMPushNotificationHandler;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.IYWLoginStateCallback;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.mobileim.ui.WxConversationActivity;
import com.alibaba.mobileim.ui.contact.ContactsFragment;
import com.alibaba.mobileim.ui.contact.OpenContactsFragment;
import com.alibaba.mobileim.ui.contact.TBContactsFragment;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.mobileim.utility.IMBitmapCache;
import com.alibaba.mobileim.utility.IMMessageUtil;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.mobileim.utility.IYWCustomChatActivityListener;
import com.alibaba.mobileim.utility.IYWDebugToolService;
import com.alibaba.mobileim.utility.UserContext;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.log.LogHelper;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.SysUtil;
import com.ta.utdid2.device.UTDevice;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements the DumpCenter listener so that dump() can print kit build info, signature and device
 * ids when DumpCenter asks its listeners for diagnostics.
 */
public class YWUIAPI implements DumpCenter.IDumpListener{
   private static final String TAG="YWUIAPI";
    /**
     * UIAPI负责ywsdk的UI部分功能。
     */
    private UserContext mUserContext;
    /**
     * Core created by YWAPI.createIMCore; the conversation manager, contact manager, login ids and
     * debug service all come from it.
     */
    private YWIMCore mAccount;

    /**
     * Compared with each pushed message's conversation id; a match marks the notification as not
     * needing to be shown.
     */
    private String mTopConversationId; //置顶的会话id
    private Intent mNotificationIntent = null;
    /**
     * Zero means unset; getResId replaces it with the default notification drawable on first read.
     */
    private int mResId; //资源ID
    private String mAppName;
    /**
     * Account type written into every screen's extras; the constructor sets open, or wx when the
     * appKey is empty.
     */
    private YWAccountType mType;

    /**
     * Set at the end of the constructor; the builder methods that check it throw
     * IllegalStateException while it is false.
     */
    private boolean mPrepared;//是否准备好
    /**
     * Gates notification handling in both push paths; for tribe pushes it also gates the
     * IYWUIPushListener callbacks, while P2P pushes reach those listeners regardless.
     */
    private boolean mEnableNotification;
    /**
     * Hash sets, so adding the same listener twice keeps a single entry and it is called once per
     * event.
     */
    private Set<ICustomViewChangeListener> mListeners = new HashSet<ICustomViewChangeListener>();
    private Set<ICustomPopupWindowChangeListener> mCustomPopupWindowListeners = new HashSet<ICustomPopupWindowChangeListener>();
    private Set<IYWUIPushListener> mPushListeners = new HashSet<IYWUIPushListener>();
    @Deprecated
    private Set<IYWConversationItemClickListener> mConversationClickListeners = new HashSet<IYWConversationItemClickListener>();

    /**
     * Last view passed to showCustomView, kept so callers can read it later; hideCustomView and
     * removeCustomView reset it to null.
     */
    private View mCustomView = null;

    protected static String slaunchClassName;

    protected YWUIAPI(String userId, String appKey) {
        WxLog.d("myg","create YWUIAPI!");
        mEnableNotification = true; // 默认状态，SDK接收到消息都会弹出提义
        // The user context is created first because the connection callback and the push listener
        // both use it.
        mUserContext = new UserContext(userId, appKey);
        // Registers this instance with DumpCenter, which keeps a reference to it from here on.
        DumpCenter.addListener(this);

        // Defaults to open; an empty or null appKey switches to wx, for example appKey "" gives wx
        // and any non-empty key keeps open.
        mType = YWAccountType.open;
        if(TextUtils.isEmpty(appKey)){
            mType = YWAccountType.wx;
        }

        // The core must exist before the connection and push listeners below are attached to it.
        mAccount = YWAPI.createIMCore(userId, appKey);
        mAccount.addConnectionListener(new IYWConnectionListener() {
            /**
             * 正在重连
             */
            public void onReConnecting() {

            }

            /**
             * 已经重连
             */
            public void onReConnected() {

            }

            /**
             * 应用已经掉线
             */
            public void onDisconnect(int errCode, String smsg) {
                // Codes 0 and -2 are not logged here; every other code is written to the login log
                // with its message.
                if(errCode != 0 && errCode != -2) {
                    LogHelper.i("im@login", "[Login-onDisconnect]" + smsg + " 错误码：" + errCode);
                }
                // Codes 0 and -3 take the cleanup path: the bitmap cache and this user's
                // notification handler are recycled, and when no multi-account kit remains a local
                // "action_clear_activity" broadcast goes out.
                if (errCode == 0 || errCode == -3) {
                    WxLog.i(TAG, "logout");
                    IMBitmapCache.recycleCache();
                    IMPushNotificationHandler.recycle(mUserContext);
                    if(YWAPI.getMultiAccountIMKitMap().size() == 0){
                        Intent intent = new Intent("action_clear_activity");
                        LocalBroadcastManager.getInstance(YWChannel.getApplication()).sendBroadcast(intent);
                    }
                }
            }
        });
        // mPushListener and handler are instance field initializers, which run before this
        // constructor body, so both are already non-null here.
        mAccount.getConversationManager().addPushListener(mPushListener);
        // Posts to the main looper and then moves the work to the thread pool, so the smiley cache
        // loads off the main thread after the main thread's queued work; isHasPrepared keeps later
        // instances from preparing it again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                    @Override
                    public void run() {
                        if(!IMSmilyCache.getInstance().isHasPrepared()){
                            IMSmilyCache.prepare(YWChannel.getApplication());
                        }
                    }
                });
            }
        });

        mPrepared = true;
    }

    public UserContext getUserContext() {
        return mUserContext;
    }

    public View getCustomView() {
        return mCustomView;
    }
    /**
     * Clears the stored view without notifying listeners, unlike hideCustomView.
     */
    public void removeCustomView() {
        mCustomView = null;
    }

    /**
     * Listeners receive later show and hide events only; a view shown earlier is not replayed, but
     * getCustomView still returns it.
     */
    public void addCustomViewListener(ICustomViewChangeListener listener) {
        mListeners.add(listener);
    }
    public void removeCustomViewListener(ICustomViewChangeListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Stores the view before the loop, so a listener calling getCustomView during its callback
     * sees the new view.
     */
    public void showCustomView(View v){
        mCustomView = v;
        for(ICustomViewChangeListener item : mListeners){
            item.onCustomViewShow(v);
        }
    }

    public void hideCustomView(){
        mCustomView = null;
        for(ICustomViewChangeListener item : mListeners){
            item.onCustomViewHide();
        }
    }

    public void addCustomPopupWindowListener(ICustomPopupWindowChangeListener listener) {
        mCustomPopupWindowListeners.add(listener);
    }
    public void removeCustomPopupWindowListener(ICustomPopupWindowChangeListener listener) {
        if (mCustomPopupWindowListeners != null) {
            mCustomPopupWindowListeners.remove(listener);
        }
    }

    /**
     * Unlike the custom view, nothing is stored here; listeners registered after this call never
     * learn of the popup.
     */
    public void showCustomPopupWindow(View contentView){
        for(ICustomPopupWindowChangeListener item : mCustomPopupWindowListeners){
            item.onCustomPopupWindowShow(contentView);
        }
    }

    public void dismissCustomPopupWindow(){
        for(ICustomPopupWindowChangeListener item : mCustomPopupWindowListeners){
            item.onCustomPopupWindowDismiss();
        }
    }

    /**
     * Builds a chat Intent for a tribe: tribe id, empty app key and the Tribe conversation type,
     * plus the user context and account type.
     */
    public Intent getTribeChattingActivityIntent(final long tribeId) {
        if(!mPrepared) throw new IllegalStateException("必须先调用prepare方法");
        if (TextUtils.isEmpty(String.valueOf(tribeId))) {
            return null;
        }
        Map<String, String> param = new HashMap<>();
        param.put("event", "chat");

        Intent chItent =getIntent();
        chItent.setClass(YWChannel.getApplication(), WxChattingActvity.class);
        chItent.putExtra("user_context", getUserContext());
        chItent.putExtra("extraTribeId", tribeId);
        chItent.putExtra("extraAppKey", "");
        chItent.putExtra("conversationType",YWConversationType.Tribe.getValue());
        if(mType == null) {
            chItent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
            chItent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        }

        return chItent;
    }

    /**
     * A groupId of 0 becomes Integer.MAX_VALUE and a positive id is kept, so both add
     * extraGroupId, while a negative id leaves the extra out; for example 0 gives MAX_VALUE and -5
     * gives no extra.
     */
    public Intent getChattingActivityIntent(EServiceContact eServiceContact) {
        String userId = eServiceContact.userId;
        int groupId = eServiceContact.groupId;
        if(groupId == 0) {
            groupId = Integer.MAX_VALUE;
        }
        if(!mPrepared) throw new IllegalStateException("必须先调用prepare方法");
        if(TextUtils.isEmpty(userId)) return null;

        Map<String, String> param = new HashMap<>();
        param.put("event", "chat");
        Intent chItent =getIntent();
        chItent.setClass(YWChannel.getApplication(), WxChattingActvity.class);
        chItent.putExtra("user_context", getUserContext());
        chItent.putExtra("extraUserId", userId);
        chItent.putExtra("extraAppKey", "");
        chItent.putExtra("extra_change_to_mainaccount", eServiceContact.changeToMainAccount);
        chItent.putExtra("eservicecontact", eServiceContact);
        if(groupId>0) {
        	chItent.putExtra("extraGroupId", groupId);
        }
        // This Intent uses the SHOP conversation type, while the fragment built from an
        // EServiceContact uses P2P.
        chItent.putExtra("conversationType",YWConversationType.SHOP.getValue());
        if(mType == null) {
            chItent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
            chItent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        return chItent;
    }

    /**
     * Delegates with an empty app key.
     */
    public Intent getChattingActivityIntent(final String userId) {
        return getChattingActivityIntent(userId, "");
    }

    public Intent getChattingActivityIntent(final String userId, String appkey) {
        if(!mPrepared) throw new IllegalStateException("必须先调用prepare方法");
        if(TextUtils.isEmpty(userId)) return null;

        Map<String, String> param = new HashMap<>();
        param.put("event", "chat");
        Intent chItent =getIntent();
        chItent.setClass(YWChannel.getApplication(), WxChattingActvity.class);
        chItent.putExtra("user_context", getUserContext());
        // The user id is lowercased before it is stored; "Alice" becomes "alice".
        chItent.putExtra("extraUserId", userId.toLowerCase());
        chItent.putExtra("extraAppKey", appkey);
        chItent.putExtra("conversationType",YWConversationType.P2P.getValue());
        if(mType == null) {
            chItent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
            chItent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        return chItent;
    }

    /**
     * Tries TbWwChatOverrideHandler and then TmallWwChatOverrideHandler; the first non-empty nick
     * gives a P2P chat Intent with an empty app key, and if neither yields one the result is null.
     */
    public Intent getChattingActivityIntentFromUrl(String url) {
        if(TextUtils.isEmpty(url)) return null;
        String nick = (new TbWwChatOverrideHandler()).handle(url);
        if(!TextUtils.isEmpty(nick))
            return getChattingActivityIntent(nick);

        nick = (new TmallWwChatOverrideHandler()).handle(url);
        if(!TextUtils.isEmpty(nick))
            return getChattingActivityIntent(nick);

        return null;
    }

    /**
     * Base Intent that already holds the user context; the callers set the class and the remaining
     * extras.
     */
    private Intent getIntent() {
        Intent intent = new Intent();
        intent.putExtra("user_context", mUserContext);
        return intent;
    }

    /**
     * Delegates with an empty app key.
     */
    public Fragment getChattingFragment(final String userId) {
        return getChattingFragment(userId, "");
    }

    /**
     * Same arguments as the P2P chat Intent, but carried in the fragment's argument Bundle so it
     * can be embedded in the caller's own screen.
     */
    public Fragment getChattingFragment(final String userId, String appkey) {
        if (!mPrepared)
            throw new IllegalStateException("必须先调用prepare方法");
        if (TextUtils.isEmpty(userId))
            return null;

        ChattingFragment chattingFragment = new ChattingFragment();
        Bundle bundle = getBundle();
        bundle.putString("extraUserId", userId.toLowerCase());
        bundle.putString("extraAppKey", appkey);
        bundle.putInt("conversationType", YWConversationType.P2P.getValue());
        if(mType == null) {
            bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
            bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        chattingFragment.setArguments(bundle);
        return chattingFragment;
    }

    /**
     * 获取我的电脑对话窗口
     **/
    public Fragment getComputerChattingFragment() {
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        ChattingFragment chattingFragment = new ChattingFragment();
        Bundle bundle = getBundle();

        bundle.putSerializable("user_context", mUserContext);
        bundle.putString("extraUserId", mUserContext.getShortUserId().toLowerCase());
        bundle.putString("extraAppKey", mUserContext.getAppkey());
        bundle.putBoolean("extraMyComputer", true);

        bundle.putInt("conversationType", YWConversationType.P2P.getValue());

        if (mType == null) {
            bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        } else {
            bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
        }

        chattingFragment.setArguments(bundle);
        return chattingFragment;
    }

    /**
     * Picks the fragment by whether mType is null: null gives OpenContactsFragment, and any set
     * type, including open, gives TBContactsFragment.
     */
    public ContactsFragment getContactsFragment() {
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        ContactsFragment contactsFragment;
        Bundle bundle = new Bundle();

        if (mType == null) {
            bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
            contactsFragment = new OpenContactsFragment();
        } else {
            bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
            contactsFragment = new TBContactsFragment();
        }
        bundle.putSerializable("user_context", mUserContext);
        contactsFragment.setArguments(bundle);
        return contactsFragment;
    }

    /**
     * The same groupId rule as the EServiceContact Intent applies: 0 becomes Integer.MAX_VALUE,
     * and a negative id adds no extraGroupId.
     */
    public Fragment getChattingFragment(EServiceContact eServiceContact) {
        String userId = eServiceContact.userId;
        int groupId = eServiceContact.groupId;
        if(groupId == 0) {
            groupId = Integer.MAX_VALUE;
        }
        if(!mPrepared) throw new IllegalStateException("必须先调用prepare方法");
        if(TextUtils.isEmpty(userId)) return null;

        Map<String, String> param = new HashMap<>();
        param.put("event", "chat");
        ChattingFragment chattingFragment = new ChattingFragment();
        Bundle bundle = getBundle();
        bundle.putInt("conversationType", YWConversationType.P2P.getValue());
        bundle.putString("extraUserId", userId.toLowerCase());
        bundle.putString("extraAppKey", "");
        bundle.putBoolean("extra_change_to_mainaccount", eServiceContact.changeToMainAccount);
        bundle.putSerializable("eservicecontact", eServiceContact);
        if(groupId>0) {
            bundle.putInt("extraGroupId", groupId);
        }
        if(mType == null) {
            bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
            bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        chattingFragment.setArguments(bundle);
        return chattingFragment;
    }

    /**
     * Fragment counterpart of getTribeChattingActivityIntent, carrying the same tribe extras.
     */
    public Fragment getTribeChattingFragment(final long tribeId) {
        if (!mPrepared)
            throw new IllegalStateException("必须先调用prepare方法");
        if (TextUtils.isEmpty(String.valueOf(tribeId)))
            return null;

        Map<String, String> param = new HashMap<>();
        param.put("event", "chat");

        ChattingFragment chattingFragment = new ChattingFragment();
        Bundle bundle = getBundle();
        bundle.putLong("extraTribeId", tribeId);
        bundle.putString("extraAppKey", "");
        bundle.putInt("conversationType", YWConversationType.Tribe.getValue());

        if (mType == null) {
            bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        } else {
            bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        chattingFragment.setArguments(bundle);
        return chattingFragment;
    }

    /**
     * Fresh Bundle pre-filled with the user context, shared by the chat fragment builders.
     */
    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("user_context", mUserContext);
        return bundle;
    }

    public Class<? extends Fragment> getChattingFragmentClass() {
        return ChattingFragment.class;
    }

    /**
     * Builds the conversation-list Intent without a target; only the account type and the user
     * context are passed.
     */
    public Intent getConversationActivityIntent() {
        if(!mPrepared) throw new IllegalStateException("必须先调用prepare方法");
        Intent chItent =new Intent(YWChannel.getApplication(),WxConversationActivity.class);
        if(mType == null) {
            chItent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
            chItent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        chItent.putExtra("user_context", mUserContext);
        return chItent;
    }

    /**
     * Has no mPrepared check; it uses the same null-based choice as getContactsFragment, so a set
     * open type yields TBConversationFragment.
     */
    public Fragment getConversationFragment() {
        Fragment conversationFragment;
        Bundle bundle = new Bundle();
        if (mType == null) {
            bundle.putInt(YWAccountType.class.getSimpleName(),
                    YWAccountType.open.getValue());
            conversationFragment = new OpenConversationFragment();
        } else {
            bundle.putInt(YWAccountType.class.getSimpleName(),
                    mType.getValue());
            conversationFragment = new TBConversationFragment();
        }
        bundle.putSerializable("user_context", mUserContext);
        conversationFragment.setArguments(bundle);
        return conversationFragment;
    }

    /**
     * Compares against open itself: open gives the Open class, and any other value, including
     * null, gives the TB class.
     */
    public Class<? extends Fragment> getConversationFragmentClass() {
        if (mType == YWAccountType.open) {
            return OpenConversationFragment.class;
        }
        return TBConversationFragment.class;
    }

    public Class<? extends Fragment> getContactsFragmentClass() {
        if (mType == YWAccountType.open) {
            return OpenContactsFragment.class;
        }
        return TBContactsFragment.class;
    }

    /**
     * A zero id is ignored, so an earlier non-zero id stays in place.
     */
    @Deprecated
    public void setResId(int resid) {
        WxLog.i(TAG,"prepare");
        if (0 != resid) {
            mResId = resid;
        }

    }

    /**
     * Returns 0 when the conversation manager is null; otherwise it returns the manager's total
     * across all conversations.
     */
    public int getUnreadCount() {
        int count = 0;
        YWConversationManager mgr = mAccount.getConversationManager();
        if (null != mgr) {
            count = mgr.getAllUnreadCount();
        }
        return count;
    }

    /**
     * A null listener is ignored; a listener that is already registered stays registered once.
     */
    public void registerPushListener(IYWUIPushListener listener) {
        WxLog.i(TAG, "registerPushListener");
        if (null == listener) {
            return;
        }
        mPushListeners.add(listener);
    }

    /**
     * A null listener is ignored, and removing one that was never registered changes nothing.
     */
    public void unRegisterPushListener(IYWUIPushListener listener) {
        WxLog.i(TAG, "unRegisterPushListener");
        if (null == listener) {
            return;
        }
        mPushListeners.remove(listener);
    }

    @Deprecated
    public void registerConversationClickListener(IYWConversationItemClickListener listener) {
        WxLog.i(TAG, "registerPushListener");
        if (null == listener) {
            return;
        }
        if(mConversationClickListeners.contains(listener)) {
            return;
        }
        mConversationClickListeners.add(listener);
    }

    @Deprecated
    public void unRegisterConversationClickListener(IYWConversationItemClickListener listener) {
        WxLog.i(TAG, "unRegisterPushListener");
        if (null == listener) {
            return;
        }
        mConversationClickListeners.remove(listener);
    }

    /**
     * True only when the channel app id equals 100; in that case both push paths skip
     * notifications.
     */
    private boolean isTrip() {
        return (YWChannel.getAppId() == 100);
    }

    /**
     * Main-thread handler, used here only to post the smiley cache preparation from the
     * constructor.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives every push from the conversation manager; one overload handles single-contact
     * messages and the other tribe messages.
     */
    private IYWPushListener mPushListener = new IYWPushListener() {
        @Override
        public void onPushMessage(IYWContact contact, final YWMessage ywMessage) {
            WxLog.i(TAG, "onPushMessage:" + ywMessage.getConversationId());
            // Example: a plain message (not transparent) notifies; a transparent message notifies
            // only when it is a private image; nothing notifies when isTrip() is true.
            boolean isTransMsg = IMMessageUtil.isTransParentMessage((IMsg)ywMessage);
            boolean isPrivateMsg = IMMessageUtil.isPrivateImageMessage((IMsg)ywMessage);
            if (!isTrip() && (!isTransMsg || isPrivateMsg)  ) {
                if (mEnableNotification) {
                    // For the top conversation the handler is told not to show the notification,
                    // but showNotification is still called below so the handler can record the
                    // message.
                    if (TextUtils.equals(mTopConversationId, ywMessage.getConversationId())) {//当前是在和联系人聊天
                        IMPushNotificationHandler.getInstance(mUserContext).setNeedShowNotification(false);
                    } else {
                        IMPushNotificationHandler.getInstance(mUserContext).setNeedShowNotification(true);
                    }
                    // Messages authored by the logged-in user never reach showNotification.
                    if(!TextUtils.equals(ywMessage.getAuthorUserId(),mAccount.getLoginUserId())){
                        IMPushNotificationHandler.getInstance(mUserContext).setMsgReceiverId(mAccount.getLongLoginUserId());
                        IMPushNotificationHandler.getInstance(mUserContext).showNotification(ywMessage,
                                mAccount.getConversationService().getConversationByConversationId(ywMessage.getConversationId()), mAccount.getConversationManager().getConversationList(),YWConversationType.P2P,mType);
                    }
                }
            }

            // Runs for every P2P push, whatever the notification filters above decided.
            if (null != mPushListeners && mPushListeners.size() > 0) {
                IYWUIPushListener listener;
                for (Iterator<IYWUIPushListener> it = mPushListeners.iterator(); it.hasNext();) {
                    listener = it.next();
                    listener.onMessageComing();
                }
            }
        }

        @Override
        public void onPushMessage(YWTribe ywTribe, final YWMessage ywMessage) {
            LogHelper.d("im@msgrecv", "[MsgRecv-onPushMessage]onPushMessage" + isTrip() + ywTribe.getTribeName());
            boolean isTransMsg = false;
            // A tribe message counts as transparent only when its subtype is 66 or 17, its body is
            // a YWCustomMessageBody and that body's transparent flag is 1.
            if ((ywMessage.getSubType() == 66 ||
                    ywMessage.getSubType() == 17)
                    && ywMessage.getMessageBody() instanceof YWCustomMessageBody) {
                YWCustomMessageBody customMessageBody = (YWCustomMessageBody) ywMessage.getMessageBody();
                if (customMessageBody.getTransparentFlag() == 1) {
                    isTransMsg = true;
                }
            }
            LogHelper.d("im@msgrecv", "[MsgRecv-onPushMessage]onPushMessage" + isTrip() + ywTribe.getTribeName());

            if(!isTrip() && !isTransMsg) {
                // @-message acknowledgements skip both the notification and the listener
                // callbacks.
                if (mEnableNotification && !ywMessage.isAtMsgAck()) {
                    int subType = ywMessage.getSubType();
                    // Member-nickname updates return early, so neither a notification nor the
                    // listeners run for them.
                    if(subType == WXType.WXTribeMsgType.updateMemberNick.getValue()){
                        return;
                    }
                    if(TextUtils.equals(mTopConversationId, ywMessage.getConversationId())){
                        IMPushNotificationHandler.getInstance(mUserContext).setNeedShowNotification(false);
                    }else{
                        IMPushNotificationHandler.getInstance(mUserContext).setNeedShowNotification(true);
                    }
                    // Unlike the P2P path, showNotification is skipped entirely for the top
                    // conversation and for the user's own messages.
                    if(!TextUtils.equals(ywMessage.getAuthorUserId(),mAccount.getLoginUserId()) && mEnableNotification && !ywMessage.isAtMsgAck()
                             && !TextUtils.equals(mTopConversationId, ywMessage.getConversationId())
                             && !TextUtils.equals(ywMessage.getAuthorUserId(), mAccount.getLoginUserId())){
                        IMPushNotificationHandler.getInstance(mUserContext).setMsgReceiverId(mAccount.getLongLoginUserId());
                        IMPushNotificationHandler.getInstance(mUserContext).showNotification(
                                ywMessage,
                                mAccount.getConversationService().getConversationByConversationId(
                                        ywMessage.getConversationId()),
                                mAccount.getConversationManager().getConversationList(),
                                YWConversationType.Tribe,mType);
                    }

                    // Reached only inside the notification gate, so disabling notifications, or
                    // isTrip(), also silences the tribe listener callbacks.
                    if (null != mPushListeners && mPushListeners.size() > 0) {
                        IYWUIPushListener listener;
                        for (Iterator<IYWUIPushListener> it = mPushListeners.iterator(); it.hasNext();) {
                            listener = it.next();
                            LogHelper.i("im@msgrecv", "[MsgRecv-onPushMessage]你设置的消息监听器收到消息 ："+ywMessage.getMessageBody().getContent());
                            LogHelper.d("im@msgrecv","[MsgRecv-onPushMessage]notify user Listener message comming msg=" + ywMessage.getMessageBody().getContent());
                            listener.onMessageComing();
                        }
                    }
                }
            }

        }
    };

    static {
        // In debug builds, logs the kit's build identifiers once when the class loads.
        if (IMChannel.DEBUG) {
            Log.i("SdkInfo", "openIMKit gitCommit:119e00e68ac13d604d3e16251969f8031e1a43e4");
            Log.i("SdkInfo", "openIMKit gitBranch:release-openimsdk-2.0.2");
        }
    }

    /**
     * Delegates to the core's contact manager; it returns whatever callback that manager currently
     * holds.
     */
    public IYWContactProfileCallback getProfileCallback() {
        return mAccount.getContactManager().getContactProfileCallback();
    }

    public IYWContactHeadClickCallback getContactHeadClickCallback() {
        return mAccount.getContactManager().getContactHeadClickCallback();
    }

    public IYWContactHeadClickListener getContactHeadClickListener(){
        return mAccount.getContactManager().getContactHeadClickListener();
    }

    @Deprecated
    public YWAccount getAccount() {
        return mAccount;
    }

    public YWIMCore getIMCore() {
        return mAccount;
    }

    /**
     * Takes effect on the next pushed message; notifications already shown stay in place.
     */
    public void setEnableNotification(boolean bEnable) {
        mEnableNotification = bEnable;
    }

    /**
     * Lazily falls back to the default notification background when no id was set or setResId
     * received only zero.
     */
    public int getResId() {
        if (mResId == 0) {
            mResId = R.drawable.aliwx_notification_bg;
        }
        return mResId;
    }

    public String getAppName() {
        return mAppName;
    }

    @Deprecated
    public Set<IYWConversationItemClickListener> getConversationItemClickListeners(){
        return mConversationClickListeners;
    }

    @Deprecated
    public void setAppName(String appName) {
        mAppName = appName;
    }

    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    public void setNotificationIntent(Intent intent) {
        mNotificationIntent = intent;
    }

    public Intent getNotificationIntent() {
        return mNotificationIntent;
    }


    protected IYWLoginStateCallback getLoginStateListner() {
        return mAccount.getLoginStateCallback();
    }

    /**
     * Pass null to clear it; no non-null conversation id then equals it, so notifications are no
     * longer suppressed for any conversation.
     */
    public void setTopConversationId(String conversationId){
        mTopConversationId = conversationId;
    }

    public String getTopConversationId(){
        return mTopConversationId;
    }

    public IYWCrossContactProfileCallback getCrossProfileCallback() {
        return mAccount.getContactManager().getCrossContactProfileCallback();
    }


    /**
     * @param currentUrl
     * @return 是否消化掉了此url
     */
    public static boolean shouldHandleUrlForChatting(String currentUrl) {
        if(!TextUtils.isEmpty((new TbWwChatOverrideHandler()).handle(currentUrl))){
            return true;
        }
        if(!TextUtils.isEmpty((new TmallWwChatOverrideHandler()).handle(currentUrl))){
            return true;
        }
        return false;
    }

    /**
     * Clears the notifications of this user through the per-user handler.
     */
    public void clearNotification(){
        IMPushNotificationHandler.getInstance(mUserContext).syncCancelNotification();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("openIMKit Info:");
        writer.println("  branch:release-openimsdk-2.0.2");
        writer.println("  commit:119e00e68ac13d604d3e16251969f8031e1a43e4");

        writer.println("OpenIM signature:");
        String signature = SysUtil.sSignature;
        writer.println("  signature:" + signature);
        writer.println("  ttid:" + SysUtil.sTTID);
        try {
            writer.println("  utdid:" + UTDevice.getUtdid(IMChannel.getApplication()));
        } catch (Throwable throwable) {
        }
    }

    public IYWDebugToolService getDebugToolService() {
        return getIMCore().getDebugToolService();
    }


    /**
     * Optional hook; while it is null, both custom chat Intent builders return null.
     */
    private IYWCustomChatActivityListener mCustomChatActivityListener;

    public void setCustomChatActivityListener(IYWCustomChatActivityListener listener) {
        mCustomChatActivityListener = listener;
    }

    public Intent getP2PCustomChatActivityIntent(final String userId, String appkey) {
        if (mCustomChatActivityListener != null) {
            // The id handed to the listener is the app key's prefix from AccountInfoTools followed
            // by the user id as passed; only the extraUserId extra is lowercased.
            String uuid = AccountInfoTools.getPrefix(appkey) + userId;
            Intent chItent = mCustomChatActivityListener.getCustomChatActivityIntent(mUserContext.getLongUserId(), uuid, YWConversationType.P2P);
            // A null Intent from the listener makes this method return null; otherwise the Intent
            // gets the P2P target extras and the account type.
            if (chItent != null) {
                chItent.putExtra("extraUserId", userId.toLowerCase());
                chItent.putExtra("extraAppKey", appkey);
                chItent.putExtra("conversationType", YWConversationType.P2P.getValue());
                if (mType == null) {
                    chItent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
                } else {
                    chItent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
                }
                return chItent;
            }
        }
        return null;
    }

    public Intent getTribeCustomChatActivityIntent(long tid) {
        if (mCustomChatActivityListener != null) {
            // The tribe id is passed to the listener as its decimal string, while the extra keeps
            // it as a long.
            Intent chItent = mCustomChatActivityListener.getCustomChatActivityIntent(mUserContext.getLongUserId(), String.valueOf(tid), YWConversationType.Tribe);
            if (chItent != null) {
                chItent.putExtra("extraTribeId", tid);
                chItent.putExtra("extraAppKey", "");
                chItent.putExtra("conversationType",YWConversationType.Tribe.getValue());
                if(mType == null) {
                    chItent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
                }else{
                    chItent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
                }
                return chItent;
            }
        }
        return null;
    }

}
