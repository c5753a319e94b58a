/*
 * The public handle fixes the parameter name, while the static one runs the link test and is
 * shared with TmallWwChatOverrideHandler.
 */
package com.alibaba.mobileim;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Recognises a web link that opens a chat with a user and gives that user's id, so the kit's own
 * chat is opened instead of the web page. Such a link has a path segment "ww", a last path segment
 * that starts with "chat", and the user in its "nick" parameter.
 */
public class TbWwChatOverrideHandler {

    /**
     * The user id of a chat link, or null when url is no chat link.
     */
    public String handle(String url) {
        return handle(url, "nick");
    }

    /**
     * The value of userParameter for a chat link, or null when url is no chat link.
     */
    static String handle(String url, String userParameter) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // An opaque URI such as a mailto one fails the first check, and an empty path leaves the
        // last segment null.
        if (!uri.isHierarchical() || !uri.getPathSegments().contains("ww")
                || uri.getLastPathSegment() == null || !uri.getLastPathSegment().startsWith("chat")) {
            return null;
        }
        String user = uri.getQueryParameter(userParameter);
        // A parameter that is present but empty counts as no link. Example: path /ww/chatroom with
        // nick=bob gives bob; with nick= it gives null.
        return TextUtils.isEmpty(user) ? null : user;
    }
}
