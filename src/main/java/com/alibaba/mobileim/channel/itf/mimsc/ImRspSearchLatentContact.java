/*
 * Holds a response with an integer return code and a list of LatentContact entries. Decoding is
 * done by the native unpackData. packData always returns null, so values reach this object only
 * through unpackData or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

/**
 * 模糊查找联系人应答包
 */
public class ImRspSearchLatentContact implements ItfPacker{

    public static final int CMD_ID = 0x1010061;
	private int retcode_;      //返回码
	private ArrayList<LatentContact> contactList_; 

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}

	public ArrayList<LatentContact> getContactList() {
		return contactList_;
	}

	public void setContactList(ArrayList<LatentContact> contactList_) {
		this.contactList_ = contactList_;
	}
	
    public native int unpackData(byte[] body);
	
	public byte[] packData()
	{
	    return null;
	}
}
