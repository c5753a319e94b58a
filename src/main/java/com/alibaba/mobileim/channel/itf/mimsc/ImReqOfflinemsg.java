/*
 * Request holding two strings, an operation and request data, both null until set. Encoding is the
 * native packData, and unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqOfflinemsg implements ItfPacker {
	final public static int CMD_ID = 0x100001D;

	public ImReqOfflinemsg() {
	}

	private String operation_;

	public String getOperation() {
		return operation_;
	}
	public void setOperation(String operation) {
		this.operation_ = operation;
	}

	private String reqData_;

	public String getReqData() {
		return reqData_;
	}
	public void setReqData(String reqData) {
		this.reqData_ = reqData;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
