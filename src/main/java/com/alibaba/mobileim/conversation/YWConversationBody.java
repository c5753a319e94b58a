package com.alibaba.mobileim.conversation;

/**
 * Type-specific part of a conversation; see YWP2PConversationBody, YWTribeConversationBody and
 * YWCustomConversationBody.
 */
public interface YWConversationBody {
}
