/*
 * Builds the JSON body for sending a message to a tribe from values set through the setters;
 * unpackData reads nothing and returns 0.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTribeMsgPacker implements JsonPacker{
	private long tid;
	private long msgid;
	private long msgTime;
	private int msgType;
	private String msgContent;
	private String extData;
	
	public long getTid() {
		return tid;
	}
	public void setTid(long tid) {
		this.tid = tid;
	}
	public long getMsgid() {
		return msgid;
	}
	public void setMsgid(long msgid) {
		this.msgid = msgid;
	}
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public String getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	@Override
	public String packData() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("tid", tid);
			jObject.put("uuid", msgid);
			jObject.put("msgTime", msgTime);
			// Local types are mapped to the types sent: 6 becomes 0, 1 and 4 become the image
			// type, and 55 and 52 become 9, so a type of 52 goes out as 9. The field itself is
			// overwritten, so getMsgType returns the mapped value after packing.
			if(msgType == 6){
				msgType = 0;
			}
			if(msgType == 1|| msgType == 4){
				msgType = WXType.WXTribeMsgType.image.getValue();
			}
			if(msgType == 55|| msgType == 52){
				msgType = 9;
			}
			jObject.put("msgType", msgType);
			// org.json drops a key put with a null value, so unset content or extData is simply
			// absent from the body.
			jObject.put("msgContent", msgContent);
			jObject.put("extData", extData);
			
			return jObject.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return null;
		}
		
	}
	@Override
	public int unpackData(String data) {
	    return 0;
	}
	public long getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}
	/**
	 * @return the extData
	 */
	public String getExtData() {
		return extData;
	}
	/**
	 * @param extData the extData to set
	 */
	public void setExtData(String extData) {
		this.extData = extData;
	}

}
