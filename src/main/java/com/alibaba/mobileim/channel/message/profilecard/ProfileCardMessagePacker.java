/*
 * Maps the six profile card fields to fixed JSON keys. packData reads the getters into a
 * JSONObject and returns its text. unpackData parses the text and calls every setter, so it
 * overwrites all six fields of the wrapped message, not only those present in the input.
 */
package com.alibaba.mobileim.channel.message.profilecard;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts an IProfileCardPackerMessage to and from its JSON form. A null field is left out and
 * reads back as null.
 */
public class ProfileCardMessagePacker implements JsonPacker {

    /**
     * These key names are the stored and sent format; renaming one makes old data read back as
     * null or 0 for that field.
     */
    private static final String TYPE = "type";
    private static final String USERID = "userId";
    private static final String SHOWNAME = "showName";
    private static final String AVATAR = "avatar";
    private static final String SIGNATURE = "signature";
    private static final String SHOPID = "shopId";

    /**
     * May be null, in which case both methods return without touching any data.
     */
    private IProfileCardPackerMessage mMessage;

    public ProfileCardMessagePacker(IProfileCardPackerMessage message) {
        mMessage = message;
    }

    /**
     * Returns "" for no message, null on a JSON error, otherwise the JSON string.
     */
    @Override
    public String packData() {
        if (mMessage == null)
            return "";
        try {
            JSONObject object = new JSONObject();
            // JSONObject.put drops the key when the value is null.
            object.put(TYPE, mMessage.getProfileType());
            object.put(USERID, mMessage.getProfileCardUserId());
            object.put(SHOWNAME, mMessage.getProfileCardShowName());
            object.put(AVATAR, mMessage.getProfileCardAvatarUrl());
            object.put(SIGNATURE, mMessage.getProfileCardSignature());
            object.put(SHOPID, mMessage.getShopId());
            return object.toString();
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns 0 on success and 1 on empty input, no message or malformed JSON.
     */
    @Override
    public int unpackData(String data) {
        // Checked before parsing, so the message stays untouched on empty input.
        if (TextUtils.isEmpty(data) || mMessage == null) {
            return 1;
        }
        try {
            JSONObject object = new JSONObject(data);
            // A missing type reads as 0, which is a user profile.
            mMessage.setProfileType(object.optInt(TYPE));
            // The null fallback keeps missing keys as null. For example, {"type":1,"shopId":"s1"}
            // sets type 1 and shopId "s1" and sets the other four fields to null.
            mMessage.setProfileCardUserId(object.optString(USERID, null));
            mMessage.setProfileCardShowName(object.optString(SHOWNAME, null));
            mMessage.setProfileCardAvatarUrl(object.optString(AVATAR, null));
            mMessage.setProfileCardSignature(object.optString(SIGNATURE, null));
            mMessage.setShopId(object.optString(SHOPID, null));
            return 0;
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, and it runs before any setter, so on
            // failure the message keeps its old values.
            WxLog.e("WxException", e.getMessage(), e);
            return 1;
        }
    }
}
