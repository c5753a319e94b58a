/*
 * Builds the UI entry points over one IM core account: Intents and Fragments for one-to-one chats,
 * tribe chats, the conversation list and contacts, each putting the account type and ids into its
 * extras or arguments. The constructor creates the core through YWAPI and hooks a connection
 * listener that frees caches on some disconnect codes. It also registers the push listener, which
 * decides whether to show a notification and then calls the registered UI push listeners. A custom
 * view and its change listeners are kept as shared state. Most builders throw
 * IllegalStateException until mPrepared is true, and the constructor sets it as its last step.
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
import com.alibaba.mobileim.ui.chat.presenter.ICustomViewChangeListener;
import com.alibaba.mobileim.kit.common.IMPushNotificationHandler;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.IYWLoginStateCallback;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.mobileim.ui.WxConversationActivity;
import com.alibaba.mobileim.ui.contact.ContactsFragment;
import com.alibaba.mobileim.ui.contact.OpenContactsFragment;
import com.alibaba.mobileim.ui.contact.TBContactsFragment;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMMessageUtil;
import com.alibaba.mobileim.utility.IMSmilyCache;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.mobileim.log.LogHelper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.wxlib.util.SysUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * IM SDK UI相关接口
 */
public class YWUIAPI implements DumpCenter.IDumpListener{

	private static final String TAG = "YWUIAPI";
    /**
     * Only read by getAppName and written by setAppName; nothing else in this class uses it.
     */
    private String mAppName;
    /**
     * Stored and returned as given; this class never reads it for its own notifications.
     */
    private Intent mNotificationIntent = null;
    /**
     * Guards the Intent and Fragment builders; it is set once at the end of the constructor and
     * never reset here.
     */
    private boolean mPrepared;
    /**
     * A HashSet, so registering the same listener twice still gives one onMessageComing call per
     * push.
     */
    private Set<IYWUIPushListener> mPushListeners = new HashSet<IYWUIPushListener>();
    @Deprecated
    private Set<IYWConversationItemClickListener> mConversationClickListeners = new HashSet<IYWConversationItemClickListener>();
    /**
     * Compared with each pushed message's conversation id; a match tells the notification handler
     * not to show a notification for that message.
     */
    private String mTopConversationId;
	/**
	 * Listeners told by showCustomView and hideCustomView; they must not add or remove themselves
	 * from inside a callback, because the HashSet is being iterated at that moment.
	 */
	private Set<ICustomViewChangeListener> mListeners = new HashSet<ICustomViewChangeListener>();
	protected static String slaunchClassName;
	private View mCustomView = null;
	/**
	 * Assigned only in the constructor; it picks between the open and the non-open fragment
	 * classes and is copied into every builder's extras.
	 */
	private YWAccountType mType;
	/**
	 * Zero means unset; getResId then fills in the default drawable on first read.
	 */
	private int mResId;
	/**
	 * Defaults to true and is checked by both push handlers before any notification is shown.
	 */
	private boolean mEnableNotification = true;
	/**
	 * Bound to the main looper, so work posted here runs on the UI thread even when the
	 * constructor is called from another thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The core created for this login; every count, contact callback and conversation lookup below
     * goes through it.
     */
    private YWIMCore mAccount;
	
