/*
 * Request holding three ints, a flag, a timestamp and a count, each 0 until set. The accessors
 * only store and return values and check no range. Encoding is the native packData, and unpackData
 * returns 0 without reading.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqGetUnionContact implements ItfPacker {
	final public static int CMD_ID = 0x2000001;

	public ImReqGetUnionContact() {
	}

	private int flag_;

	public int getFlag() {
		return flag_;
	}
	public void setFlag(int flag) {
		this.flag_ = flag;
	}
	
	private int timestamp_;

	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}
	
	public int getTimestamp() {
		return timestamp_;
	}

	private int count_;

	public int getCount() {
		return count_;
	}
	public void setCount(int count) {
		this.count_ = count;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
