/*
 * Four getters, left and right for text and image bubbles; each returns 0 here, so a subclass
 * overrides only those it restyles.
 */
package com.alibaba.mobileim.ui.chat;

/**
 * Backgrounds of the chat bubbles; a host overrides the ones it changes. 0 keeps the kit's own.
 */
public class ChattingBubbleStyleHandler {

    public int getLeftTextMsgBackgroundResId() {
        return 0;
    }

    public int getRightTextMsgBackgroundResId() {
        return 0;
    }

    public int getLeftImageMsgBackgroundResId() {
        return 0;
    }

    public int getRightImageMsgBackgroundResId() {
        return 0;
    }
}
