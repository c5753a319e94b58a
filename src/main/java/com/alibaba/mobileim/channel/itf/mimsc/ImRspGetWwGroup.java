/*
 * Holds a response with an integer return code, a list of UserGroup entries and an integer
 * timestamp. Decoding is done by the native unpackData. packData always returns null, so values
 * arrive only through unpackData or the setters.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class ImRspGetWwGroup implements ItfPacker{

    public static final int CMD_ID = 0x2010006;
	private int retcode_;      		//返回码
	private ArrayList<UserGroup> groupList_; //分组列表
	private int timestamp_;         //时间戳
	

	public int getRetcode() {
		return retcode_;
	}

	public void setRetcode(int retcode_) {
		this.retcode_ = retcode_;
	}
	/**
	 * Returns the stored list reference, so edits by the caller alter this object.
	 */
	public ArrayList<UserGroup> getGroupList() {
		return groupList_;
	}

	public void setGroupList(ArrayList<UserGroup> groupList_) {
		this.groupList_ = groupList_;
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
