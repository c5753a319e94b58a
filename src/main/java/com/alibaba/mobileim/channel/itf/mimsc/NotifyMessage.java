/*
 * Exposes the type and message text that the native unpackData fills in; the class has no setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

/**
 * Receive-only notice carrying a type and a message text (type 1: order status JSON); unpackData
 * is native, and packData returns null.
 */
public class NotifyMessage implements ItfPacker {
	/**
	 * Before unpackData runs, type_ is 0 and message_ is null.
	 */
	private int type_;
	private String message_;

	public NotifyMessage() {
	}

	public int getType() {
		return type_;
	}

	public String getMessage() {
		return message_;
	}

	@Override
	public byte[] packData() {
		return null;
	}

	/**
	 * Native; calling it before its library is loaded throws UnsatisfiedLinkError.
	 */
	@Override
	public native int unpackData(byte[] data);
}
