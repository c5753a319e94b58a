/*
 * Holds one tribe's details as plain fields with getters and setters; the packers here each fill a
 * different subset of them.
 */
package com.alibaba.mobileim.channel.itf.tribe;

/**
 * 群
 */
public class Tribe {
	private long tid; // 群id
	private String name; // 群名称
	private String icon; // 群头像
	private String masterId; // 群管理员id
	/**
	 * Info timestamp that TribeInfoPacker reads from lastModified and sends back in its requests.
	 */
	private int infolastModified;
	private int bulletinLastModified;
	private String bulletin; // 群公告
	/**
	 * Only TribeListPacker fills sign, while TribeInfoPacker fills bulletin and member count
	 * instead.
	 */
	private String sign; // 群签名
	private int memberCount; // 群成员个数
	/**
	 * Filled from the recvFlag of each entry in the tribe list reply.
	 */
	private int recvFlag;

	public long getTid() {
		return tid;
	}
	public void setTid(long tid) {
		this.tid = tid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getRecvFlag() {
		return recvFlag;
	}
	public void setRecvFlag(int recvFlag) {
		this.recvFlag = recvFlag;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getMasterId() {
		return masterId;
	}
	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}
	public int getInfolastModified() {
		return infolastModified;
	}
	public void setInfolastModified(int infolastModified) {
		this.infolastModified = infolastModified;
	}
	public int getBulletinLastModified() {
		return bulletinLastModified;
	}
	public void setBulletinLastModified(int bulletinLastModified) {
		this.bulletinLastModified = bulletinLastModified;
	}
	public String getBulletin() {
		return bulletin;
	}
	public void setBulletin(String bulletin) {
		this.bulletin = bulletin;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	

}
