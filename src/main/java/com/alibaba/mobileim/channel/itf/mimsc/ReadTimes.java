/*
 * Carries one contact's read state (contact id, timestamp, unread count, last message time, last
 * message bytes, message id) and converts it to and from a PackData stream. packData writes a
 * field count and then each field as a tag byte followed by its value. unpackData reads the fields
 * back in that same order, checks each tag, and treats the sixth field as optional. size gives the
 * byte count that packing needs.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.PackData;
import com.alibaba.mobileim.channel.itf.PackException;

/**
 * 已读会话信息
 */
public class ReadTimes {

	/**
	 * 联系人id, uid
	 */
	private String contact_;
	/**
	 * 时间戳
	 */
	private int timestamp_;

	/**
	 * 未读消息数
	 */
	private int msgCount_;
	
	/**
	 * 最近一条消息的时间，服务器同步消息时用
	 */
	private long lastmsgTime_;
	
	/**
	 * 最新一条消息，cbordata
	 */
	private byte[] lastMessage_;
	
	/**
	 * Stays 0 when decoded data carries only the five older fields.
	 */
	private long msgId_ = 0;
	
	public ReadTimes() {
	}
	
	/**
	 * 获取联系人
	 */
	public String getContact() {
		return contact_;
	}
	
	/**
	 * 设置联系人
	 */
	public void setContact(String contact_) {
		this.contact_ = contact_;
	}
	
	/**
	 * 获取时间戳
	 */
	public int getTimestamp() {
		return timestamp_;
	}

	  /**
	   * 设置时间戳
	   */
	public void setTimestamp(int timestamp_) {
		this.timestamp_ = timestamp_;
	}
	
	/**
	 * 获取未读消息数
	 */
	public int getMsgCount() {
		return msgCount_;
	}

	/**
	 * 设置未读消息数
	 */
	public void setMsgCount(int msgCount_) {
		this.msgCount_ = msgCount_;
	}

	/**
	 * 取与联系人最近一条消息的时间，辅助同步消息中使用
	 */
	public long getLastmsgTime() {
		return lastmsgTime_;
	}

	/**
	 * 设置与联系人最近一条消息的时间
	 */
	public void setLastmsgTime(long lastmsgTime_) {
		this.lastmsgTime_ = lastmsgTime_;
	}
	
	/**
	 * 取与联系人最近一条消息
	 */
	public byte[] getLastMessage() {
		return lastMessage_;
	}

	/**
	 * 设置与联系人最近一条消息
	 */
	public void setLastMessage(byte[] lastMessage_) {
		this.lastMessage_ = lastMessage_;
	}
	
	public long getMsgId() {
		return msgId_;
	}

	public void setMsgId(long msgId_) {
		this.msgId_ = msgId_;
	}

	/**
	 * Adds the string length and the byte-array length to a fixed 39; for example, a contact with
	 * stringLen 10 and a 20-byte message gives 69. lastMessage_ must be set, because its length is
	 * read here.
	 */
	int size()
	{
		return 39 + PackData.stringLen(contact_) +
			lastMessage_.length;
	}

	void packData(PackData packdata)
	{
		// Field count 6, which must stay in step with the number of tagged fields written below.
		packdata.packByte((byte)6); 
		packdata.packByte((byte)64); packdata.packString(contact_); 
		packdata.packByte((byte)6); packdata.packInt(timestamp_); 
		packdata.packByte((byte)6); packdata.packInt(msgCount_); 
		packdata.packByte((byte)7); packdata.packLong(lastmsgTime_); 
		packdata.packByte((byte)64); packdata.packBytes(lastMessage_); 
		packdata.packByte((byte)8); packdata.packLong(msgId_); 
	}

	void unpackData(PackData packdata) throws PackException
	{
		// A count below 5 cannot hold the required fields, so decoding fails with code 3. Each tag
		// that differs from what packData writes fails with code 5.
		byte length = packdata.unpackByte();
		if(length < 5)
			throw new PackException(3, "PACK_LENGTH_ERROR");

		if(packdata.unpackFieldType().baseType_ != 64)
			throw new PackException(5, "PACK_TYPEMATCH_ERROR");
		contact_ = packdata.unpackString();
		if(packdata.unpackFieldType().baseType_ != 6)
			throw new PackException(5, "PACK_TYPEMATCH_ERROR");
		timestamp_ = packdata.unpackInt();
		if(packdata.unpackFieldType().baseType_ != 6)
			throw new PackException(5, "PACK_TYPEMATCH_ERROR");
		msgCount_ = packdata.unpackInt();
		if(packdata.unpackFieldType().baseType_ != 7)
			throw new PackException(5, "PACK_TYPEMATCH_ERROR");
		lastmsgTime_ = packdata.unpackLong();
		if(packdata.unpackFieldType().baseType_ != 64)
			throw new PackException(5, "PACK_TYPEMATCH_ERROR");
		lastMessage_ = packdata.unpackBytes();

		// msgId 为可选字段，旧版本数据中可能缺失
		try {
			// A five-field record returns here with msgId_ unchanged. Any PackException while
			// reading msgId_ also ends decoding, leaving the first five fields set.
			if(length < 6)
				return;
			if(packdata.unpackFieldType().baseType_ != 8)
				throw new PackException(5, "PACK_TYPEMATCH_ERROR");
			msgId_ = packdata.unpackLong();
		} catch (PackException pe) { return; }
		
		// Calls peekField once for each field past the sixth; for example, a count of 8 calls it
		// twice.
		for(int i = 6; i < length; ++i){
			packdata.peekField();
		}
	}
}
