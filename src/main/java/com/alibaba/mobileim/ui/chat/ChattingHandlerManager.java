/*
 * Holds the host's chat handlers in one eagerly built shared instance; a setter replaces a handler
 * for every chat that reads it afterwards.
 */
package com.alibaba.mobileim.ui.chat;

/**
 * The chat's customisation handlers that a host sets: bubble style and link handling have kit
 * defaults, custom messages have none until a handler is set.
 */
public class ChattingHandlerManager {

    private static final ChattingHandlerManager sInstance = new ChattingHandlerManager();

    private ChattingBubbleStyleHandler mChattingBubbleStyleHandler = new ChattingBubbleStyleHandler();
    private ChattingMsgUrlHandler mChattingMsgUrlHandler = new ChattingMsgUrlHandler();
    private ChattingCustomMsgHandler mChattingCustomMsgHandler;

    public static ChattingHandlerManager getInstance() {
        return sInstance;
    }

    public ChattingBubbleStyleHandler getChattingBubbleStyleHandler() {
        return mChattingBubbleStyleHandler;
    }

    public void setChattingBubbleStyleHandler(ChattingBubbleStyleHandler handler) {
        // Null restores the default, so this getter never returns null.
        mChattingBubbleStyleHandler = handler == null ? new ChattingBubbleStyleHandler() : handler;
    }

    public ChattingMsgUrlHandler getChattingMsgUrlHandler() {
        return mChattingMsgUrlHandler;
    }

    public void setChattingMsgUrlHandler(ChattingMsgUrlHandler handler) {
        // Likewise, null brings back the default URL handler.
        mChattingMsgUrlHandler = handler == null ? new ChattingMsgUrlHandler() : handler;
    }

    public ChattingCustomMsgHandler getChattingCustomMsgHandler() {
        // Null until a host sets a handler, so callers must check before use.
        return mChattingCustomMsgHandler;
    }

    public void setChattingCustomMsgHandler(ChattingCustomMsgHandler handler) {
        // Passing null removes the custom handler.
        mChattingCustomMsgHandler = handler;
    }
}
