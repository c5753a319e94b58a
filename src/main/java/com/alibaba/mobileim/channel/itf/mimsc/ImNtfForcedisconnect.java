/*
 * Holds a reason byte, a remark, an IP string and a UUID string filled by the native unpackData;
 * packData returns null.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImNtfForcedisconnect implements ItfPacker {

	/**
	 * Equals 0x01020005.
	 */
	public static final int CMD_ID = (1<<24 | 2 << 16 | 0<<8 | 0x05);

	/**
	 * 强制关闭链路的原因
	 */
	private byte type_;
	private String remark_;
	private String ip_;
	private String uuid_;
	public byte getType() {
		return type_;
	}
	public void setType(byte type) {
		type_ = type;
	}
	public String getRemark() {
		return remark_;
	}
	public void setRemark(String remark) {
		remark_ = remark;
	}
	public String getIp() {
		return ip_;
	}
	public void setIp(String ip) {
		ip_ = ip;
	}
	public String getUuid() {
		return uuid_;
	}
	public void setUuid(String uuid) {
		uuid_ = uuid;
	}
	@Override
	public byte[] packData() {
		return null;
	}
	@Override
	public native int unpackData(byte[] pBuff);

}
