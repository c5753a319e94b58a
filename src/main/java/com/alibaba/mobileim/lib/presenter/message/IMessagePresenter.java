/*
 * Declares the sending of chunk messages to one contact or one tribe, and of an auto-reply
 * response, on behalf of an EgoAccount; each result comes back through the IWxCallback passed in.
 */
package com.alibaba.mobileim.lib.presenter.message;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

/**
 * Sends the messages of a conversation through the channel.
 */
public interface IMessagePresenter {

    /**
     * Only the P2P send takes a sendTime; the tribe send has none.
     */
    void sendP2PChunkMessage(EgoAccount account, String uid, YWMessage message, long sendTime, IWxCallback callback);

    void sendTribeChunkMessage(EgoAccount account, long tribeId, YWMessage message, IWxCallback callback);

    void sendAutoReplyRsp(EgoAccount account, YWMessage message, long id, IWxCallback callback);

    /**
     * Listener of a MessageList.
     */
    interface IMessageListener {

        /**
         * The list changed.
         */
        void onItemChanged();

        /**
         * Messages arrived; returns true if the listener consumed them.
         */
        boolean onItemComing();
    }
}
