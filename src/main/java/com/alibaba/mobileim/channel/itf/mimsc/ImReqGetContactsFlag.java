/*
 * Request holding a list of contact id strings and an int type, null and 0 by default. The list is
 * kept by reference. Encoding is the native packData, and unpackData returns 0 without reading.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class ImReqGetContactsFlag implements ItfPacker {
	final public static int CMD_ID = 0x1000053;

	public ImReqGetContactsFlag() {
	}

	private ArrayList<String> contactList_;

	public ArrayList<String> getContactList() {
		return contactList_;
	}
	public void setContactList(ArrayList<String> contactList) {
		this.contactList_ = contactList;
	}

	private int type_;

	public int getType() {
		return type_;
	}
	public void setType(int type) {
		this.type_ = type;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
