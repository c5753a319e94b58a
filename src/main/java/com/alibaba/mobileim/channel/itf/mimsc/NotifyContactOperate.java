/*
 * Holds a contact-operation notice: an operation type byte, the peer's id and name, and a message.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class NotifyContactOperate implements ItfPacker {
	private byte optype_;
	private String peerId_;
	private String peerName_;
	private String message_;

	public byte getOptype() {
		return optype_;
	}

	public void setOptype(byte optype_) {
		this.optype_ = optype_;
	}

	public String getPeerId() {
		return peerId_;
	}

	public void setPeerId(String peerId_) {
		this.peerId_ = peerId_;
	}

	public String getPeerName() {
		return peerName_;
	}

	public void setPeerName(String peerName_) {
		this.peerName_ = peerName_;
	}

	public String getMessage() {
		return message_;
	}

	public void setMessage(String message_) {
		this.message_ = message_;
	}

	@Override
	public byte[] packData() {
		return null;
	}

	/**
	 * Decoding runs in native code. The Java side adds no checks, so the getters return whatever
	 * was stored, and strings stay null until set.
	 */
	@Override
	public native int unpackData(byte[] data);
}
