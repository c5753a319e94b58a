/*
 * Maps a public-platform message to JSON, with a top-level usertrack and an items array, and back
 * again. packData chooses each item's form by the interface it implements. unpackData chooses the
 * form by the item's type field and builds new PublicPlatImageItemMsg or PublicPlatMusicMsg
 * objects. It sets the message's items and usertrack only after every item has parsed, so a
 * failure leaves the message as it was.
 */
package com.alibaba.mobileim.channel.message.pub;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.service.IImageMsgPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts an IPubPackerMessage to and from its JSON form: a usertrack and a list of items, each
 * an image item (type 1) or a music item (type 2).
 */
public class PubMessagePacker implements JsonPacker {

    /**
     * usertrack appears both at the top level and in each image item; title, link and desc are
     * used by both item forms.
     */
    private static final String USERTRACK = "usertrack";
    private static final String ITEMS = "items";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String PRICE = "price";
    private static final String TITLE = "title";
    private static final String PICURL = "pic";
    private static final String LINK = "link";
    private static final String DESC = "desc";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String LQURL = "lqurl";
    private static final String HQURL = "hqurl";
    private static final String COVER = "cover";
    private static final String PLAYTIME = "playtime";

    /**
     * Written as each item's "type" value, so these numbers are part of the data format.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_MUSIC = 2;

    private IPubPackerMessage mMessage;
    private IImageMsgPacker mImageService;

    public PubMessagePacker(IPubPackerMessage msg, IImageMsgPacker service) {
        this.mMessage = msg;
        this.mImageService = service;
    }

    /**
     * Returns "" for no message, null on a JSON error, otherwise the JSON string.
     */
    @Override
    public String packData() {
        // A null message gives "", unlike the null that a JSON error returns.
        if (mMessage == null)
            return "";
        try {
            JSONObject object = new JSONObject();
            // A null usertrack leaves the key out, and unpackData then reads it back as null.
            object.put(USERTRACK, mMessage.getUsertrack());
            JSONArray array = new JSONArray();
            List<IPublicPlatItemMsg> items = mMessage.getPubMessages();
            // A null list is packed as an empty items array.
            if (items != null) {
                for (IPublicPlatItemMsg item : items) {
                    JSONObject itemObj = new JSONObject();
                    // Checked first, so an item that implements both interfaces is packed as an
                    // image.
                    if (item instanceof IPublicPlatImageItemMsg) {
                        IPublicPlatImageItemMsg image = (IPublicPlatImageItemMsg) item;
                        itemObj.put(TYPE, TYPE_IMAGE);
                        itemObj.put(ID, image.getItemId());
                        itemObj.put(PRICE, image.getItemPrice());
                        itemObj.put(TITLE, image.getItemTitle());
                        itemObj.put(PICURL, image.getItemPicUrl());
                        itemObj.put(LINK, image.getItemLinkUrl());
                        itemObj.put(DESC, image.getItemDesc());
                        itemObj.put(WIDTH, image.getItemImageWidth());
                        itemObj.put(HEIGHT, image.getItemImageHeight());
                        itemObj.put(USERTRACK, image.getUserTrack());
                    } else if (item instanceof IPublicPlatMusicMsg) {
                        IPublicPlatMusicMsg music = (IPublicPlatMusicMsg) item;
                        itemObj.put(TYPE, TYPE_MUSIC);
                        itemObj.put(TITLE, music.getTitle());
                        itemObj.put(DESC, music.getDescription());
                        itemObj.put(LQURL, music.getLQMusicUrl());
                        itemObj.put(HQURL, music.getHQMusicUrl());
                        itemObj.put(COVER, music.getCover());
                        itemObj.put(LINK, music.getLink());
                        itemObj.put(PLAYTIME, music.getPlayTime());
                    } else {
                        // Items of any other type are left out of the array.
                        continue;
                    }
                    array.put(itemObj);
                }
            }
            // Always written, even when empty, so unpackData's getJSONArray can find it.
            object.put(ITEMS, array);
            return object.toString();
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns 0 on success and 1 on empty input, no message, malformed JSON or no items list.
     * Items of an unknown type are skipped.
     */
    @Override
    public int unpackData(String data) {
        if (TextUtils.isEmpty(data) || mMessage == null) {
            return 1;
        }
        try {
            JSONObject object = new JSONObject(data);
            // Throws when "items" is missing or is not an array, and the method then returns 1.
            JSONArray array = object.getJSONArray(ITEMS);
            List<IPublicPlatItemMsg> items = new ArrayList<IPublicPlatItemMsg>();
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws and fails the whole unpack.
                JSONObject itemObj = array.getJSONObject(i);
                // A missing type counts as an image, so {"title":"a"} becomes an image item titled
                // "a".
                int type = itemObj.optInt(TYPE, TYPE_IMAGE);
                if (type == TYPE_IMAGE) {
                    PublicPlatImageItemMsg image = new PublicPlatImageItemMsg();
                    // A missing id becomes -1.
                    image.setItemId(itemObj.optLong(ID, -1));
                    // optString without a fallback gives "" for a missing string, not the null
                    // that the top-level usertrack gets.
                    image.setItemPrice(itemObj.optString(PRICE));
                    image.setItemTitle(itemObj.optString(TITLE));
                    image.setItemPicUrl(itemObj.optString(PICURL));
                    image.setItemLinkUrl(itemObj.optString(LINK));
                    image.setItemDesc(itemObj.optString(DESC));
                    // Missing width and height become 0.
                    image.setPicWidth(itemObj.optInt(WIDTH));
                    image.setPicHeight(itemObj.optInt(HEIGHT));
                    image.setUserTrack(itemObj.optString(USERTRACK));
                    items.add(image);
                } else if (type == TYPE_MUSIC) {
                    PublicPlatMusicMsg music = new PublicPlatMusicMsg();
                    music.setTitle(itemObj.optString(TITLE));
                    music.setDescription(itemObj.optString(DESC));
                    music.setLQMusicUrl(itemObj.optString(LQURL));
                    music.setHQMusicUrl(itemObj.optString(HQURL));
                    music.setCover(itemObj.optString(COVER));
                    music.setLink(itemObj.optString(LINK));
                    // A missing play time becomes -1, while a packed value of 120 reads back as
                    // 120.
                    music.setPlayTime(itemObj.optLong(PLAYTIME, -1));
                    items.add(music);
                }
            }
            // Replaces the whole item list rather than adding to it.
            mMessage.setPubItems(items);
            mMessage.setUsertrack(object.optString(USERTRACK, null));
            return 0;
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return 1;
        }
    }
}
