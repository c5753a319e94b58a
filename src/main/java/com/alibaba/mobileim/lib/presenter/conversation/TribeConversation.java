/*
 * Implements a group (tribe) conversation on the shared Conversation base, keyed by the model's
 * tribe id. The constructor replaces the base message list with one bound to the tribe id and
 * built from whether the tribe is blocked. sendMessage passes unsent messages through the base
 * class to the chunked tribe send. Names come from the tribe manager, falling back to the tribe id
 * or the stored author name, and onQuiteTribe relays a quit to listeners that implement the tribe
 * listener interface.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversationBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWTribeConversationBody;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.model.tribe.WxTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.message.MessageList;
import com.alibaba.mobileim.log.LogHelper;

public class TribeConversation extends Conversation implements ITribeConversation {

    private ITribeManager mTribeManager;

    protected TribeConversation(Account account, IConversationListListener listListener, ConversationModel conversationModel, Context context) {
        super(account, listListener, conversationModel, context);
        // Must be assigned before the message list is built, since isTribeBlocked reads it.
        mTribeManager = account.getTribeManager();
        // The last argument is true only when the tribe is not blocked; an unknown tribe counts as
        // not blocked.
        mMessageList = new MessageList(mContext, account, mConversationModel.getConversationId(), mConversationModel.getConversationType(), mConversationModel.getTribeId(), !isTribeBlocked());
        mMessageList.addListener(mListener);
        new Handler(Looper.getMainLooper());
    }

    @Override
    public void sendMessage(YWMessage msg, long timeoutMillisecond, final IWxCallback callback) {
        // Already-sent messages fail with 100; unlike the P2P path, there is no blacklist or
        // target check here.
        if(msg.getHasSend()==YWMessageType.SendState.sended){
            if(callback!=null){
                LogHelper.i("im@msgsend", "[MsgSend-sendMessage]群聊消息已经发送过");
                callback.onError(100, "");
            }
            return;
        }
        if (msg != null && msg.getMessageBody()!=null) {
            LogHelper.d("im@msgsend", "[MsgSend-sendMessage]sendTribeMessage content=" + msg.getMessageBody().getContent() + " tribeId=" + mConversationModel.getTribeId());
        }
        // Base processing runs before the tribe send, as in the P2P path, and no timeout is passed
        // on to the tribe send.
        super.sendMessage(msg, timeoutMillisecond, callback);
        LogHelper.i("im@msgsend", "[MsgSend-sendMessage]发送群聊消息中 ");
        mMessagePresenter.sendTribeChunkMessage(mWxAccount.getWXContext(),
                mConversationModel.getTribeId(), msg,
                new SendMsgCallback(msg,callback));
    }

    @Override
    public String getConversationName() {
        // Falls back to the numeric tribe id as text when the tribe is not known locally.
        ITribe iTribe = mTribeManager.getSingleTribe(mConversationModel.getTribeId());
        if (iTribe != null) {
            return iTribe.getShowName();
        } else {
            return String.valueOf(mConversationModel.getTribeId());
        }
    }

    @Override
    public void sendInputStatus(WXType.WXInpuState state) {
    }

    @Override
    public long getTribeId() {
        return mConversationModel.getTribeId();
    }

    @Override
    public String getLatestAuthorName() {
        // When an author id is stored, the tribe manager supplies that author's name within this
        // tribe; the stored name is used only without an id.
        if(!TextUtils.isEmpty(getLatestAuthorId())){
            return mTribeManager.getTribeShowName(getTribeId(),getLatestAuthorId());
        }
        return mConversationModel.getLatestAuthorName();
    }

    @Override
    public String getLatestAuthorId() {
        return mConversationModel.getLatestAuthorId();
    }

    @Override
    public boolean isTribeBlocked() {
        // Without a manager or a known tribe, the tribe is treated as not blocked.
        if(mTribeManager!=null){
            ITribe iTribe = mTribeManager
                    .getSingleTribe(getTribeId());
            if(iTribe!=null){
                return iTribe.isBlocked();
            }
        }
        return false;
    }

    @Override
    public YWConversationBody getConversationBody() {
        return new YWTribeConversationBody(){
            @Override
            public YWTribe getTribe() {
                ITribe iTribe = null;
                String conversationId = mConversationModel.getConversationId();
                // The id is read from the conversation id with the text "tribe" removed, so
                // "tribe123" gives 123. A non-numeric rest leaves id 0, and an unknown tribe
                // yields a bare WxTribe holding only the id.
                String tribeIds = conversationId.replace("tribe", "");
                long tribeId=0;
                if(TextUtils.isDigitsOnly(tribeIds)){
                    tribeId = Long.valueOf(tribeIds);
                    iTribe = mTribeManager.getSingleTribe(tribeId);
                }
                if(iTribe==null){
                    WxTribe tribe = new WxTribe();
                    tribe.setTribeId(tribeId);
                    iTribe = tribe;
                }
                return iTribe;
            }
        };
    }

    protected boolean onQuiteTribe(String tribeid){
        boolean isQuite=false;
        // Each matching listener is notified; the result is true if at least one listener
        // implements ITribeConversationListener.
        for (IYWMessageListener listener : mConversationListeners) {
            if(listener instanceof ITribeConversationListener){
               isQuite=true;
                ((ITribeConversationListener) listener).onTribeQuit(tribeid);
            }
        }
        return isQuite;
    }
}
