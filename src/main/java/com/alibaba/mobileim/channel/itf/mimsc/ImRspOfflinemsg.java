/*
 * Carries a response with an integer return code and two strings. Decoding is done by the native
 * unpackData. packData always returns null, so the fields are filled only through unpackData or
 * the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImRspOfflinemsg implements ItfPacker {
	public static final int CMD_ID = 0x101001D;
	private int retcode_;
	private String operations_;
	private String rspData_;

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	public String getOperations() {
		return operations_;
	}

	public void setOperations(String operations_) {
		this.operations_ = operations_;
	}

	public String getRspData() {
		return rspData_;
	}

	public void setRspData(String rspData_) {
		this.rspData_ = rspData_;
	}

	public byte[] packData() {
		return null;
	}

	public native int unpackData(byte[] body);
}
