/*
 * The base hook returns false for every link, so unless a subclass overrides onInterceptClick, no
 * tapped URL is ever claimed here.
 */
package com.alibaba.mobileim.ui.chat;

import android.app.Activity;

import com.alibaba.mobileim.conversation.YWMessage;

/**
 * Sees the links tapped in chat messages first; a host overrides onInterceptClick to open some of
 * them itself (true) and leaves the others to the kit (false).
 */
public class ChattingMsgUrlHandler {

    public boolean onInterceptClick(String url, YWMessage message, Activity activity) {
        return false;
    }
}
