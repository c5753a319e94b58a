/*
 * Profile card message that holds a user ID, show name, avatar URL, signature, shop ID and profile
 * type, read and written through the profile card interfaces. It offers only a no-argument
 * construction, so these fields start null or 0 until the setters fill them. When the message is
 * saved, getContentValues hands this object to ProfileCardMessagePacker and stores the packed
 * result under "content", replacing the base value.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;

import com.alibaba.mobileim.channel.message.profilecard.IProfileCardMsg;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;

public class ProfileCardMessage extends Message implements IProfileCardMsg, IProfileCardPackerMessage {

	/**
	 * Profile type constants. mProfileType starts at 0, which equals PROFILE_USER, until
	 * setProfileType stores another value.
	 */
	public static class PROFILE_CARD_TYPE{
		public static final int PROFILE_USER = 0;
		public static final int PROFILE_SHOP = 1;
	}
	
	private static final long serialVersionUID = -5957992891051877995L;
	private String mUserId;
	private String mShowName;
	private String mAvatarUrl;
	private String mSignature;
	private String mShopId;
	private int mProfileType;

	@Override
	public void setProfileCardAvatarUrl(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	@Override
	public void setProfileCardShowName(String showName) {
		mShowName = showName;
	}

	@Override
	public void setProfileCardSignature(String signature) {
		mSignature = signature;
	}

	@Override
	public void setProfileCardUserId(String userId) {
		 mUserId = userId;
	}

	@Override
	public void setProfileType(int type) {
		mProfileType = type;
	}

	@Override
	public void setShopId(String shopId) {
		mShopId = shopId;
	}

	@Override
	public String getProfileCardAvatarUrl() {
		return mAvatarUrl;
	}

	@Override
	public String getProfileCardShowName() {
		return mShowName;
	}

	@Override
	public String getProfileCardSignature() {
		return mSignature;
	}

	@Override
	public String getProfileCardUserId() {
		return mUserId;
	}

	@Override
	public int getProfileType() {
		return mProfileType;
	}

	@Override
	public String getShopId() {
		return mShopId;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("content", new ProfileCardMessagePacker(this).packData());
		return values;
	}
}
