/*
 * Holds a response with an integer return code, a list of ContactInfo entries and an integer
 * timestamp. Decoding is done by the native unpackData. packData always returns null, so this
 * object only carries values set by unpackData or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * 获取联系人列表应答实体
 */
public class ImRspGetUnionContact implements ItfPacker{

    public static final int CMD_ID = 0x2010001;
	private int retcode_;      		//返回码
	private ArrayList<ContactInfo> contactList_; //联系人列表
	private int timestamp_;         //时间戳
	

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}
	/**
	 * Returns the stored list itself, not a copy, so caller changes show up here.
	 */
	public ArrayList<ContactInfo> getContactList() {
		return contactList_;
	}

	public void setContactList(ArrayList<ContactInfo> contactList_) {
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
