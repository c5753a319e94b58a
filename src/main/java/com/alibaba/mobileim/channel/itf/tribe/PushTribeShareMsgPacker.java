/*
 * Unpacks a pushed tribe message whose content is nested JSON into one MessageItem: a profile card
 * item when the inner type is 52, otherwise a share message with subtype 55. The inner content
 * string is handed to the matching packer, and the list is cleared on each call.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.profilecard.ProfileMessageItem;
import com.alibaba.mobileim.channel.message.profilecard.TribeProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.share.ShareMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTribeShareMsgPacker implements JsonPacker {
	private List<MessageItem> msgItems = new ArrayList<MessageItem>();

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data){
		msgItems.clear();
		try {
			JSONObject dataObj = new JSONObject(data);
			String fromId = dataObj.getString("fromId");
			int time = dataObj.getInt("msgSendTime");
			long msgId = dataObj.getLong("uuid");
			if (msgId == 0) {
				msgId = WXUtil.getUUID();
			}
			String msgContent = dataObj.getJSONObject("msgContent").getString("content");//嵌套了两个JSONObject对象
			JSONObject contentObj = new JSONObject(msgContent);
			// The inner object's own content string is the payload that the card or share packer
			// parses.
			String impacketDataString = contentObj.getString("content");
			if (contentObj.optInt("type") == 52) {// 推送的名片消息
				int subType = 52;
				// msgId++ gives the item the uuid itself; the incremented value is not read again.
				ProfileMessageItem item = new ProfileMessageItem(msgId++);
				item.setTime(time);
				item.setAuthorId(fromId);
				item.setSubType(subType);
				TribeProfileCardMessagePacker packer = new TribeProfileCardMessagePacker(
						item);
				int result = packer.unpackData(impacketDataString);
				// When the packer succeeds the raw payload is dropped; otherwise its bytes, in the
				// platform default charset, are kept as the blob.
				if(result == 0) 
					item.setBlob(null);
				else 
					item.setBlob(impacketDataString.getBytes());			
			    msgItems.add(item);
			}else{//分享消息
				int subType = 55;
				ShareMsg item = new ShareMsg(msgId++);
				item.setTime(time);
				item.setAuthorId(fromId);
				item.setSubType(subType);
				ShareMsgPacker packer = new ShareMsgPacker(item);
				int result = packer.unpackData(impacketDataString);	
				if(result == 0) 
					item.setBlob(null);
				else 
					item.setBlob(impacketDataString.getBytes());	
				msgItems.add(item);
			}
		}catch (JSONException e){
		// Parse errors leave the list empty, and the method returns 0 either way.
		WxLog.e("WxException", e.getMessage(),e);
	}
	return 0;
	}

	public List<MessageItem> getMsgItems() {
		return msgItems;
	}


}
