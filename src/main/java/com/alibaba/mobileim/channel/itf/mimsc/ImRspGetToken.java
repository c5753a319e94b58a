/*
 * Carries a response with an integer return code, a byte type, a token string and a second string.
 * Decoding is done by the native unpackData. packData always returns null, so values come only
 * from unpackData or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImRspGetToken implements ItfPacker {
	public static final int CMD_ID = 0x1010006;
	private int retcode_;
	private byte type_;
	private String token_;
	private String clientusedata_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	public byte getType() {
		return type_;
	}

	public void setType(byte type_) {
		this.type_ = type_;
	}

	public String getToken() {
		return token_;
	}

	public void setToken(String token_) {
		this.token_ = token_;
	}

	public String getClientusedata() {
		return clientusedata_;
	}

	public void setClientusedata(String clientusedata_) {
		this.clientusedata_ = clientusedata_;
	}

	public native int unpackData(byte[] paramArrayOfByte);

	public byte[] packData() {
		return null;
	}
}
