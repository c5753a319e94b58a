/*
 * Holds a message notification filled by the native unpackData: sender id, an int send time, a
 * type byte, a 64-bit message id, the raw message bytes and a nickname. packData returns null.
 * getMessage and setMessage pass the array reference itself, so a change made through one
 * reference shows in the other.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImNtfImmessage implements ItfPacker{

	/**
	 * Equals 0x01020010.
	 */
	public static final int CMD_ID = (1<<24 | 2 << 16 | 0<<8 | 0x10);
	
    private String sendId_;
    private int sendTime_;
    private byte msgType_;
    private long msgId_;
    private byte[] message_;
    private String nickName_;
	public String getSendId() {
		return sendId_;
	}
	public void setSendId(String sendId) {
		sendId_ = sendId;
	}
	public int getSendTime() {
		return sendTime_;
	}
	public void setSendTime(int sendTime) {
		sendTime_ = sendTime;
	}
	public byte getMsgType() {
		return msgType_;
	}
	public void setMsgType(byte msgType) {
		msgType_ = msgType;
	}
	public long getMsgId() {
		return msgId_;
	}
	public void setMsgId(long msgId) {
		msgId_ = msgId;
	}
	public byte[] getMessage() {
		return message_;
	}
	public void setMessage(byte[] message) {
		message_ = message;
	}
	public String getNickName() {
		return nickName_;
	}
	public void setNickName(String nickName) {
		nickName_ = nickName;
	}
	@Override
    public native int unpackData(byte[] pByteString);
	
	@Override
	public byte[] packData() {
		return null;
	}
}
