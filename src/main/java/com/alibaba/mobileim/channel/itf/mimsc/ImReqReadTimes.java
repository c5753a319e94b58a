/*
 * Request holding an int flag and a record limit. Encoding is the native packData, and unpackData
 * returns 0 without reading.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqReadTimes implements ItfPacker {
	final public static int CMD_ID = 0x1000211;

	public ImReqReadTimes() {
	}

	private int flag_;

	public int getFlag() {
		return flag_;
	}
	public void setFlag(int flag) {
		this.flag_ = flag;
	}

	/**
	 * Defaults to 20 when setMaxRecords is never called.
	 */
	private int maxRecords_=20;

	public int getMaxRecords() {
		return maxRecords_;
	}
	public void setMaxRecords(int maxRecords) {
		this.maxRecords_ = maxRecords;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
