/*
 * Converts a share message to and from a JSON string. packData builds an outer object holding
 * link, an optional sender, the subtype, an appExt object, and a content field that contains a
 * second JSON object serialized as a string. unpackData reverses this: it parses the content
 * string again and fills the same message through its setters. Both methods handle only subtypes
 * 9, 10 and 11, which differ in whether a title and a list of flow items are included. The wrapped
 * message is the shared state: packing reads from it and unpacking writes into it.
 */
package com.alibaba.mobileim.channel.message.share;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMsgPacker implements JsonPacker {

    /**
     * These key strings form the JSON layout shared by packData and unpackData; changing one stops
     * unpackData from reading data packed under the old key.
     */
    private static final String TEXT = "text";
    private static final String TITLE = "title";
    private static final String PICURL = "img_url";
    private static final String LINKURL = "link";
    private static final String FLOW = "flow";
    private static final String TYPE = "type";
    private static final String CONTENT = "content";
    private static final String FROM = "from";
    private static final String APPEXT = "appExt";
    private static final String SNSID = "snsId";
    private static final String FEEDID = "feedId";
    private static final String IMGWIDTH = "img_width";
    private static final String IMGHEIGHT = "img_height";
    private static final String ORIGINALTYPE = "originalType";

    private static final String DESC = "desc";

    /**
     * Message read by packData and written by unpackData; it may be null, and both methods check
     * for that first.
     */
    private ISharePackerMsg mSharePackerMsg;

    public ShareMsgPacker(ISharePackerMsg sharePackerMsg) {
        mSharePackerMsg = sharePackerMsg;
    }

    @Override public String packData() {
        // A missing message yields an empty string, while an unsupported subtype or a JSON error
        // yields null, so callers must handle both results.
        if (mSharePackerMsg == null)
            return "";
        try {
            JSONObject msgObj = new JSONObject();
            msgObj.put(LINKURL, mSharePackerMsg.getLink());
            if(!TextUtils.isEmpty(mSharePackerMsg.getFrom())){
                msgObj.put(FROM, mSharePackerMsg.getFrom());
            }
            JSONObject contentJSONObject = new JSONObject();
            // The subtype is what gets written under the type key; unpackData later copies that
            // one value into both type and subtype.
            int shareMsgType = mSharePackerMsg.getShareMsgSubtype();
            msgObj.put(TYPE, shareMsgType);
            JSONObject appExtJsonObject = new JSONObject();
            // The ids are written only as a pair: with snsId 5 and feedId 0 neither key is
            // written. originalType is always written.
            if(mSharePackerMsg.getSnsId() != 0 && mSharePackerMsg.getFeedId() != 0){
                appExtJsonObject.put(SNSID, mSharePackerMsg.getSnsId());
                appExtJsonObject.put(FEEDID, mSharePackerMsg.getFeedId());
            }
            appExtJsonObject.put(ORIGINALTYPE, mSharePackerMsg.getOriginalType());
            msgObj.put(APPEXT, appExtJsonObject);
            // Subtype 9 carries image, text, link and image size; 10 adds a title; 11 adds a title
            // and the flow list.
            if (shareMsgType == 9) {
                contentJSONObject.put(PICURL, mSharePackerMsg.getImage());
                contentJSONObject.put(TEXT, mSharePackerMsg.getText());
                contentJSONObject.put(LINKURL, mSharePackerMsg.getLink());
                contentJSONObject.put(IMGWIDTH, mSharePackerMsg.getImgWidth());
                contentJSONObject.put(IMGHEIGHT, mSharePackerMsg.getImgHeight());
            }else if (shareMsgType == 10) {
	            contentJSONObject.put(PICURL, mSharePackerMsg.getImage());
	            contentJSONObject.put(TEXT, mSharePackerMsg.getText());
	            contentJSONObject.put(LINKURL, mSharePackerMsg.getLink());
	            contentJSONObject.put(TITLE, mSharePackerMsg.getTitle());
	            contentJSONObject.put(IMGWIDTH, mSharePackerMsg.getImgWidth());
                contentJSONObject.put(IMGHEIGHT, mSharePackerMsg.getImgHeight());
	        } else if (shareMsgType == 11) {

                contentJSONObject.put(PICURL, mSharePackerMsg.getImage());
                contentJSONObject.put(TEXT, mSharePackerMsg.getText());
                contentJSONObject.put(LINKURL, mSharePackerMsg.getLink());
                contentJSONObject.put(TITLE, mSharePackerMsg.getTitle());
                contentJSONObject.put(IMGWIDTH, mSharePackerMsg.getImgWidth());
                contentJSONObject.put(IMGHEIGHT, mSharePackerMsg.getImgHeight());
	            List<IShareMsgItem> shareMsgList = mSharePackerMsg.getShareMsgItems();
	            // A null or empty item list leaves out the flow key entirely rather than writing
	            // an empty array.
	            if (shareMsgList != null && shareMsgList.size() > 0) {
	                JSONArray flowArray = new JSONArray();
	                for (IShareMsgItem msgItem : shareMsgList) {
	                    JSONObject jsonObj = new JSONObject();
	                    jsonObj.put(PICURL, msgItem.getImage());
	                    jsonObj.put(LINKURL, msgItem.getLink());
	                    jsonObj.put(TITLE, msgItem.getTitle());
	                    jsonObj.put(DESC, msgItem.getDesc());
	                    flowArray.put(jsonObj);
	                }
	                contentJSONObject.put(FLOW, flowArray);
	            }
	        } else {
                // Any other subtype, such as 12, returns null and discards the partly built
                // object.
                return null;
            }

            // Content is stored as a JSON string inside the outer object rather than as a nested
            // object, which is why unpackData parses it a second time.
            msgObj.put(CONTENT, contentJSONObject.toString());
            return msgObj.toString();
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns 0 on success and 1 on empty input, a missing message, an unsupported subtype or a
     * parse failure. When 1 is returned after parsing has begun, the message may already be partly
     * filled.
     */
    @Override public int unpackData(String data) {
        if (TextUtils.isEmpty(data) || mSharePackerMsg == null) {
            return 1;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getInt and getString throw when type or content is missing; the catch below then
            // returns 1.
            int shareMsgType = jsonObject.getInt(TYPE);
            mSharePackerMsg.setShareMsgType(shareMsgType);
            String content = jsonObject.getString(CONTENT);
            JSONObject contentJSONObject = new JSONObject(content);
            // The single type key sets both the type and the subtype of the message.
            mSharePackerMsg.setShareMsgSubtype(shareMsgType);
            if(jsonObject.has(APPEXT)){
                // A malformed appExt is only logged, so the rest of the message still unpacks.
                // Missing ids and originalType default to 0 through optLong and optInt.
                try{
                    JSONObject appExtJsonObject = jsonObject.getJSONObject(APPEXT);
                    long snsId = appExtJsonObject.optLong(SNSID);
                    long feedId = appExtJsonObject.optLong(FEEDID);
                    int originalType = appExtJsonObject.optInt(ORIGINALTYPE);
                    mSharePackerMsg.setFeedId(feedId);
                    mSharePackerMsg.setSnsId(snsId);
                    mSharePackerMsg.setOriginalType(originalType);
                } catch (JSONException e){
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }
            if(jsonObject.has(FROM)){
            	// The sender is applied only when the message is a ShareMsg; other implementations
            	// ignore the from key.
            	if(mSharePackerMsg instanceof ShareMsg){
            		((ShareMsg)mSharePackerMsg).setFrom(jsonObject.optString(FROM));
            	}
            }
            if (shareMsgType == 9) {
                // optString and optInt fill missing keys with an empty string and 0, so absent
                // fields never fail the unpack.
                mSharePackerMsg.setImage(contentJSONObject.optString(PICURL));
                mSharePackerMsg.setLink(contentJSONObject.optString(LINKURL));
                mSharePackerMsg.setText(contentJSONObject.optString(TEXT));
                mSharePackerMsg.setImgWidth(contentJSONObject.optInt(IMGWIDTH));
                mSharePackerMsg.setImgHeight(contentJSONObject.optInt(IMGHEIGHT));
            }
            else if (shareMsgType == 10) {
                mSharePackerMsg.setImage(contentJSONObject.optString(PICURL));
                mSharePackerMsg.setLink(contentJSONObject.optString(LINKURL));
                mSharePackerMsg.setText(contentJSONObject.optString(TEXT));
                mSharePackerMsg.setTitle(contentJSONObject.optString(TITLE));
                mSharePackerMsg.setImgWidth(contentJSONObject.optInt(IMGWIDTH));
                mSharePackerMsg.setImgHeight(contentJSONObject.optInt(IMGHEIGHT));
            }
            else if (shareMsgType == 11) {
                mSharePackerMsg.setImage(contentJSONObject.optString(PICURL));
                mSharePackerMsg.setLink(contentJSONObject.optString(LINKURL));
                mSharePackerMsg.setText(contentJSONObject.optString(TEXT));
                mSharePackerMsg.setTitle(contentJSONObject.optString(TITLE));
                mSharePackerMsg.setImgWidth(contentJSONObject.optInt(IMGWIDTH));
                mSharePackerMsg.setImgHeight(contentJSONObject.optInt(IMGHEIGHT));
                // Without a flow key the message's existing item list is left as it was. With one,
                // a new list of ShareMsgItem objects in array order replaces it.
                if (contentJSONObject.has(FLOW)) {
                    JSONArray jsonArray = contentJSONObject.getJSONArray(FLOW);
                    final int length = jsonArray.length();
                    List<IShareMsgItem> shareList = new ArrayList<IShareMsgItem>();
                    for (int i = 0; i < length; ++i) {
                        ShareMsgItem shareItem = new ShareMsgItem();
                        JSONObject jsonobject = jsonArray.getJSONObject(i);
                        shareItem.setImage(jsonobject.optString(PICURL));
                        shareItem.setLink(jsonobject.optString(LINKURL));
                        shareItem.setTitle(jsonobject.optString(TITLE));
                        shareItem.setDesc(jsonobject.optString(DESC));
                        shareList.add(shareItem);
                    }
                    mSharePackerMsg.setShareMsgItems(shareList);
                }
            } else {
                // Any subtype other than 9, 10 or 11 reports failure.
                return 1;
            }
            return 0;
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return 1;
        }

    }

}
