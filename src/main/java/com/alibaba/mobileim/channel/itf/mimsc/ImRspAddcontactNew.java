/*
 * Response holding a return code, a type byte, a ContactInfo, a timestamp, a company name, and
 * question and answer strings. Decoding is the native unpackData, and packData returns null, so
 * this type only decodes.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class ImRspAddcontactNew implements ItfPacker {
	final public static int CMD_ID = 0x2010002;

	public ImRspAddcontactNew() {
	}

	private int retcode_;

	public int getRetcode() {
		return retcode_;
	}
	public void setRetcode(int retcode) {
		this.retcode_ = retcode;
	}

	private byte type_;

	public byte getType() {
		return type_;
	}
	public void setType(byte type) {
		this.type_ = type;
	}
	/**
	 * Starts as a fresh ContactInfo, so getContact returns non-null unless setContact stored null.
	 * The returned object is this instance's own, not a copy.
	 */
	private ContactInfo contact_ = new ContactInfo();

	public ContactInfo getContact() {
		return contact_;
	}
	public void setContact(ContactInfo contact) {
		this.contact_ = contact;
	}

	private int timestamp_;

	public int getTimestamp() {
		return timestamp_;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp_ = timestamp;
	}

	private String companyname_;

	public String getCompanyname() {
		return companyname_;
	}
	public void setCompanyname(String companyname) {
		this.companyname_ = companyname;
	}

	/**
	 * question_ and answer_ start as empty strings rather than null, unlike companyname_.
	 */
	private String question_ = "";

	public String getQuestion() {
		return question_;
	}
	public void setQuestion(String question) {
		this.question_ = question;
	}

	private String answer_ = "";

	public String getAnswer() {
		return answer_;
	}
	public void setAnswer(String answer) {
		this.answer_ = answer;
	}

	@Override
	public native int unpackData(byte[] data);

	@Override
	public byte[] packData()
	{
		return null;
	}

}
