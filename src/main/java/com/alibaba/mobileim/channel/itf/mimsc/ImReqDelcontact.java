/*
 * Request holding a list of contact id strings, stored by reference and null until set. Encoding
 * is the native packData, and unpackData returns 0 without reading.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class ImReqDelcontact implements ItfPacker {
	final public static int CMD_ID = 0x2000004;

	public ImReqDelcontact() {
	}

	private ArrayList<String> contactList_;

	public ArrayList<String> getContactList() {
		return contactList_;
	}
	public void setContactList(ArrayList<String> contactList) {
		this.contactList_ = contactList;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
