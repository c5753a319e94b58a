/*
 * Plain holder for one message, with getters and setters for the sender id, type byte, content
 * bytes, send time and message id, and no packing logic.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

/**
 * 信息结构
 */
public class MpcsMessage {

	/**
	 * 来源ID
	 */
	private String fromId_;

	/**
	 * 消息类型
	 */
	private byte type_;

	/**
	 * 消息信息
	 */
	private byte[] message_;

	/**
	 * 发送时间
	 */
	private long sendTime_;

	/**
	 * 0 until setMsgId is called.
	 */
	private long msgId_ = 0;

	public MpcsMessage() {
	}

	public String getFromId() {
		return fromId_;
	}

	public void setFromId(String fromId) {
		fromId_ = fromId;
	}

	public byte getType() {
		return type_;
	}

	public void setType(byte type) {
		type_ = type;
	}

	public byte[] getMessage() {
		return message_;
	}

	public void setMessage(byte[] message) {
		message_ = message;
	}

	public long getSendTime() {
		return sendTime_;
	}

	public void setSendTime(long sendTime) {
		sendTime_ = sendTime;
	}

	public long getMsgId() {
		return msgId_;
	}

	public void setMsgId(long msgId_) {
		this.msgId_ = msgId_;
	}

}
