/*
 * Carries the reply to a room send-message request: a byte return code, the room id, a send time
 * and a message count. unpackData is declared native, so the byte layout is decoded outside Java.
 * The getters and setters only expose the fields.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class MpcsRspSendMsg  implements ItfPacker{
	private byte retcode_;
	private String roomId_;
	private long sendTime_;
	private long msgTimes_ = 0;
	public static final int CMD_ID = 218169349;
	
	public byte getRetcode() {
		return retcode_;
	}

	public void setRetcode(byte retcode_) {
		this.retcode_ = retcode_;
	}

	public String getRoomId() {
		return roomId_;
	}

	public void setRoomId(String roomId_) {
		this.roomId_ = roomId_;
	}

	public long getSendTime() {
		return sendTime_;
	}

	public void setSendTime(long sendTime_) {
		this.sendTime_ = sendTime_;
	}
	
	public long getMsgTimes() {
		return msgTimes_;
	}

	public void setMsgTimes(long times) {
		this.msgTimes_ = times;
	}

	@Override
	public byte[] packData() {		
		return null;
	}

	@Override
	public native int unpackData(byte[] data);
}
