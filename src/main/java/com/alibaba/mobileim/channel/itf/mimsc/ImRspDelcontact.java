/*
 * Holds a response with an integer return code, a list of string entries and an integer timestamp.
 * Decoding is done by the native unpackData. packData always returns null, so values reach this
 * object only through unpackData or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class ImRspDelcontact implements ItfPacker{

    public static final int CMD_ID = 0x2010004;
	private int retcode_;      		//返回码
	private ArrayList<String> contactList_; //联系人列表
	private int timestamp_;         //时间戳
	

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}
	public ArrayList<String> getContactList() {
		// Returns the stored list itself, so changes the caller makes to it change this object's
		// state.
		return contactList_;
	}

	public void setContactList(ArrayList<String> contactList_) {
		this.contactList_ = contactList_;
	}

	public int getTimestamp() {
		return timestamp_;
	}

	public void setTimestamp(int timestamp_) {
		this.timestamp_ = timestamp_;
	}
	
	
    public native int unpackData(byte[] body);
	
	public byte[] packData()
	{
	    return null;
	}
}
