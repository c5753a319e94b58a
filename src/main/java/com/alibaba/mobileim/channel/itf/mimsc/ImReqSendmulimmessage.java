/*
 * Request holding a list of target ids, type and message-type bytes, a long message id, a
 * nickname, raw message bytes, a device type and an app id. Every field is set through a setter
 * and starts at null or 0. Encoding is the native packData, and unpackData returns 0 without
 * reading its input.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class ImReqSendmulimmessage implements ItfPacker {
	final public static int CMD_ID = 0x1000080;

	public ImReqSendmulimmessage() {
	}

	/**
	 * Held by reference, so changes made to the caller's list after setTargetidList are seen here.
	 */
	private ArrayList<String> targetidList_;

	public ArrayList<String> getTargetidList() {
		return targetidList_;
	}
	public void setTargetidList(ArrayList<String> targetidList) {
		this.targetidList_ = targetidList;
	}

	private byte type_;

	public byte getType() {
		return type_;
	}
	public void setType(byte type) {
		this.type_ = type;
	}

	private byte msgType_;

	public byte getMsgType() {
		return msgType_;
	}
	public void setMsgType(byte msgType) {
		this.msgType_ = msgType;
	}

	private long msgId_;

	public long getMsgId() {
		return msgId_;
	}
	public void setMsgId(long msgId) {
		this.msgId_ = msgId;
	}

	private String nickName_;

	public String getNickName() {
		return nickName_;
	}
	public void setNickName(String nickName) {
		this.nickName_ = nickName;
	}

	private byte[] message_;

	public byte[] getMessage() {
		return message_;
	}
	
	private byte devtype_ = 0;
	public byte getDevtype() {
		return devtype_;
	}
	public void setDevtype(byte devtype) {
		this.devtype_ = devtype;
	}

	private int appId_= 0;
	public int getAppId()
	{
		return this.appId_;
	}
	public void setAppId(int appId)
	{
		this.appId_ = appId;
	}
	
	/**
	 * Stores the caller's array, not a copy.
	 */
	public void setMessage(byte[] message) {
		this.message_ = message;
	}
	

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
