/*
 * Holds a return code, a list of blacklisted ids, a timestamp and a total count, filled by the
 * native unpackData; packData returns null, so the class cannot encode itself.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class CntRspGetblack implements ItfPacker {

	/**
	 * Equals 0x02010008.
	 */
	public static final int CMD_ID = (2<<24 | 1 << 16 | 0<<8 | 8);
	private int mRetcode;
	private ArrayList<String> mBlackList;
	private int mTimestamp;
	/**
	 * Starts at 0 and stays there unless setTotalCount or the native decoder sets it.
	 */
	private int mTotalCount = 0;
	public int getRetcode() {
		return mRetcode;
	}
	public void setRetcode(int mRetcode) {
		this.mRetcode = mRetcode;
	}
	public ArrayList<String> getBlackList() {
		return mBlackList;
	}
	public void setBlackList(ArrayList<String> mBlackList) {
		this.mBlackList = mBlackList;
	}
	public int getTimestamp() {
		return mTimestamp;
	}
	public void setTimestamp(int mTimestamp) {
		this.mTimestamp = mTimestamp;
	}
	public int getTotalCount() {
		return mTotalCount;
	}
	public void setTotalCount(int mTotalCount) {
		this.mTotalCount = mTotalCount;
	}
	
	public byte[] packData() {
		return null;
	}

	public native int unpackData(byte[] pBuff);
}
