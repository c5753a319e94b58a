/*
 * Turns one pushed tribe chat message into MessageItem objects, one per entry of its content,
 * where each entry is a two-element array of a tag and text. Tag P gives a text or image item, G
 * gives one location item that replaces the list, Z is dropped, and any other tag gives a plain
 * item carrying the security info. All items share the sender and send time.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTribeNormalMsgPacker implements JsonPacker {
	private List<MessageItem> msgItems = new ArrayList<MessageItem>();

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		msgItems.clear();
		try {
			JSONObject dataObj = new JSONObject(data);
			String fromId = dataObj.getString("fromId");
			int time = dataObj.getInt("msgSendTime");
			long msgId = dataObj.getLong("uuid");
			if (msgId == 0) {
				msgId = WXUtil.getUUID();
			}
			JSONArray msgContentArray = new JSONArray();
			// msgContent may be an array or a single object; getJSONArray throws on an object,
			// which is then wrapped in a one-element array so the loop handles both shapes.
			try {
				msgContentArray = dataObj.getJSONArray("msgContent");
			} catch (Exception e) {
				msgContentArray.put(dataObj.getJSONObject("msgContent"));
			}
			JSONObject securityInfo = null ;
			if(dataObj.has("securityInfo"))
				securityInfo = dataObj.getJSONObject("securityInfo");
			int length = msgContentArray.length();
			for (int i = 0; i < length; i++) {
				MessageItem item = new MessageItem();
				item.setAuthorId(fromId);
				item.setTime(time);
				item.setMsgId(msgId);
				String msgContent = msgContentArray.optString(i);
				// Entries that do not hold exactly two elements are still added, with only author,
				// time and id set.
				JSONArray array = new JSONArray(msgContent);
				if (array.length() == 2) {

					String obj = array.optString(1).trim();
					if(TextUtils.isEmpty(obj)){
						continue;
					}
					if ("P".equals(array.optString(0))) {
						item.setSubType(6);
						item.setContent(obj);
						// An http URL gets a thumbnail URL cropped to the preferred preview size,
						// and subtype 1 replaces 6.
						if(!TextUtils.isEmpty(obj) && obj.startsWith("http")){
							//计算出推送图片的大小，然后根据图片的url地址来解析出缩略图的url地址
							ImageMsgPacker packer = new ImageMsgPacker(IMChannel.getApplication());
							Rect rect = packer.getPreImageSize(new Rect());
							item.setImagePreviewUrl(WXUtil.cropImagePreUrl(obj, rect.width(), rect.height()));
							item.setSubType(1);
						}
					} else if ("G".equals(array.optString(0))) {
						item.setSubType(8);
						// Uses the raw uuid rather than the generated fallback, and returns this
						// item alone, discarding any added before it.
						item.setMsgId(dataObj.getLong("uuid"));
						WXUtil.convertGeoMsg(obj, item);
						msgItems.clear();
						msgItems.add(item);
						return 0;
					}else if("Z".equals(array.optString(0))){
                        continue;
					}
					else {
						if(securityInfo!=null)
							unpackSecurityInfo(item,securityInfo.toString());
						item.setSubType(0);
						item.setContent(obj);

					}
				}
				msgItems.add(item);
				// Ids run on in list order: uuid 100 with three kept entries gives 100, 101 and
				// 102, and skipped entries use no id.
				msgId += 1;
			}
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		return 0;
	}
	
	private void unpackSecurityInfo(MessageItem item,String securityInfo){
		try {
			if (!TextUtils.isEmpty(securityInfo)) {
				JSONObject jobject = new JSONObject(securityInfo);
				if (jobject != null) {
				
					if (jobject.has("security")) {
						item.setSecurity(jobject.optInt("security"));
					}
					item.setSecurityTips(parseSecurityTips(jobject));

				}
			}
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(),e);
		}

	}
	
	/**
	 * Keeps the non-empty ntf_msg strings from the tips objects; without a tips key the list is
	 * empty.
	 */
	private List<String> parseSecurityTips(JSONObject jobject) {

		List<String> list = new ArrayList<String>();
		if (jobject.has("tips")) {
			JSONArray tipsArray = jobject.optJSONArray("tips");
			for (int i = 0; i < tipsArray.length(); i++) {
				JSONObject itemObject = tipsArray.optJSONObject(i);
				if (itemObject != null && itemObject.has("ntf_msg")) {
					String tipString = itemObject.optString("ntf_msg");
					if (!WXUtil.isEmpty(tipString))
						list.add(tipString);
				}
			}
		}
		return list;
	}

	public List<MessageItem> getMsgItems() {
		return msgItems;
	}

}
