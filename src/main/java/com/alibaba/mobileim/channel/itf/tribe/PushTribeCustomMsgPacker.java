/*
 * Turns one pushed tribe custom message in JSON into a single MessageItem with sub-type 17, whose
 * content is the msgContent string. Each unpackData clears and refills the one list, and
 * getMsgItems returns that list itself rather than a copy.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  服务器推送过来群消息中自定义消息的解析转换
 *
 */
public class PushTribeCustomMsgPacker implements JsonPacker {

	private List<MessageItem> msgItems = new ArrayList<MessageItem>();
	
	public PushTribeCustomMsgPacker() {

	}

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		msgItems.clear();
		try {
			JSONObject json = new JSONObject(data);
			String fromId = json.getString("fromId");
			int msgSendTime = json.getInt("msgSendTime");
			long msgId = json.getLong("uuid");
			// An id of 0 is replaced by a value from WXUtil.getUUID.
			if (msgId == 0) {
				msgId = WXUtil.getUUID();
			}
			// {"content":"xxx"}
			String customMsg = json.getString("msgContent");

			MessageItem vm = new MessageItem();
			vm.setAuthorId(fromId);
			vm.setTime(msgSendTime);
			vm.setMsgId(msgId++);
			// The content is stored unparsed, so the item holds the text exactly as received.
			vm.setContent(customMsg);
			vm.setSubType(17);
			msgItems.add(vm);
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		// Returns 0 even after a JSON error, so an empty list is the only sign of failure.
		return 0;
	}

	public List<MessageItem> getMsgItems() {
		return msgItems;
	}

}