	/**
	 * 创建UI接口，appKey为空时使用wx帐号类型，否则使用open帐号类型
	 * @param loginUser 登录用户id
	 * @param appKey 应用的appKey
	 */
	protected YWUIAPI(String loginUser, String appKey){
		WxLog.d("myg", "create YWUIAPI!");
		// Registering here adds dump() to the DumpCenter output for as long as this listener stays
		// added.
		DumpCenter.addListener(this);
		// A null or empty appKey gives wx, any other value gives open; for example appKey "" leads
		// to wx.
		mType = YWAccountType.open;
		if(TextUtils.isEmpty(appKey)){
			mType = YWAccountType.wx;
		}
		
		// The core gets the same loginUser and appKey, so this UI object and the core always
		// describe one account.
		mAccount = YWAPI.createIMCore(loginUser, appKey);

        mAccount.addConnectionListener(new IYWConnectionListener() {
            @Override
            public void onReConnecting() {

            }

            @Override
            public void onReConnected() {

            }

            @Override
            public void onDisconnect(int code, String info) {
                // Codes 0 and -2 are not logged; every other code is logged with its info text.
                if (code != 0 && code != -2){
                    LogHelper.i("im@login", "[Login-onDisconnect]" + info + " 错误码：" + code);
                }
                // Codes 0 and -3 are handled as a logout: the bitmap cache and the push
                // notification handler are released.
                if(code == 0 || code == -3){
                    WxLog.i("YWUIAPI", "logout");
                    BitmapCache.recycleCache();
                    IMPushNotificationHandler.recycle();

                    // The clear-activity broadcast is sent locally only when YWAPI's multi-account
                    // kit map is empty, so it is held back while any entry remains there.
                    if(YWAPI.getMultiAccountIMKitMap().size() == 0){
                        Intent intent = new Intent("action_clear_activity");
                        LocalBroadcastManager.getInstance(YWChannel.getApplication()).sendBroadcast(intent);
                    }
                }
            }
        });

        // mPushListener is a field initializer, and those run before the constructor body, so it
        // is already non-null here.
        mAccount.getConversationManager().addPushListener(mPushListener);
		// The task is posted to the main thread and then handed to the thread pool, so the smiley
		// cache is prepared off the UI thread and only if it is not prepared yet; the constructor
		// returns before this runs.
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
    	// Set without waiting for the smiley cache task, which may still be pending when builders
    	// are first called.
    	mPrepared = true;
    }
	
	public View getCustomView(){
		return mCustomView;
	}
	
	protected void removeCustomView(){
		mCustomView = null;
	}
	
	/**
	 * 添加会话界面自定义view的监听，用于view的变化
	 * @param listener
	 */
	public void addCustomViewListener(ICustomViewChangeListener listener){
		mListeners.add(listener);
	}
	
	/**
	 * 移除会话界面自定义view的监听
	 * @param listener
	 */
	public void removeCustomViewListener(ICustomViewChangeListener listener){
		if(mListeners != null){
			mListeners.remove(listener);
		}
	}
	
	/**
	 * 显示自定义view，并通知所有监听者
	 * @param view
	 */
	public void showCustomView(View view){
		// The field is updated before listeners are called, so a listener that calls getCustomView
		// already sees the new view.
		mCustomView = view;
		for (ICustomViewChangeListener listener : mListeners) {
			listener.onCustumViewShow(view);
		}
	}
	
	/**
	 * 隐藏自定义view，并通知所有监听者
	 */
	public void hideCustomView(){
		// Cleared first for the same reason: a listener calling getCustomView during
		// onCustumViewHide gets null.
		mCustomView = null;
		for (ICustomViewChangeListener listener : mListeners) {
			listener.onCustumViewHide();
		}
	}
	
    /**
     * 通过群id生成群聊天窗口的Intent供用户使用
     * @return
     * 注意：必须先调用prepare
     */
    public Intent getTribeChattingActivityIntent(long groupId){
        // Checked before the extras are built, so calling this too early throws rather than
        // returning null.
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        if (TextUtils.isEmpty(String.valueOf(groupId))) {
            return null;
        }
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("event", "chat");
    	// The Intent carries the tribe id as a long, an empty appKey, the Tribe conversation type,
    	// and the account type under the key YWAccountType.class.getSimpleName().
    	Intent intent = new Intent(YWChannel.getApplication(), WxChattingActvity.class);
		intent.putExtra("extraTribeId", groupId);
		intent.putExtra("extraAppKey", "");
		intent.putExtra("conversationType", YWConversationType.Tribe.getValue());
    	if (mType == null) {
    		intent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
    	} else {
    		intent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
    	}
		return intent;
    }
    
    public Intent getChattingActivityIntent(String userId) {
        return getChattingActivityIntent(userId, "");
    }
    
