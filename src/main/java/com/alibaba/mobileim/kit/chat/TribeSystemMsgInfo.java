/*
 * Turns a system message into the tip text shown in the chat. For tribe system messages,
 * getMessageInfo parses the JSON content, picks the member the event concerns and formats a string
 * resource. getMemberName looks that member's tribe nick up in a static cache shared by all calls,
 * and the first miss for an account and tribe starts an asynchronous member-list request. Until
 * that request succeeds names fall back to the short user id, and the optional callback lets the
 * caller redraw once nicks are known.
 */
package com.alibaba.mobileim.kit.chat;

import android.text.TextUtils;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.sdk.android.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tip text of a system message: sub types -1 and -3 carry their text, a tribe system message
 * (sysAdd2Tribe to sysTribeInfoChanged, its content the raw push) says what happened and to whom.
 */
public class TribeSystemMsgInfo {

    /**
     * Tribe nicks by short user id, for each account and tribe, from the tribe's member list; an
     * empty map while the list is asked for.
     */
    private static final Map<String, Map<String, String>> sTribeNicks = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Inclusive range check on the numeric sub type, from sysAdd2Tribe through
     * sysTribeInfoChanged.
     */
    public static boolean isTribeSysMsg(YWMessage message) {
        return message.getSubType() >= WXType.WXTribeMsgType.sysAdd2Tribe.getValue()
                && message.getSubType() <= WXType.WXTribeMsgType.sysTribeInfoChanged.getValue();
    }

    /**
     * A tribe system message is read as TribeManager.handleTribeSysMsg reads it. The member is
     * named by the tribe nick once the tribe's member list has come (then callback is called),
     * else by the short user id.
     */
    public static String getMessageInfo(long tribeId, YWMessage message, IWxCallback callback) {
        if (message == null || message.getMessageBody() == null) {
            return "";
        }
        String content = message.getMessageBody().getContent();
        if (content == null || !isTribeSysMsg(message)) {
            // Other messages get their content unchanged, and a null content gives an empty
            // string.
            return content == null ? "" : content;
        }
        WXType.WXTribeMsgType type = WXType.WXTribeMsgType.valueOf(message.getSubType());
        String memberId;
        try {
            JSONObject jsonObject = new JSONObject(content);
            // fromId names the member only for a join; every other type uses a non-empty userId
            // instead. Example: a quit with fromId A and userId B names B, while a join with the
            // same fields names A.
            memberId = jsonObject.optString("fromId");
            String userId = jsonObject.optString("userId");
            // for a removal the userId inside msgContent comes first
            JSONObject msgContent = jsonObject.optJSONObject("msgContent");
            if (type == WXType.WXTribeMsgType.sysDelMember && msgContent != null && msgContent.has("userId")) {
                userId = msgContent.getString("userId");
            }
            if (type != WXType.WXTribeMsgType.sysAdd2Tribe && !TextUtils.isEmpty(userId)) {
                memberId = userId;
            }
        } catch (JSONException e) {
            // Content that is not JSON is shown as it is.
            return content;
        }
        switch (type) {
            case sysAdd2Tribe:
                return getString(R.string.aliwx_tribe_sys_join, getMemberName(tribeId, memberId, callback));
            case sysQuitTribe:
                return getString(R.string.aliwx_tribe_sys_quit, getMemberName(tribeId, memberId, callback));
            case sysDelMember:
                return getString(R.string.aliwx_tribe_sys_removed, getMemberName(tribeId, memberId, callback));
            case sysManagerChanged:
                return getString(R.string.aliwx_tribe_sys_manager_changed, getMemberName(tribeId, memberId, callback));
            case sysTribeInfoChanged:
                return getString(R.string.aliwx_tribe_sys_info_changed);
            default:
                // Any other type in the range gets the closed text.
                return getString(R.string.aliwx_tribe_sys_closed);
        }
    }

    private static String getString(int resId, Object... args) {
        return IMChannel.getApplication().getString(resId, args);
    }

    /**
     * The member list is asked for once for each account and tribe, and again after an error
     * (the tribe not yet known here, for example).
     */
    private static String getMemberName(long tribeId, String userId, final IWxCallback callback) {
        // One entry per login and tribe: user 123 in tribe 456 gives the key "123:456", so a
        // different account does not reuse these nicks.
        final String key = WXAPI.getInstance().getLongLoginUserId() + ":" + tribeId;
        Map<String, String> nicks = sTribeNicks.get(key);
        if (nicks == null) {
            final Map<String, String> loaded = new ConcurrentHashMap<String, String>();
            nicks = loaded;
            // Stored before the request so that later calls find the map and send no second
            // request while the list loads.
            sTribeNicks.put(key, loaded);
            WXAPI.getInstance().getTribeService().getMembers(tribeId, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    // Fills the map that earlier calls already received, so names read after this
                    // point use nicks. Members with an empty nick are left out and keep the id
                    // fallback.
                    for (Object member : (List<?>) result[0]) {
                        String nick = ((YWTribeMember) member).getTribeNick();
                        if (!TextUtils.isEmpty(nick)) {
                            loaded.put(((YWTribeMember) member).getUserId(), nick);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String info) {
                    // Dropping the entry makes the next call ask for the list again.
                    sTribeNicks.remove(key);
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
        // Both the lookup and the fallback use the short form of the id.
        String shortId = AccountUtils.getShortUserID(userId);
        String nick = nicks.get(shortId);
        return nick != null ? nick : shortId;
    }
}
