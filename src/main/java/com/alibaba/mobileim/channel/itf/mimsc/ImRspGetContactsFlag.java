package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * Receive-only; unpackData is native and packData always returns null.
 */
public class ImRspGetContactsFlag implements ItfPacker{

    public static final int CMD_ID = 0x1010053;
	private int retcode_;      		//返回码
	private ArrayList<String> contactList_; //返回去校验的联系人列表
	

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}
	public ArrayList<String> getContactList() {
		return contactList_;
	}

	public void setContactList(ArrayList<String> contactList_) {
		this.contactList_ = contactList_;
	}

	
    public native int unpackData(byte[] body);
	
	public byte[] packData()
	{
	    return null;
	}
}
