/*
 * Mirrors the one-to-one push callbacks for public accounts. Messages come for one msgAccountId or
 * grouped under Long keys, and read times come for one nickId or as a batch. The message pushes
 * return a boolean.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Public account message events.
 */
public interface IPublicMessageCallback {

    boolean onPushPublicMessage(String msgAccountId, ArrayList<MessageItem> msgItems, boolean dingdong);

    boolean onPushPublicMessages(HashMap<Long, List<MessageItem>> msgItemsMap, boolean dingdong);

    void onPublicReadTime(String nickId, int minMsgId);

    void onPublicReadTimes(ArrayList<ReadTimeItem> items, boolean dingdong);
}
