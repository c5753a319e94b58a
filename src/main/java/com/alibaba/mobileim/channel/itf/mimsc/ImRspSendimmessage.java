/*
 * Has no fields; decoding is done by the native unpackData, and packData always returns null.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImRspSendimmessage implements ItfPacker{

    public static final int CMD_ID = 0x1010021;
	
    public native int unpackData(byte[] body);
	
	public byte[] packData()
	{
	    return null;
	}
}
