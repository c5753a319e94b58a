/*
 * Request holding a target id, type and message-type bytes, a long message id, a nickname, raw
 * message bytes, a device type and an app id. The app id comes only from the constructor, and
 * every other field comes from a setter. Encoding is the native packData, and unpackData ignores
 * its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqSendimmessage implements ItfPacker {
	final public static int CMD_ID = 0x1000021;
	
	/**
	 * Fixed at construction, with no setter or getter.
	 */
	private int app_id = 0;
	
	
	public ImReqSendimmessage(int appId)
	{
		this.app_id = appId;
	}
	

	private String targetId_;

	public String getTargetId() {
		return targetId_;
	}
	public void setTargetId(String targetId) {
		this.targetId_ = targetId;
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

	private byte devtype_ = 0;
	public byte getDevtype() {
		return devtype_;
	}
	public void setDevtype(byte devtype) {
		this.devtype_ = devtype;
	}
	
}
