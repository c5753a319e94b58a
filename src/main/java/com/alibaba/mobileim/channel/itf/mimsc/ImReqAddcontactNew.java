/*
 * Request holding a ContactInfo, a type byte, a message string and an int support flag. Encoding
 * is the native packData, and unpackData returns 0 without reading its input.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqAddcontactNew implements ItfPacker {
	final public static int CMD_ID = 0x2000002;

	public ImReqAddcontactNew() {
	}

	/**
	 * Starts as a fresh ContactInfo, so getContact returns non-null unless setContact was given
	 * null.
	 */
	private ContactInfo contact_ = new ContactInfo();

	public ContactInfo getContact() {
		return contact_;
	}
	public void setContact(ContactInfo contact) {
		this.contact_ = contact;
	}

	private byte type_;

	public byte getType() {
		return type_;
	}
	public void setType(byte type) {
		this.type_ = type;
	}

	private String message_;

	public String getMessage() {
		return message_;
	}
	public void setMessage(String message) {
		this.message_ = message;
	}

	/**
	 * Defaults to 0x09 when setSupportFlag is never called.
	 */
	private int supportFlag_=0x09;
	public int getSupportFlag() {
		return supportFlag_;
	}
	public void setSupportFlag(int flag) {
		this.supportFlag_ = flag;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