    public Intent getChattingActivityIntent(final EServiceContact eserviceContact) {
        // A null contact throws NullPointerException here, before the prepared check runs.
        String userId = eserviceContact.userId;
        int groupId = eserviceContact.groupId;
        // A groupId of 0 becomes Integer.MAX_VALUE, so the group extra is still put; for example 0
        // gives MAX_VALUE and is added, 12 is added as 12, and -5 is left out by the check below.
        if (groupId == 0) {
            groupId = Integer.MAX_VALUE;
        }
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
    	Map<String, String> params = new HashMap<String, String>();
			params.put("event", "chat");
			Intent intent = new Intent(YWChannel.getApplication(), WxChattingActvity.class);
			// Unlike the String overload and the EServiceContact fragment builder, the user id is
			// not lowercased here.
			intent.putExtra("extraUserId", userId);
			intent.putExtra("extraAppKey", "");
			intent.putExtra("extra_change_to_mainaccount", eserviceContact.changeToMainAccount);
			// The whole contact is added as an extra next to its separate fields.
			intent.putExtra("eservicecontact", eserviceContact);
        if (groupId > 0) {
			intent.putExtra("extraGroupId", groupId);
        }
			intent.putExtra("conversationType", YWConversationType.P2P.getValue());
			if (mType == null) {
        		intent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        	} else {
        		intent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        	}
        
        return intent;
    }
    
    /**
     * The user id is lowercased, so "Bob" is stored as "bob"; appKey is stored exactly as passed,
     * null included.
     */
    public Intent getChattingActivityIntent(final String userId, final String appKey) {
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("event", "chat");
    	Intent intent = new Intent(YWChannel.getApplication(), WxChattingActvity.class);
			intent.putExtra("extraUserId", userId.toLowerCase());
			intent.putExtra("extraAppKey", appKey);
			intent.putExtra("conversationType", YWConversationType.P2P.getValue());
        	if (mType == null) {
        		intent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        	} else {
        		intent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        	}
        return intent;
    }

	/**
	 * 根据旺旺，或者淘宝的协议获取聊天的Intent
	 *
	 * @return 对于不符合IM协议的url，返回null
	 */
	public Intent getChattingActivityIntentFromUrl(String url) {
    	// Tries the TbWw handler first and the TmallWw handler only when the first returns an
    	// empty id; the first non-empty id is passed to getChattingActivityIntent(String), which
    	// lowercases it, uses an empty appKey and throws if not prepared.
    	if (TextUtils.isEmpty(url)) {
    		return null;
    	}
    	String userId = new TbWwChatOverrideHandler().handle(url);
    	if (!TextUtils.isEmpty(userId)) {
    		return getChattingActivityIntent(userId);
    	} else {
    		userId = new TmallWwChatOverrideHandler().handle(url);
    		if (!TextUtils.isEmpty(userId)) {
    			return getChattingActivityIntent(userId);
    		}
		}
    	return null;
	}
    
    /**
     * 通过该接口生成会话信息的Fragment，可通过FragmentManager供用户使用
     * @return
     * 注意：需要先调用prepare
     */
    public Fragment getChattingFragment(String userId) {
        // Delegates with an empty appKey, so the prepared check and lowercasing of the overload
        // below both apply.
        return getChattingFragment(userId, "");
    }
    
	/**
	 * 通过该接口生成会话信息的Fragment，可通过FragmentManager供用户使用
	 * 该接口需要先调用prepare
	 * @param appKey
	 * @return
	 */
    public Fragment getChattingFragment(final String userId, final String appKey) {
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
    	// The Bundle uses the same keys and values as getChattingActivityIntent(String, String)
    	// puts into its Intent.
    	Fragment fragment = new ChattingFragment();
    	Bundle bundle = new Bundle();
    	bundle.putString("extraUserId", userId.toLowerCase());
    	bundle.putString("extraAppKey", appKey);
		bundle.putInt("conversationType", YWConversationType.P2P.getValue());
    	
    	if(mType == null){
    		bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
    	}else{
    		bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
    	}
    	fragment.setArguments(bundle);
        return fragment;
    }

