/*
 * Request with no fields: encoding is the native packData, and unpackData returns 0 without
 * reading its input.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqGetLogonInfo implements ItfPacker {
	final public static int CMD_ID = 0x4000001;

	public ImReqGetLogonInfo() {
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
