/*
 * No-argument notification; listeners re-query whatever unread counts they show.
 */
package com.alibaba.mobileim.conversation;

public interface IYWConversationUnreadChangeListener {

    void onUnreadChange();
}
