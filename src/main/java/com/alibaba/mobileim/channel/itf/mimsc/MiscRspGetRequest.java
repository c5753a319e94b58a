/*
 * Holds a reply made of a request id, server type, return code and raw result bytes. It carries
 * the same reqId_ field as MiscReqGetRequest, and its native packData and unpackData handle the
 * byte form.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class MiscRspGetRequest implements ItfPacker {

	public static final int CMD_ID = 0x03010001;
	private long reqId_;
	private int serverType_;
	private int retcode_;
	private byte[] result_;
	
	public long getReqId() {
		return reqId_;
	}

	public void setReqId(long reqId_) {
		this.reqId_ = reqId_;
	}

	public int getServerType() {
		return serverType_;
	}

	public void setServerType(int serverType_) {
		this.serverType_ = serverType_;
	}

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getResult() {
		return result_;
	}

	public void setResult(byte[] result_) {
		this.result_ = result_;
	}

	@Override
	public native byte[] packData();

	@Override
	public native int unpackData(byte[] data);
}
