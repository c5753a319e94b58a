/*
 * Holds the fields of an incoming notification: a sender id, a send time, a message type byte and
 * raw message bytes. Decoding is the native unpackData. packData builds nothing and returns null,
 * so this type supports decoding only.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImNtfOperationtip implements ItfPacker {
	final public static int CMD_ID = 0x102002B;

	public ImNtfOperationtip() {
	}

	private String sendId_;

	public String getSendId() {
		return sendId_;
	}
	public void setSendId(String sendId) {
		this.sendId_ = sendId;
	}

	private int sendTime_;
	public int getSendTime() {
		return sendTime_;
	}
	public void setSendTime(int sendTime) {
		this.sendTime_ = sendTime;
	}

	private byte msgType_;
	public byte getMsgType() {
		return msgType_;
	}
	public void setMsgType(byte msgType) {
		this.msgType_ = msgType;
	}

	private byte[] message_;
	public byte[] getMessage() {
		return message_;
	}
	/**
	 * Stores the caller's array itself, not a copy.
	 */
	public void setMessage(byte[] message) {
		this.message_ = message;
	}

	@Override
	public byte[] packData()
	{
		return null;
	}

	@Override
	public native int unpackData(byte[] data);

}
