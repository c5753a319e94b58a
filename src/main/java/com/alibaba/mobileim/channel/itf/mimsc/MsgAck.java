/*
 * Holds a type byte, a message as raw bytes and an accept result, with encoding left to the native
 * packData and unpackData.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class MsgAck implements ItfPacker
{
	public static final byte ACK_RESULT_ACCEPT = 0;
	public static final byte ACK_RESULT_NO_ACCEPT = 1;
	
	private byte type_;
	private byte[] message_;
	/**
	 * Starts at 0, which equals ACK_RESULT_ACCEPT until it is set otherwise.
	 */
	private byte ackResult_;

	public byte getType()
	{
		return type_;
	}

	public void setType(byte type)
	{
		this.type_ = type;
	}

	public byte[] getMessage()
	{
		return message_;
	}

	public void setMessage(byte[] message)
	{
		this.message_ = message;
	}
	
	@Override
	public native byte[] packData();

	@Override
	public native int unpackData(byte[] data);

	public byte getAckResult() {
		return ackResult_;
	}

	public void setAckResult(byte ackResult) {
		this.ackResult_ = ackResult;
	}
}
