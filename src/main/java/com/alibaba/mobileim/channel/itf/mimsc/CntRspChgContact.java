/*
 * Holds a return code, a list of ChgContactInfo entries and a timestamp; packing and unpacking are
 * both native methods, and the Java accessors only expose the fields those methods read or fill.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class CntRspChgContact implements ItfPacker
{
	/**
	 * Equals 0x02010003.
	 */
	public static final int CMD_ID = (2<<24 | 1 << 16 | 0<<8 | 0x03);
	private int mRetcode ;
	private ArrayList<ChgContactInfo> mContactList; 
	private int mTimestamp ;
	public int getRetcode() {
		return mRetcode;
	}
	public void setRetcode(int mRetcode) {
		this.mRetcode = mRetcode;
	}
	public ArrayList<ChgContactInfo> getContactList() {
		return mContactList;
	}
	public void setContactList(ArrayList<ChgContactInfo> mContactList) {
		this.mContactList = mContactList;
	}
	public int getTimestamp() {
		return mTimestamp;
	}
	public void setTimestamp(int mTimestamp) {
		this.mTimestamp = mTimestamp;
	}
	
	public native byte[] packData();
	
	public native int unpackData(byte[] pBuff) ;
}
