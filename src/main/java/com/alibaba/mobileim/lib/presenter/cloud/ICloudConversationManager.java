/*
 * ConversationManager hands this a snapshot of its recent list and a load type, 1 for every
 * conversation's latest messages; results come back through the callback.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWConversation;

import java.util.List;

/**
 * Loads the latest messages of the recent conversations from the cloud.
 */
public interface ICloudConversationManager {

    void loadRecentMessage(int loadMsgType, List<YWConversation> conversationList, IWxCallback callback);
}
