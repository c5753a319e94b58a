/*
 * Holds a response with an integer return code and three strings for the operation, the returned
 * data and the client data. Decoding is done by the native unpackData. packData always returns
 * null, so the fields are filled only through unpackData or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * 组的响应包
 *
 */
public class ImRspTribe implements ItfPacker {

    public static final int CMD_ID = 0x1010101;
	private int retcode_;    //返回码
	private String operation_;  //操作码
	private String rspData_;    //返回数据
	private String cliData_;    //客户端数据
	
	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	public String getOperation() {
		return operation_;
	}

	public void setOperation(String operation_) {
		this.operation_ = operation_;
	}

	public String getRspData() {
		return rspData_;
	}

	public void setRspData(String rspData_) {
		this.rspData_ = rspData_;
	}

	public String getCliData() {
		return cliData_;
	}

	public void setCliData(String cliData_) {
		this.cliData_ = cliData_;
	}

	
    public native int unpackData(byte[] body);
	public byte[] packData(){
	    return null;
	}
}
