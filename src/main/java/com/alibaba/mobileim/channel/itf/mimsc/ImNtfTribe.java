/*
 * Carries an incoming notification as two strings, an operation and its data. Decoding is the
 * native unpackData, and packData returns null, so this type only decodes.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImNtfTribe implements ItfPacker {
	final public static int CMD_ID = 0x1020101;

	public ImNtfTribe() {
	}

	private String operation_;

	public String getOperation() {
		return operation_;
	}
	public void setOperation(String operation) {
		this.operation_ = operation;
	}

	private String data_;

	public String getData() {
		return data_;
	}
	public void setData(String data) {
		this.data_ = data;
	}

	@Override
	public byte[] packData()
	{
		return null;
	}

	@Override
	public native int unpackData(byte[] data);

}
