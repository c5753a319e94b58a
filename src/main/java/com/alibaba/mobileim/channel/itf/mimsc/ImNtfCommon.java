/*
 * Carries an operation name, a data string and the original packet as text, all three strings, and
 * leaves both encoding and decoding to native code; the Java side adds only accessors.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImNtfCommon implements ItfPacker 
{
	/**
	 * Equals 0x01020041.
	 */
	public static final int CMD_ID = (1<<24 | 2 << 16 | 0<<8 | 0x41);
	/**
     * 操作
     */
    private String mOperation;
	/**
     * 消息内容
     */
    private String mData;
    /**
     * 原始包内容
     */
    private String mOrigPacket;
	public String getOperation() {
		return mOperation;
	}
	public void setOperation(String mOperation) {
		this.mOperation = mOperation;
	}
	public String getData() {
		return mData;
	}
	public void setData(String mData) {
		this.mData = mData;
	}
	public String getOrigPacket() {
		return mOrigPacket;
	}
	public void setOrigPacket(String mOrigPacket) {
		this.mOrigPacket = mOrigPacket;
	}
	
	
    public native byte[] packData();
    
    public native int unpackData(byte[] pBuff);
    
    
}
