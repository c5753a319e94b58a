/*
 * Request holding three strings: an operation, request data and client data, all null until set.
 * The setters store values as given, with no checks. Encoding is the native packData, and
 * unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqTribe implements ItfPacker {
	final public static int CMD_ID = 0x1000101;

	public ImReqTribe() {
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

	private String cliData_;

	public String getCliData() {
		return cliData_;
	}
	public void setCliData(String cliData) {
		this.cliData_ = cliData;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
