/*
 * Chooses which id a conversation is kept under: with merging on (the default), an account id is
 * mapped to its main-account id via AccountUtils; otherwise it is returned unchanged.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.channel.util.AccountUtils;

/**
 * conversationId
 * 的获取方式有2种姿态
 *
 */
public class ConversationIdFetcher {

    /**
     * Static switch shared by all callers; setFetchType changes it for every later lookup.
     */
    private static boolean CONVERSATION_MERGED = true;

    public static void setFetchType(boolean conversationMerged) {
        CONVERSATION_MERGED = conversationMerged;
    }

    /**
     * 属性主子账号分离->会话不分离
     * 会话分离->conversationId主子账号分离
     */
    public static String fetchConversationId(
            String conversationId) {
        return CONVERSATION_MERGED ?
                AccountUtils.getMainAccouintId( conversationId):
                conversationId ;
    }

}
