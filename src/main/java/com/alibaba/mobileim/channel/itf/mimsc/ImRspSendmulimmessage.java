/*
 * Carries a response with a long message id, a byte return code and an error string. Decoding is
 * done by the native unpackData. packData always returns null, so values come only from unpackData
 * or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImRspSendmulimmessage implements ItfPacker {
	public final static int CMD_ID = 0x1010080;
	private long msgId_;
	private byte retcode_;
	private String errinfo_;

	public long getMsgId() {
		return msgId_;
	}

	public void setMsgId(long msgId_) {
		this.msgId_ = msgId_;
	}

	public byte getRetcode() {
		return retcode_;
	}

	public void setRetcode(byte retcode_) {
		this.retcode_ = retcode_;
	}

	public String getErrinfo() {
		return errinfo_;
	}

	public void setErrinfo(String errinfo_) {
		this.errinfo_ = errinfo_;
	}

	public native int unpackData(byte[] paramArrayOfByte);

	public byte[] packData() {
		return null;
	}
}