	/**
	 * 获取联系人列表Fragment
	 *
	 * @return
	 */
	public ContactsFragment getContactsFragment() {
		if (!mPrepared) {
			throw new IllegalStateException("必须先调用prepare方法");
		}
		ContactsFragment fragment = null;
		Bundle bundle = new Bundle();
		// With a null or open account type the open contacts fragment is used; any other type,
		// including wx, gets the TB fragment. getContactsFragmentClass instead picks the open
		// fragment only when the type is exactly open.
		if (mType == null || mType == YWAccountType.open) {
			bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
			fragment = new OpenContactsFragment();
		} else {
			bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
			fragment = new TBContactsFragment();
		}
		// The Bundle holds only the account type; no user or tribe ids are set for the contacts
		// list.
		fragment.setArguments(bundle);
		return fragment;
	}
	/**
	 * 通过该接口生成会话信息的Fragment，可通过FragmentManager供用户使用
	 * 该接口需要先调用prepare
	 * 
	 * @return
	 */
	public Fragment getChattingFragment(final EServiceContact eserviceContact) {
		// A null contact throws NullPointerException here, before the prepared check; a groupId of
		// 0 is again replaced by Integer.MAX_VALUE.
		String userId = eserviceContact.userId;
		int groupId = eserviceContact.groupId;
		if (groupId == 0) {
			groupId = Integer.MAX_VALUE;
		}
		if (!mPrepared) {
			throw new IllegalStateException("必须先调用prepare方法");
		}
		if (TextUtils.isEmpty(userId)) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("event", "chat");
		Fragment fragment = new ChattingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("conversationType", YWConversationType.P2P.getValue());
		// Unlike the EServiceContact Intent builder, the user id is lowercased here.
		bundle.putString("extraUserId", userId.toLowerCase());
		bundle.putString("extraAppKey", "");
		bundle.putBoolean("extra_change_to_mainaccount", eserviceContact.changeToMainAccount);
		bundle.putSerializable("eservicecontact", eserviceContact);
		if (groupId > 0) {
			bundle.putInt("extraGroupId", groupId);
		}
		if (mType == null) {
			bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
		} else {
			bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
		}
		fragment.setArguments(bundle);
		return fragment;
	}
	
