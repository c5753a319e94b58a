/*
 * Looks up a conversation by its id, the only lookup this interface offers.
 */
package com.alibaba.mobileim.conversation;

public interface IYWConversationService {

    YWConversation getConversationByConversationId(String conversationId);
}
