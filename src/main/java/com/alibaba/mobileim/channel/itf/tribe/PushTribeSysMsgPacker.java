/*
 * Unpacks a pushed tribe system message into a single MessageItem whose subtype is fixed by the
 * constructor. It copies sender, time and id, the optional changer id and name from msgContent,
 * and stores the whole raw JSON text as the content.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTribeSysMsgPacker implements JsonPacker {
	/**
	 * One item is reused across calls, so a changer id or name missing from a later message keeps
	 * the earlier value.
	 */
	private MessageItem msgItem = new MessageItem();

	public PushTribeSysMsgPacker(int subType) {
		msgItem.setSubType(subType);
	}

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		try {
			JSONObject dataObj = new JSONObject(data);
			String fromId = dataObj.getString("fromId");
			int time = dataObj.getInt("msgSendTime");
			long msgId = dataObj.getLong("uuid");
			if (msgId == 0) {
				msgId = WXUtil.getUUID();
			}
			JSONObject dataContentObj = dataObj.getJSONObject("msgContent");
			if(dataContentObj.has("userId")){
				String changeId = dataContentObj.getString("userId");
				msgItem.setChangerId(changeId);
			}
			if(dataContentObj.has("userName")){
				String changeName = dataContentObj.getString("userName");
				msgItem.setChangerName(changeName);
			}
			msgItem.setAuthorId(fromId);
			msgItem.setTime(time);
			msgItem.setMsgId(msgId);
			msgItem.setContent(data);
		} catch (JSONException e) {
			// If msgContent is missing, author, time and id stay unset; the method returns 0
			// regardless.
			WxLog.e("WxException", e.getMessage(),e);
		}
		return 0;
	}

	public MessageItem getMsgItem() {
		return msgItem;
	}
}
