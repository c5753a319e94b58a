/*
 * Request holding an int flag and a ReadTimes object. Encoding is the native packData, and
 * unpackData returns 0 without reading.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqMessageRead implements ItfPacker {
	final public static int CMD_ID = 0x1000212;

	public ImReqMessageRead() {
	}

	/**
	 * Defaults to 0x02 when setFlag is never called.
	 */
	private int flag_=0x02;

	public int getFlag() {
		return flag_;
	}
	public void setFlag(int flag) {
		this.flag_ = flag;
	}

	/**
	 * getReadTimes returns this instance itself, so edits made through it change the request.
	 */
	private ReadTimes readTimes_ = new ReadTimes();

	public ReadTimes getReadTimes() {
		return readTimes_;
	}
	public void setReadTimes(ReadTimes readTimes) {
		this.readTimes_ = readTimes;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
