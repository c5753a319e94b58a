/*
 * Wraps one ReadTimes value filled by native code; packData returns null, and mReadTimes starts as
 * a new ReadTimes, so getReadTimes is non-null unless setReadTimes was given null.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * 消息已读数量通知
 */
public class ImNtfMessageRead implements ItfPacker
{
    /**
     * Equals 0x01020212.
     */
    public static final int CMD_ID = (1<<24 | 2 << 16 | 2<<8 | 0x12);
    /**
     * 消息的已读数信息
     */
    private ReadTimes mReadTimes = new ReadTimes();
    
    public ReadTimes getReadTimes() {
        return this.mReadTimes;
    }

    public void setReadTimes(ReadTimes pReadTimes) {
        this.mReadTimes = pReadTimes;
    }

	@Override
	public byte[] packData() {
		return null;
	}

	@Override
	public native int unpackData(byte[] pByteString);
}
