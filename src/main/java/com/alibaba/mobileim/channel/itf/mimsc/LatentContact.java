/*
 * Carries one suggested contact's details (id, nickname, hashed phone, reason, distance, gender,
 * avatar URL and signature) as plain fields with getters and setters, and has no checks or packing
 * of its own. Strings stay null and ints stay 0 until a caller sets them.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

public class LatentContact {
	private String contactId_;
	private String nickName_;
	private String md5Phone_;
	private String reason_;
	/**
	 * distance_ and gender_ are stored exactly as given, with no range check.
	 */
	private int distance_;
	private int gender_;
	private String avatarurl_;
	private String signature_;

	public String getContactId() {
		return contactId_;
	}

	public void setContactId(String contactId_) {
		this.contactId_ = contactId_;
	}

	public String getNickName() {
		return nickName_;
	}

	public void setNickName(String nickName_) {
		this.nickName_ = nickName_;
	}

	public String getMd5Phone() {
		return md5Phone_;
	}

	public void setMd5Phone(String md5Phone_) {
		this.md5Phone_ = md5Phone_;
	}

	public String getReason() {
		return reason_;
	}

	public void setReason(String reason_) {
		this.reason_ = reason_;
	}

	public int getDistance() {
		return distance_;
	}

	public void setDistance(int distance_) {
		this.distance_ = distance_;
	}

	public int getGender() {
		return gender_;
	}

	public void setGender(int gender_) {
		this.gender_ = gender_;
	}

	public String getAvatarurl() {
		return avatarurl_;
	}

	public void setAvatarurl(String avatarurl_) {
		this.avatarurl_ = avatarurl_;
	}

	public String getSignature() {
		return signature_;
	}

	public void setSignature(String signature_) {
		this.signature_ = signature_;
	}
}
