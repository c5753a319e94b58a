/*
 * Turns one pushed tribe voice message in JSON into a single MessageItem held in msgItems.
 * unpackData clears the list and reads the sender, send time and id. It then takes url, duration
 * and fileSize from the msgContent object and adds one item. getMsgItems returns that same list
 * object, so the next unpackData empties what earlier callers hold.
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
 *  服务器推送过来群消息中语音消息解析转换
 *
 */
public class PushTribeAudioMsgPacker implements JsonPacker{

	private List<MessageItem> msgItems = new ArrayList<MessageItem>(); 
	
	public PushTribeAudioMsgPacker(){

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
			JSONObject msgContent = json.getJSONObject("msgContent");
            MessageItem vm = new MessageItem();
            vm.setAuthorId(fromId);
            vm.setTime(msgSendTime);
            vm.setMsgId(msgId++);
            vm.setContent(msgContent.getString("url"));
            vm.setPlayTime(msgContent.getInt("duration"));
            vm.setFileSize(msgContent.getInt("fileSize"));
            vm.setMimeType("amr");
            vm.setSubType(2);
            msgItems.add(vm);               
                                           
		
			
		} catch (JSONException e) {
			// Parse errors are only logged. The method returns 0 either way and the list stays
			// empty, so callers must check the list rather than the return code.
			WxLog.e("WxException", e.getMessage(), e);
		}
		return 0;
	}

	public List<MessageItem> getMsgItems(){
		return msgItems;
	}
}
