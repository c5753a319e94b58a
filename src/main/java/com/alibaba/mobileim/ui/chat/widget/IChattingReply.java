/*
 * A callback contract with no code of its own: the reply bar calls these methods on the chat
 * screen, and onPrepareMsg and stopPrepareMsg take the same type codes.
 */
package com.alibaba.mobileim.ui.chat.widget;

import com.alibaba.mobileim.conversation.YWMessage;

/**
 * What the chat's reply bar tells the chat screen: messages to send, what the user is preparing
 * (0 text, 1 picture, 2 voice) and when that stops, taps on the bar, and the request to pick
 * people to mention.
 */
public interface IChattingReply {

    void sendMessage(YWMessage message);

    void onPrepareMsg(int type);

    void stopPrepareMsg(int type);

    void onReplyBarClick();

    void onSelectPeople();
}
