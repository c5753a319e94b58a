/*
 * Holds a single int status, and native packData and unpackData convert it to and from bytes.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class MsgStatus implements ItfPacker{
	private int status_;

	public int getStatus() {
		return status_;
	}

	public void setStatus(int status_) {
		this.status_ = status_;
	}

	@Override
	public native byte[] packData();

	@Override
	public native int unpackData(byte[] data);

}
