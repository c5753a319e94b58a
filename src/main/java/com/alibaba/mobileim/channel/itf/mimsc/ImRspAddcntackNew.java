/*
 * Response holding a return code, an opcode byte, a long group id, a timestamp and a contact id.
 * Decoding is the native unpackData. packData builds nothing and returns null, so this type only
 * decodes. Before any decoding, every field reads as 0 or null.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImRspAddcntackNew implements ItfPacker {
	final public static int CMD_ID = 0x2010005;

	public ImRspAddcntackNew() {
	}

	private int retcode_;

	public int getRetcode() {
		return retcode_;
	}
	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

	private byte opcode_;

	public byte getOpcode() {
		return opcode_;
	}
	public void setOpcode(byte opcode) {
		this.opcode_ = opcode;
	}

	private long groupId_;

	public long getGroupId() {
		return groupId_;
	}
	public void setGroupId(long groupId) {
		this.groupId_ = groupId;
	}

	private int timestamp_;

	public int getTimestamp() {
		return timestamp_;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	private String contactId_;

	public String getContactId() {
		return contactId_;
	}
	public void setContactId(String contactId) {
		this.contactId_ = contactId;
	}

	@Override
	public native int unpackData(byte[] data);

	@Override
	public byte[] packData()
	{
		return null;
	}

}
