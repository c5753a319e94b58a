/*
 * Wraps a single byte input state; both encoding and decoding are done by native methods.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * 正在输入对象
 */
public class Inputstatus implements ItfPacker {
	private byte inputStatus_;

	public byte getInputStatus() {
		return inputStatus_;
	}

	public void setInputStatus(byte inputStatus_) {
		this.inputStatus_ = inputStatus_;
	}

	public native byte[] packData();

	public native int unpackData(byte[] paramArrayOfByte);
}
