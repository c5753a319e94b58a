/*
 * Implements a one-to-one chat conversation on top of the shared Conversation base. It filters and
 * routes outgoing messages, then sends ordinary ones through the message presenter to mTargetId,
 * which starts as the conversation id. A send passes a chain of early exits before it reaches
 * super.sendMessage and the chunked P2P send: auto-reply, subtype -4 service messages,
 * already-sent, missing or blocked contact, subtypes 56/57 and empty target. Typing state flows
 * both ways: the first progress event of a send stops the local typing indicator, and incoming
 * statuses show or clear the peer's indicator, with a 30-second fallback clear. The display name
 * is cached and reset on contact-list changes.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.YWAppContactImpl;
import com.alibaba.mobileim.contact.YWContactFactory;
import com.alibaba.mobileim.conversation.IYWMessageListener;
import com.alibaba.mobileim.conversation.YWConversationBody;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageType;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.contact.IContactListListener;
import com.alibaba.mobileim.lib.presenter.contact.IIMContact;
import com.alibaba.mobileim.log.LogHelper;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.mobileim.utility.IMUtil;

public class P2PConversation extends Conversation implements IP2PConversation {

    /**
     * Subclasses can repoint it through setTargetId, and checkTargetId may prefix it before each
     * send.
     */
    protected String mTargetId;// 目标发送对象

    public P2PConversation(Account account, IConversationListListener listListener,
                           ConversationModel conversationModel, Context context) {
        super(account, listListener, conversationModel, context);
        // Starts equal to the conversation id; ShopConversation may later replace it with another
        // contact.
        mTargetId = conversationModel.getConversationId();

        // Registration is posted to the handler, so it runs on the handler's thread after
        // construction returns; each contact-list change then empties mCvsName so
        // getConversationName rebuilds it on its next call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mContactManager.registerContactsListener(new IContactListListener() {

                    @Override
                    public void onChange(int result) {
                        mCvsName = "";
                    }

                });

            }
        });

    }

    @Override
    public void sendMessage(final YWMessage msg, long timeoutMillisecond, final IWxCallback callback) {
        if (msg != null && msg.getMessageBody()!=null) {
            LogHelper.d("im@msgsend", "[MsgSend-sendMessage]sendP2PMessage content=" + msg.getMessageBody().getContent());
        }
        //因为自动回复的subType为67，所以保护一下
        if(msg.getSubType()==67){
            LogHelper.d("im@msgsend", "[MsgSend-sendMessage]sendP2PMessage content=" + msg.getMessageBody().getContent());
            // The auto-reply goes through its own presenter call and skips every later check,
            // including the already-sent and blacklist checks.
            mMessagePresenter.sendAutoReplyRsp(mWxAccount.getWXContext(), msg, timeoutMillisecond, callback);
            return;
        }
        // Subtype -4 carries an Integer in its extra data: 1 replaces the stored -4 message and
        // then continues to the normal send below, 2 only adds the message to the list, and
        // missing data drops the message without calling back.
        if (msg.getSubType()==-4){
            Object yw1Data = msg.getMessageBody().getExtraData();
            if(yw1Data==null){
                return;
            }
            int yw1Msg_2014_service_subtype=(Integer) yw1Data;
            if(yw1Msg_2014_service_subtype==1){
                YWMessage serviceMsg = null;
                // Only the first -4 message found in the list is removed before the new one is
                // added.
                for (YWMessage mMsg : mMessageList.getList()) {
                    if(mMsg.getSubType()==-4){
                        serviceMsg = mMsg;
                        break;
                    }
                }
                if(null != serviceMsg){
                    mMessageList.delMessage((Message) serviceMsg, false);
                }

                // The message is persisted, and the model's latest author, preview content and
                // time are updated from it before sending, so the conversation list shows it
                // whatever the send result.
                updateMessageTODB(msg);
                mMessageList.addMessage(msg,false);
                mConversationModel.setLatestAuthorId(msg.getAuthorUserId());
                mConversationModel.setLatestAuthorName(msg.getAuthorUserName());
                String content = IMUtil.getContent(msg, mWxAccount.getLid(), getConversationType());
                mConversationModel.setContent(content);
                mConversationModel.setMessageTime(msg.getTime());
            }else if(yw1Msg_2014_service_subtype==2){
                mMessageList.addMessage(msg, true);
                return;
            }
        }

        // A message already marked sended is rejected with error 100 instead of being resent.
        if (msg.getHasSend() == YWMessageType.SendState.sended) {
            LogHelper.i("im@msgsend", "[MsgSend-sendMessage]消息已经发送过");
            LogHelper.d("im@msgsend", "[MsgSend-sendMessage]msg has send!");
            if (null != callback) {
                callback.onError(100, "");
            }
            return;
        }

        // The lookup uses the conversation id, not mTargetId; a missing or blocked contact fails
        // with 101, and without a callback the message is dropped silently.
        IIMContact contact = mContactManager.getContact(mConversationModel.getConversationId());
        if(contact==null||contact.isBlocked()) {//接收者在黑名单，不发送，并提示发送失败
            LogHelper.d("im@msgsend", "[MsgSend-sendMessage]send msg targetId in backlist or contact is equal null ");
            if (null == callback) {
                return;
            }
            LogHelper.i("im@msgsend", "[MsgSend-sendMessage]发送消息失败：发送的消息对象为黑名单对象");
            callback.onError(101, "");
            return;
        }
        // Subtypes 56 and 57 are only shown in the local list and never reach the network.
        if(msg.getSubType()==56 || msg.getSubType()==57){
            mMessageList.addMessage(msg, true);
            return;
        }
        // The base class runs before the target check, so even a message with no target goes
        // through its processing first.
        super.sendMessage(msg, timeoutMillisecond, callback);
        // With an empty target, the message is reset to init, reported as error 103 and persisted,
        // but only when a callback exists; DEBUG builds then throw.
        if(TextUtils.isEmpty(mTargetId)){
            LogHelper.d("im@msgsend", "[MsgSend-sendMessage]send msg targetId is null");
            if (null != callback) {
                // 设置消息状态
                ((Message) msg).setHasSend(YWMessageType.SendState.init);
                LogHelper.i("im@msgsend", "[MsgSend-sendMessage]发送消息失败：无效的消息，只显示不发送");
                callback.onError(103, "");
                //消息更新入库
                updateToDB((Message)msg);
            }
            if(IMChannel.DEBUG){
                throw new WXRuntimeException("mTarget id is empty");
            }
            return;
        }
        LogHelper.i("im@msgsend", "[MsgSend-sendMessage]消息发送中");
        // checkTargetId may throw in DEBUG or add a prefix, so the id actually sent can differ
        // from mTargetId.
        String targetID = checkTargetId(mTargetId);
        LogHelper.d("im@msgsend", "[MsgSend-sendMessage]check targetId =" + targetID);

        mMessagePresenter.sendP2PChunkMessage(mWxAccount.getWXContext(),
                targetID, msg, timeoutMillisecond,
                new P2PSendMsgCallback(msg, callback));
    }

    /**
     * Wraps the base send callback so that a message's first progress event also stops the typing
     * indicator.
     */
    private class P2PSendMsgCallback extends SendMsgCallback {

        /**
         * Set on the first progress event, so later progress calls don't resend the stop status.
         */
        private boolean isStopSend;

        protected P2PSendMsgCallback(YWMessage msg, IWxCallback savedCallback) {
            super(msg, savedCallback);

        }

        @Override
        public void onProgress(int progress) {
            if (!isStopSend) {
                // 停止输入动画
                if (msg.getSubType() == 0
                        || msg.getSubType() == 2
                        || msg.getSubType() == 1
                        || msg.getSubType() == 4) {
                    sendInputStatus(WXType.WXInpuState.inputStop);
                }
                isStopSend = true;
            }
            super.onProgress(progress);
        }

    }

    @Override
    public void sendInputStatus(WXType.WXInpuState state) {
        // The target is normalised the same way as for message sends.
        SocketChannel.getInstance().sendP2PInputStatus(mWxAccount.getWXContext(), null, state,
                checkTargetId(mTargetId), 10);
    }

    /**
     * Returns the id unchanged when it is empty or is a supported P2P or public account id.
     * Otherwise DEBUG builds throw, and release builds commit a tracking event and return the id
     * with a fixed prefix in front.
     */
    private String checkTargetId(String targetId) {
        if (!TextUtils.isEmpty(targetId)
                && !AccountUtils.isSupportP2PImAccount(targetId)
                && !AccountUtils.isCnPublicUserId(targetId)) {
            if(IMChannel.DEBUG){
                throw new WXRuntimeException("incorrect conversationId");
            }else{
                TBSWrapper.commitTBSEvent(2, "P2PConversation", "userid:" + targetId);
                targetId = "cnhhupan" + targetId;
            }
        }
        return targetId;
    }

    @Override
    public String getLatestAuthorName() {
        return mConversationModel.getLatestAuthorName();
    }

    @Override
    public String getLatestAuthorId() {
        return mConversationModel.getLatestAuthorId();
    }

    @Override
    public String getConversationName() {
        // The name is rebuilt only when mCvsName is empty, which the contacts listener from the
        // constructor forces on each contact-list change.
        if (TextUtils.isEmpty(mCvsName)) {
            IIMContact contact = mContactManager.getContact(mConversationModel.getConversationId());
            if (contact != null) {
                mCvsName = contact.getShowName();
            } else {
                // Without a known contact, the short form of the conversation id stands in as the
                // name.
                mCvsName = AccountUtils.getShortUserID(mConversationModel.getConversationId());
            }
        }
        return mCvsName;
    }

    /**
     * Milliseconds (30 seconds) after which a shown typing indicator is cleared if no stop status
     * arrives.
     */
    private static final int clearInputStatusInterval=30000;

    /**
     * Status 0 cancels the pending timeout and hides the indicator; any other value shows it for
     * the sender's contact and arms the 30-second clear. Listeners, when present, get the raw
     * status byte.
     */
    protected void onInputStatus(byte lInputStatus, String userid) {
        if (lInputStatus == 0) {
            handler.removeCallbacks(clearInputStatus);
            mMessageList.stopInputStatus();
        } else {
            IIMContact contact = mContactManager.getContact(userid);
            mMessageList.showInputStatus(contact);
            handler.postDelayed(clearInputStatus,clearInputStatusInterval);
        }
        if (mConversationListeners != null) {
            for (IYWMessageListener listener : mConversationListeners) {
                listener.onInputStatus(lInputStatus);
            }
        }
    }

    /**
     * Timeout path for a lost stop status: it hides the indicator and reports status 0 to
     * listeners, as an explicit stop would.
     */
    private Runnable clearInputStatus = new Runnable() {
        @Override
        public void run() {
            mMessageList.stopInputStatus();
            for (IYWMessageListener listener : mConversationListeners) {
                listener.onInputStatus((byte) 0);
            }
        }
    };

    @Override
    public boolean isP2PConversation() {
        // True only for a model of type P2P; ShopConversation overrides this to return true.
        return mConversationModel.getConversationType()==YWConversationType.P2P;
    }

    /**
     * ShopConversation overrides this to choose an available contact instead of assigning
     * directly.
     */
    protected void setTargetId(String targetId){
        this.mTargetId = targetId;        
    }

    @Override
    public String getConversationId() {
        return mConversationModel.getConversationId();
    }

    /**
     * The message must be a Message instance, because it is cast before being stored.
     */
    public void updateMessageTODB(YWMessage message){
        updateToDB((Message)message);
    }

    @Override
    public YWConversationBody getConversationBody() {
        return new YWP2PConversationBody() {
            private YWAppContactImpl contact;
            @Override
            public IYWContact getContact() {
                // Built lazily once per body object, and the conversation id needs at least 8
                // characters. The first 8 are the prefix used to look up the app key, and the rest
                // is the user id: a 12-character id gives an 8-character prefix and a 4-character
                // user id.
                if(contact ==null) {
                    String conversationId = mConversationModel.getConversationId();
                    String prefix = conversationId.substring(0, 8);
                    contact = (YWAppContactImpl) YWContactFactory.createAPPContact(conversationId.substring(8),
                            AccountInfoTools.getAppKey(prefix));
                    contact.setPrefix(prefix);
                }
                return contact;
            }
        };
    }
}