	public Fragment getTribeChattingFragment(long tribeId) {
		if (!mPrepared) {
			throw new IllegalStateException("必须先调用prepare方法");
		}
		if (TextUtils.isEmpty(String.valueOf(tribeId))) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("event", "chat");
		Fragment fragment = new ChattingFragment();
		Bundle bundle = new Bundle();
		// Same extras as getTribeChattingActivityIntent, with the tribe id stored as a long.
		bundle.putLong("extraTribeId", tribeId);
		bundle.putString("extraAppKey", "");
		bundle.putInt("conversationType", YWConversationType.Tribe.getValue());
		
		if(mType == null){
			bundle.putInt(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
		}else{
			bundle.putInt(YWAccountType.class.getSimpleName(), mType.getValue());
		}
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * 请使用 {@link #getChattingFragment(String, String)} 动态生成 ChattingFragment实例
	 */
    public Class<? extends Fragment> getChattingFragmentClass() {
    	// Returns only the class; a fragment made from it has none of the arguments that
    	// getChattingFragment sets.
    	return ChattingFragment.class;
    }
    
    /**
     * 通过该接口生成会话列表信息的Intent供用户使用
     * @return
     * 注意：必须先调用prepare，也可以使用getConversationFragment接口，
     * 并将返回的Fragment添加到Activity中。
     */
    public Intent getConversationActivityIntent() {
        if (!mPrepared) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        // Only the account type is added; the conversation list needs no user or tribe id.
        Intent intent = new Intent(YWChannel.getApplication(), WxConversationActivity.class);
        if (mType == null) {
        	intent.putExtra(YWAccountType.class.getSimpleName(), YWAccountType.open.getValue());
        }else{
        	intent.putExtra(YWAccountType.class.getSimpleName(), mType.getValue());
        }
        return intent;
    }
    
    /**
     * 通过该接口生成会话列表信息的Fragment供用户使用
     * @return
     */

	public Fragment getConversationFragment() {
		// Unlike the other builders, this one does not check mPrepared. The literal key
		// "YWAccountType" is the same string as YWAccountType.class.getSimpleName() used
		// elsewhere.
		Bundle args = new Bundle();
		Fragment fragment;

		if (mType == null || mType == YWAccountType.open) {
			args.putInt("YWAccountType", YWAccountType.open.getValue());
			fragment = new OpenConversationFragment();
		} else {
			args.putInt("YWAccountType", mType.getValue());
			fragment = new TBConversationFragment();
		}
		fragment.setArguments(args);
		return fragment;
	}
	
	 /**
     * 请使用 {@link #getConversationFragment()} 动态生成 ConversationFragment实例
     */
    public Class<? extends Fragment> getConversationFragmentClass() {
		// Only the open type maps to the open fragment; wx and any other type get the TB class.
		if (mType == YWAccountType.open){
			return OpenConversationFragment.class;
		}else{
			return TBConversationFragment.class;
		}
    }
    
    public Class<? extends Fragment> getContactsFragmentClass(){
    	// Same rule as the conversation fragment class: only the open type gets the open contacts
    	// class.
    	if (mType == YWAccountType.open)
    		return OpenContactsFragment.class;
    	else
    		return TBContactsFragment.class;
    }
    
    @Deprecated
	public void setResId(int resId){
    	WxLog.i(TAG, "prepare");
    	// Zero is ignored and the stored id is kept, because getResId treats zero as unset.
    	if(resId != 0){
    		this.mResId = resId;
    	}
	}
    
	public int getUnreadCount(){
		int count = 0;
		// A null conversation manager gives 0 rather than throwing.
		YWConversationManager manager = mAccount.getConversationManager();
		if(manager != null){
			count = manager.getAllUnreadCount();
		}
		
		return count;
	}
	
	public void registerPushListener(IYWUIPushListener listener){
		WxLog.i(TAG, "registerPushListener");
		// Null is ignored, so the set never holds null and the push loop never calls a null
		// listener.
		if(listener == null){
			return;
		}
		this.mPushListeners.add(listener);
	}
    
	public void unRegisterPushListener(IYWUIPushListener listener){
		WxLog.i(TAG, "unRegisterPushListener");
		if(listener == null){
			return;
		}
		this.mPushListeners.remove(listener);
	}
	
	@Deprecated
	public void registerConversationClickListener(IYWConversationItemClickListener listener){
		// Duplicates and null are skipped; these listeners are only handed out by
		// getConversationItemClickListeners.
		WxLog.i(TAG, "registerPushListener");
		if(listener == null){
			return;
		}
		
		if(mConversationClickListeners.contains(listener)){
			return;
		}
		this.mConversationClickListeners.add(listener);
	}
	
	@Deprecated
	public void unRegisterConversationClickListener(IYWConversationItemClickListener listener){
		WxLog.i(TAG, "unRegisterPushListener");
		if(listener == null){
			return;
		}
		this.mConversationClickListeners.remove(listener);
	}
	
	/**
	 * True only when YWChannel's app id equals 100; both push handlers then skip their
	 * notification step.
	 */
	private boolean isTrip() {
	    int appid = YWChannel.getAppId();
	    return  (appid == 100) ;
	}
	
	private IYWPushListener mPushListener = new IYWPushListener() {
		
		@Override
		public void onPushMessage(IYWContact user, YWMessage message) {
			WxLog.i(TAG, "onPushMessage:"+message.getConversationId());
            // The message is cast to IMsg, so a YWMessage that does not implement IMsg throws
            // ClassCastException before any notification logic runs.
            boolean isTransMsg = IMMessageUtil.isTransParentMessage((IMsg) message);
            boolean isPrivateMsg = IMMessageUtil.isPrivateImageMessage((IMsg) message);
			boolean bUserIn = true;
            // A notification is considered only when isTrip is false, notifications are on, and
            // the message is either not transparent or is a private image; for example a
            // transparent private image still qualifies.
            if(!isTrip() && (!isTransMsg || isPrivateMsg) && bUserIn && mEnableNotification){
    			// For the top conversation the handler is only told not to show; showNotification
    			// is still called below for messages from others.
    			if(TextUtils.equals(mTopConversationId, message.getConversationId())){
    				IMPushNotificationHandler.getInstance().setNeedShowNotification(false);
    			}else{
    				IMPushNotificationHandler.getInstance().setNeedShowNotification(true);
    			}
				// Messages whose author is the logged-in user never reach showNotification.
				if (!TextUtils.equals(message.getAuthorUserId(),mAccount.getLoginUserId()) && bUserIn) {//非自己的消息
    				IMPushNotificationHandler.getInstance().setMsgReceiverId(mAccount.getLongLoginUserId());
					IMPushNotificationHandler.getInstance().showNotification(message, mAccount.getConversationService().getConversationByConversationId(message.getConversationId()), mAccount.getConversationManager().getConversationList(), YWConversationType.P2P, mType);
    			}
    		}
    		// UI push listeners are called for every one-to-one push, even when the notification
    		// step was skipped.
    		if(mPushListeners != null && mPushListeners.size() > 0){
    			for (IYWUIPushListener item : mPushListeners) {
    				item.onMessageComing();
				}
    		}
		}

        @Override
        public void onPushMessage(YWTribe tribe, YWMessage message) {
            LogHelper.d("im@msgrecv", "[MsgRecv-onPushMessage]onPushMessage" + isTrip() + tribe.getTribeName());
            boolean isTransMsg = false;
            // The transparent flag is read only for sub-types 66 and 17 with a
            // YWCustomMessageBody; any other message counts as not transparent.
            if (message.getSubType() == 66 || message.getSubType() == 17) {
                if(message.getMessageBody() instanceof YWCustomMessageBody){
                    YWCustomMessageBody messageBody = (YWCustomMessageBody) message.getMessageBody();
                    isTransMsg = messageBody.getTransparentFlag() == 1;// 1表示是透传自定义消息
                }
            }
            LogHelper.d("im@msgrecv", "[MsgRecv-onPushMessage]onPushMessage" + isTrip() + tribe.getTribeName());

            // Unlike the one-to-one handler, these early returns also skip the UI push listeners,
            // so they are not called for such tribe messages.
            if(isTrip() || isTransMsg  || !mEnableNotification) return;//如果隐藏了通知，也不展示
			boolean bUserIn = true;
            if(!bUserIn) return;

            // At-message acks and member nick updates also return before both the notification and
            // the UI push listeners.
            if(message.isAtMsgAck()) return;//at的消息回应不展示通知

            int subType = message.getSubType();
            if(subType == WXType.WXTribeMsgType.updateMemberNick.getValue()) return;

            // Tells the handler whether to show, based on whether this tribe is the top
            // conversation.
            if(TextUtils.equals(mTopConversationId, message.getConversationId())){
                IMPushNotificationHandler.getInstance().setNeedShowNotification(false);
            }else{
                IMPushNotificationHandler.getInstance().setNeedShowNotification(true);
            }
            //非自己的消息、非at的消息回应、非正在聊天中的群才展示通知
            if (!TextUtils.equals(message.getAuthorUserId(), mAccount.getLoginUserId()) && bUserIn && mEnableNotification
                    && !message.isAtMsgAck() && !TextUtils.equals(mTopConversationId, message.getConversationId())
                    && !TextUtils.equals(message.getAuthorUserId(), mAccount.getLoginUserId())) {
                IMPushNotificationHandler.getInstance().setMsgReceiverId(mAccount.getLongLoginUserId());
                IMPushNotificationHandler.getInstance().showNotification(message, mAccount.getConversationService().getConversationByConversationId(message.getConversationId()), mAccount.getConversationManager().getConversationList(), YWConversationType.Tribe, mType);
            }
            // Each listener gets one onMessageComing call, with the message content logged before
            // each call.
            if(mPushListeners != null && mPushListeners.size() > 0){
				for (IYWUIPushListener item : mPushListeners) {
					LogHelper.i("im@msgrecv", "[MsgRecv-onPushMessage]你设置的消息监听器收到消息 ："+message.getMessageBody().getContent());
					LogHelper.d("im@msgrecv", "[MsgRecv-onPushMessage]notify user Listener message comming msg=" +message.getMessageBody().getContent());
					item.onMessageComing();
				}
    		}
        }
    };

	static{
		// Build information goes to the Android log only when IMChannel.DEBUG is true.
		if(IMChannel.DEBUG){
			Log.i("SdkInfo", "openIMKit gitCommit:82e09a0801e8489057c9162759bd80ac93da2d6f");
			Log.i("SdkInfo", "openIMKit gitBranch:release-b-2.0.0");
		}
	}
	/**
	 * 获取联系人信息回调
	 * @return
	 */
	public IYWContactProfileCallback getProfileCallback() {
		// Read from the contact manager on each call, so it returns whatever callback is currently
		// set there.
		return mAccount.getContactManager().getContactProfileCallback();
	}
	
	/**
	 * 获取头像点击回调
	 * @return
	 */
	public IYWContactHeadClickCallback getContactHeadClickCallback(){
		// Same delegation: the callback is read from the contact manager on each call.
		return mAccount.getContactManager().getContactHeadClickCallback();
	}
	
	public IYWContactHeadClickListener getContactHeadClickListener(){
		return mAccount.getContactManager().getContactHeadClickListener();
	};

	@Deprecated
	public YWAccount getAccount() {
		// Returns the same core object as getIMCore.
		return mAccount;
	}
	public YWIMCore getIMCore() {
		return mAccount;
	}
	/**
	 * 是否开启通知，默认是允许的
	 * @param bEnable
	 */
	public void setEnableNotification(boolean bEnable){
		mEnableNotification = bEnable;
	}
	
	/**
	 * Fills in the default notification drawable on first read; after that setResId(0) cannot
	 * reset it.
	 */
	public int getResId() {
		if(this.mResId == 0){
			this.mResId = R.drawable.aliwx_notification_bg;
		}
        return mResId;
    }

    protected String getAppName() {
        return mAppName;
    }

    @Deprecated
    public Set<IYWConversationItemClickListener> getConversationItemClickListeners() {
        return mConversationClickListeners;
    }

    @Deprecated
    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    /**
     * Stored only; any use of it happens outside this class.
     */
    public void setNotificationIntent(Intent intent) {
        this.mNotificationIntent = intent;
    }
    
    public Intent getNotificationIntent() {
        return mNotificationIntent;
    }

	protected IYWLoginStateCallback getLoginStateListner(){
		return mAccount.getLoginStateCallback();
	}

	/**
	 * Pass null to clear. TextUtils.equals treats two nulls as equal, so a null id matches only a
	 * message whose conversation id is also null.
	 */
	public void setTopConversationId(String topConversationId) {
		this.mTopConversationId = topConversationId;
	}
	
	public String getTopConversationId() {
		return mTopConversationId;
	}
	
	/**
	 * 跨app取联系人信息的回调
	 */
	public IYWCrossContactProfileCallback getCrossProfileCallback() {
		return mAccount.getContactManager().getCrossContactProfileCallback();
	}
	
	/**
	 * 检查传入的url是否由IM处理
	 * <p/>
	 * 分别通过{@link TbWwChatOverrideHandler#handle(String)}，{@link TmallWwChatOverrideHandler#handle(String)}来判断
	 * @param protocol
	 * @return
	 */
	public static boolean shouldHandleUrlForChatting(String protocol){
		// Same handler order as getChattingActivityIntentFromUrl, but static and without the
		// prepared check, so it only answers whether one of the handlers gives a non-empty id.
		TbWwChatOverrideHandler handler = new TbWwChatOverrideHandler();
    	String userId = handler.handle(protocol);
    	if (!TextUtils.isEmpty(userId)) {
    		return true;
    	} else {
    		TmallWwChatOverrideHandler handler1 = new TmallWwChatOverrideHandler();
    		userId = handler1.handle(protocol);
    		if (!TextUtils.isEmpty(userId)) {
    			return true;
    		}
		}
    	return false;
	}

    /**
     * 清除通知栏Notification
     */
    public static void clearNotification() {
        // Static, so it works through the notification handler singleton without any YWUIAPI
        // instance.
        IMPushNotificationHandler.getInstance().syncCancelNotification();
    }
    
	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.println("openIMKit Info:");
		writer.println("  branch:release-b-2.0.0");
		writer.println("  commit:82e09a0801e8489057c9162759bd80ac93da2d6f");
		writer.println("OpenIM signature:");
		String signature = SysUtil.sSignature;
		writer.println("  signature:" + signature);
	}
}
