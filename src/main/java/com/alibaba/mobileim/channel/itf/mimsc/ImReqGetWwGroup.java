/*
 * Request holding a single int timestamp, 0 until set. Encoding is the native packData, and
 * unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqGetWwGroup implements ItfPacker {
	final public static int CMD_ID = 0x2000006;

	public ImReqGetWwGroup() {
	}

	private int timestamp_;

	public int getTimestamp() {
		return timestamp_;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
