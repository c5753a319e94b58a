/*
 * Receives one-to-one chat pushes: typing status, message batches, read times, filtered or
 * security-flagged messages, auth check demands and conversation account changes. The push methods
 * return a boolean to the pusher.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One-to-one message events.
 */
public interface IP2PMessageCallback {

    void onInputStatus(byte status, String conversationId);

    boolean onPushMessage(String conversationId, ArrayList<MessageItem> msgItems, boolean dingdong);

    /**
     * Like onPushMessage, but for several batches at once, each message list grouped under a Long
     * key.
     */
    boolean onPushMessages(HashMap<Long, List<MessageItem>> msgItemsMap, boolean dingdong);

    void onPushSyncContactMsg(String uuid, MessageItem item, boolean dingdong);

    void onReadTime(String conversationId, int minMsgId);

    void onReadTimes(ArrayList<ReadTimeItem> items, boolean dingdong);

    void onMsgFilter(long id, String msgIds);

    void onMsgSecurity(long conversationId, String msgInfo, List<String> msgIds, int type);

    /**
     * AuthCheckHelper fetches the captcha for such a check and sends the code the user types.
     */
    void onNeedAuthCheck(long serviceno, String nick, String authUrl);

    void onConversationAccountChanged(String toId);
}
