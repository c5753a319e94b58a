/*
 * Holds one room's state: its name and password, a member list with the long memberTimes_ beside
 * it, a message list with msgTimes_ beside it, and lastMsgTimes_, which is reached only through
 * deprecated accessors. The class does no parsing or checking. The list setters store the caller's
 * ArrayList reference, and the getters return that same object, so changes made through either
 * side show up in both.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import java.util.ArrayList;

public class RoomInfo {
	private String roomName_;
	private String password_;
	private long memberTimes_;
	/**
	 * Null until setMemberList is called, so callers must handle a room whose members were never
	 * filled in.
	 */
	private ArrayList<RoomUserInfo> memberList_;
	private long lastMsgTimes_;
	private long msgTimes_ = 0;
	private ArrayList<MpcsMessage> messages_;		
	public String getRoomName() {
		return roomName_;
	}
	public void setRoomName(String roomName_) {
		this.roomName_ = roomName_;
	}
	public String getPassword() {
		return password_;
	}
	public void setPassword(String password_) {
		this.password_ = password_;
	}
	public long getMemberTimes() {
		return memberTimes_;
	}
	public void setMemberTimes(long memberTimes_) {
		this.memberTimes_ = memberTimes_;
	}
	public ArrayList<RoomUserInfo> getMemberList() {
		return memberList_;
	}
	public void setMemberList(ArrayList<RoomUserInfo> memberList_) {
		this.memberList_ = memberList_;
	}
	@Deprecated
	public long getLastMsgTimes() {
		return lastMsgTimes_;
	}
	@Deprecated
	public void setLastMsgTimes(long lastMsgTimes_) {
		this.lastMsgTimes_ = lastMsgTimes_;
	}
	public ArrayList<MpcsMessage> getMessages() {
		return messages_;
	}
	public void setMessages(ArrayList<MpcsMessage> messages_) {
		this.messages_ = messages_;
	}
	public long getMsgTimes() {
		return msgTimes_;
	}
	public void setMsgTimes(long times) {
		this.msgTimes_ = times;
	}
	
}
