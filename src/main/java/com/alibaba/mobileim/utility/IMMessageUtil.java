/*
 * Classifies received messages by sub type and custom body. The transparency check gates the
 * private picture check: isPrivateImageMessage runs it first and only then parses the body content
 * as JSON. Any mismatch, missing content or parse error gives false.
 */
package com.alibaba.mobileim.utility;

import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kinds of received messages that the kit treats apart.
 */
public class IMMessageUtil {

    private static final String CUSTOM_TYPE_KEY = "customizeMessageType";
    private static final String PRIVATE_IMAGE_TYPE = "PrivateImage";

    /** A custom message (sub type 66, or 17 in a tribe) whose body is marked transparent (flag 1): passed through, not shown. */
    public static boolean isTransParentMessage(IMsg msg) {
        // The instanceof check is what makes the YWMessage casts below valid; other IMsg types are
        // never transparent.
        if (!(msg instanceof YWMessage) || (msg.getSubType() != 66 && msg.getSubType() != 17)) {
            return false;
        }
        Object body = ((YWMessage) msg).getMessageBody();
        return body instanceof YWCustomMessageBody && ((YWCustomMessageBody) body).getTransparentFlag() == 1;
    }

    /** A transparent custom message that carries a private picture: its custom content names the type PrivateImage. */
    public static boolean isPrivateImageMessage(IMsg msg) {
        if (!isTransParentMessage(msg)) {
            return false;
        }
        // The cast cannot fail here because isTransParentMessage already returned true only for a
        // YWMessage.
        String content = ((YWMessage) msg).getMessageBody().getContent();
        if (content == null) {
            return false;
        }
        try {
            // optString returns an empty string when the key is missing, so content such as
            // {"customizeMessageType":"PrivateImage"} gives true and any other or absent type
            // gives false.
            return PRIVATE_IMAGE_TYPE.equals(new JSONObject(content).optString(CUSTOM_TYPE_KEY));
        } catch (JSONException e) {
            // Content that is not a JSON object is treated as an ordinary transparent message.
            return false;
        }
    }
}
