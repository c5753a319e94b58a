/*
 * Request holding an opcode byte, a contact id, a long group id, a nickname and a message.
 * Encoding is the native packData, and unpackData returns 0 without reading. packData takes no
 * arguments, so what it encodes must come from state set through the setters beforehand.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImReqAddcntackNew implements ItfPacker {
	final public static int CMD_ID = 0x2000005;

	public ImReqAddcntackNew() {
	}

	private byte opcode_;

	public byte getOpcode() {
		return opcode_;
	}
	public void setOpcode(byte opcode) {
		this.opcode_ = opcode;
	}

	private String contactId_;

	public String getContactId() {
		return contactId_;
	}
	public void setContactId(String contactId) {
		this.contactId_ = contactId;
	}

	/**
	 * The group id is the only 64-bit field here, and it stays 0 if setGroupId is never called.
	 */
	private long groupId_;

	public long getGroupId() {
		return groupId_;
	}
	public void setGroupId(long groupId) {
		this.groupId_ = groupId;
	}

	private String nickName_;

	public String getNickName() {
		return nickName_;
	}
	public void setNickName(String nickName) {
		this.nickName_ = nickName;
	}

	private String message_;

	public String getMessage() {
		return message_;
	}
	public void setMessage(String message) {
		this.message_ = message;
	}

	@Override
	public int unpackData(byte[] data)
	{
		return 0;
	}

	@Override
	public native byte[] packData();

}
