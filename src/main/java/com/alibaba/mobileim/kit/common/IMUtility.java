/*
 * Static helpers that turn message data into chat text: the display name for a tribe author, and
 * blue spans over @-mentions in a spannable message body.
 */
package com.alibaba.mobileim.kit.common;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text helpers of the chat screen.
 */
public class IMUtility {

    /**
     * Name shown for the author of a tribe message: the given tribe nick, else the author's name,
     * else the short user id.
     */
    public static String getTribeShowName(YWMessage message, String tribeNick) {
        if (!TextUtils.isEmpty(tribeNick)) {
            return tribeNick;
        }
        if (!TextUtils.isEmpty(message.getAuthorUserName())) {
            return message.getAuthorUserName();
        }
        // The last fallback shortens getAuthorId through AccountUtils, so a name is returned even
        // with no nick and no user name.
        return AccountUtils.getShortUserID(message.getAuthorId());
    }

    /**
     * Colours every "@name " of the members in atMembers found in text from start on. The name is
     * the map value (the nick) for open accounts and the key (the short id) for the other app; the
     * view width is not needed for coloured spans.
     */
    public static void generateAtSpans(SpannableStringBuilder text, Activity activity, int start,
                                       LinkedHashMap<String, String> atMembers, int width) {
        if (text == null || atMembers == null) {
            return;
        }
        // Matching runs on a String snapshot; adding spans does not change the characters, so the
        // indexes found stay valid for text.
        String content = text.toString();
        for (Map.Entry<String, String> entry : atMembers.entrySet()) {
            // Under the open app id the nick (the map value) is searched for, otherwise the map
            // key.
            String name = IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM ? entry.getValue() : entry.getKey();
            // Empty names are skipped, since "@ " would otherwise match any at-sign followed by a
            // space.
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            // The trailing space is part of the match: for name "tom", "@tom " is coloured but
            // "@tommy" and a final "@tom" with no space after it are not.
            String at = "@" + name + " ";
            int index = content.indexOf(at, start);
            while (index >= 0) {
                text.setSpan(new ForegroundColorSpan(Color.BLUE), index, index + at.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The next search starts after this match, so each occurrence is coloured once;
                // e.g. in "@a @a " searched from 0 the matches are at 0 and 3.
                index = content.indexOf(at, index + at.length());
            }
        }
    }
}
