package com.alibaba.mobileim.kit.chat;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

/**
 * The tip text of a tribe system message (sub types -1 and -3).
 */
public class TribeSystemMsgInfo {

    /**
     * The tip is carried in the message itself, so it is returned at once and callback, which
     * would report tribe details arriving later, is not needed.
     */
    public static String getMessageInfo(long tribeId, YWMessage message, IWxCallback callback) {
        if (message == null || message.getMessageBody() == null) {
            return "";
        }
        String content = message.getMessageBody().getContent();
        return content == null ? "" : content;
    }
}
