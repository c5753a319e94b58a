/*
 * Mutable holder for a contact's user id, app key and prefix, filled through setters after the
 * no-argument constructor.
 */
package com.alibaba.mobileim.contact;

public class YWAppContactImpl implements IYWContact {
	private String mUserId;
	private String mAppKey;
	private String mPrefix;

	@Override
	public String getAppKey() {
		return mAppKey;
	}

	public YWAppContactImpl() {
	}

	public String getPrefix() {
		return mPrefix;
	}

	public void setPrefix(String prefix) {
		this.mPrefix = prefix;
	}

	@Override
	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}
	
	public void setAppKey(String appKey) {
		this.mAppKey = appKey;
	}

	@Override
	public String getAvatarPath() {
		// No avatar or display name is stored, so both of these getters always return null.
		return null;
	}

	@Override
	public String getShowName() {
		return null;
	}

}
