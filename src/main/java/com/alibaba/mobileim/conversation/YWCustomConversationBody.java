/*
 * Body of custom conversations: the prefix-free identity plus an extra data string.
 */
package com.alibaba.mobileim.conversation;

public interface YWCustomConversationBody extends YWConversationBody {

    /**
     * The conversation id without its "custom" prefix.
     */
    String getIdentity();

    String getExtraData();
}
