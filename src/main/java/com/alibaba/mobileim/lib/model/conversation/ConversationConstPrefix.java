/*
 * Holds string prefixes that begin conversation ids. ConversationModel.getTribeId strips the tribe
 * prefix.
 */
package com.alibaba.mobileim.lib.model.conversation;

/**
 * 会话ID的前缀
 */

public class ConversationConstPrefix {
    public static final String TRIBE_CHATTING_ID = "tribe";
    public static final String CUSTOM_CONVERSATION = "custom";
}
