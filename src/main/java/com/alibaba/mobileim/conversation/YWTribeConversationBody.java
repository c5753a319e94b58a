/*
 * Body of tribe conversations, giving the YWTribe the conversation belongs to.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

public interface YWTribeConversationBody extends YWConversationBody {

    YWTribe getTribe();
}
