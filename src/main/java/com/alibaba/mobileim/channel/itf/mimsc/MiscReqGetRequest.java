/*
 * Holds a generic request: request id, server type and name, call type, interface and method
 * names, a byte payload and a timestamp. The Java side only stores the fields, and encoding and
 * decoding happen in the native packData and unpackData.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class MiscReqGetRequest implements ItfPacker{

	/**
	 * MiscRspGetRequest's id, 0x03010001, differs from this one only in its second byte.
	 */
	public static final int CMD_ID = 0x03000001;
	private long reqId_;
	private int serverType_;
	private int callType_;
	private String serverName_;
	private String interface_;
	private String method_;
	/**
	 * The payload array is stored and returned by reference, so later changes the caller makes to
	 * it show through getData.
	 */
	private byte[] data_;
	private long timestamp_;
	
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
	public int getCallType() {
		return callType_;
	}
	public void setCallType(int callType_) {
		this.callType_ = callType_;
	}
	public String getServerName() {
		return serverName_;
	}
	public void setServerName(String serverName_) {
		this.serverName_ = serverName_;
	}
	public String getInterface()
	{
		return interface_;
	}
	public void setInterface(String interface1_) {
		this.interface_ = interface1_;
	}
	public String getMethod() {
		return method_;
	}
	public void setMethod(String method_) {
		this.method_ = method_;
	}
	public byte[] getData() {
		return data_;
	}
	public void setData(byte[] data_) {
		this.data_ = data_;
	}
	public long getTimestamp() {
		return timestamp_;
	}
	public void setTimestamp(long timestamp_) {
		this.timestamp_ = timestamp_;
	}
	
	@Override
	public native byte[] packData();

	@Override
	public native int unpackData(byte[] data);

}
