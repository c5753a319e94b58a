/*
 * Wraps a list of MsgItem entries, and its native packData and unpackData convert that list to and
 * from bytes. The setter keeps the caller's list itself, not a copy.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class MessageBody implements ItfPacker
{
	private ArrayList<MsgItem> messageList_;

	public ArrayList<MsgItem> getMessageList()
	{
		return messageList_;
	}

	public void setMessageList(ArrayList<MsgItem> messagelist)
	{
		this.messageList_ = messagelist;
	}
	
	@Override
	public native byte[] packData();

	@Override
	public native int unpackData(byte[] data);
}
