/*
 * Request holding a type byte and a client data string, 0 and null until set. Encoding is the
 * native packData, and unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqGetToken implements ItfPacker {
	final public static int CMD_ID = 0x1000006;

	public ImReqGetToken() {
	}

	private byte type_;

	public byte getType() {
		return type_;
	}
	public void setType(byte type) {
		this.type_ = type;
	}


	private String clientusedata_;

	public String getClientusedata() {
		return clientusedata_;
	}
	public void setClientusedata(String clientusedata) {
		this.clientusedata_ = clientusedata;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
