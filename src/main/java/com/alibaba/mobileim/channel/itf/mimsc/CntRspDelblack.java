/*
 * Carries a return code, one blacklisted id and a timestamp; decoding is native and packData
 * returns null, so this class cannot encode itself.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class CntRspDelblack implements ItfPacker 
{
	/**
	 * Equals 0x0201000A.
	 */
	public static final int CMD_ID = (2<<24 | 1 << 16 | 0<<8 | 0x0a);
	private int mRetcode ;
	private String mBlackId;
	private int mTimestamp;
	
	public int getRetcode() {
		return mRetcode;
	}
	public void setRetcode(int mRetcode) {
		this.mRetcode = mRetcode;
	}
	public String getBlackId() {
		return mBlackId;
	}
	public void setBlackId(String mBlackId) {
		this.mBlackId = mBlackId;
	}
	public int getTimestamp() {
		return mTimestamp;
	}
	public void setTimestamp(int mTimestamp) {
		this.mTimestamp = mTimestamp;
	} 

	public byte[] packData()
	{
		return null;
	}

	public native int unpackData(byte[] pBuff);
}
