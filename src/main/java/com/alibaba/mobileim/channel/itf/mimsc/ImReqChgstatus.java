/*
 * Request carrying two status bytes, a basic status and a predefined status, both 0 until set.
 * Encoding is the native packData, and unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqChgstatus implements ItfPacker {
	final public static int CMD_ID = 0x100001C;

	public ImReqChgstatus() {
	}

	private byte basicStatus_;

	public byte getBasicStatus() {
		return basicStatus_;
	}
	public void setBasicStatus(byte basicStatus) {
		this.basicStatus_ = basicStatus;
	}

	private byte predefStatus_;

	public byte getPredefStatus() {
		return predefStatus_;
	}
	public void setPredefStatus(byte predefStatus) {
		this.predefStatus_ = predefStatus;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
