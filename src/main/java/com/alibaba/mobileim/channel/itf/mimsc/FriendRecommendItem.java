/*
 * Holds one recommended contact (id, nickname, phone MD5, an int relation type, reason, index and
 * avatar) and implements Parcelable so it can be flattened into and rebuilt from an Android
 * Parcel. writeToParcel and CREATOR must handle the fields in the same order and with the same
 * types, or values shift into the wrong fields.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendRecommendItem implements Parcelable {

	/**
	 * 被推荐人id
	 */
	private String contactId_ = "";
	/**
	 * 被推荐人昵称
	 */
	private String nickName_ = "";
	/**
	 * 手机号码MD5
	 */
	private String phoneMd5_ = "";
	
	/**
	 * 和自己的关系
	 */
	private int relationType_  = 0;
	/**
	 * 推荐的理由
	 */
	private String reason_ = "";
	/**
	 * 推荐的联系人索引
	 */
	private String recommendIndex_ = "";
	/**
	 * 联系人头像
	 */
	private String avatar_ = "";

	public String getContactId() {
		return contactId_;
	}

	public void setContactId(String contactId) {
		contactId_ = contactId;
	}

	public String getNickName() {
		return nickName_;
	}

	public void setNickName(String nickName) {
		nickName_ = nickName;
	}

	public String getPhoneMd5() {
		return phoneMd5_;
	}

	public void setPhoneMd5(String phoneMd5) {
		phoneMd5_ = phoneMd5;
	}

	public int getRelationType() {
		return relationType_;
	}

	public void setRelationType(int relationType) {
		relationType_ = relationType;
	}
	/**
	 * 推荐的理由
	 */
	public String getReason() {
		return reason_;
	}
	/**
	 * 推荐的理由
	 */
	public void setReason(String reason) {
		reason_ = reason;
	}

	/**
	 * 推荐的联系人索引
	 */
	public String getRecommendIndex() {
		return recommendIndex_;
	}
	/**
	 * 推荐的联系人索引
	 */
	public void setRecommendIndex(String recommendIndex) {
		recommendIndex_ = recommendIndex;
	}

	public String getAvatar() {
		return avatar_;
	}

	public void setAvatar(String avatar) {
		avatar_ = avatar;
	}

	@Override
	public int describeContents() {
		// 0 means no special contents such as file descriptors are flattened.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the Parcel layout: six strings with relationType_ written as an int in
		// fourth place, read back in exactly this sequence by createFromParcel.
		dest.writeString(contactId_);
		dest.writeString(nickName_);
		dest.writeString(phoneMd5_);
		dest.writeInt(relationType_);
		dest.writeString(reason_);
		dest.writeString(recommendIndex_);
		dest.writeString(avatar_);
		
	}

	/**
	 * Android finds this public static field by the name CREATOR to rebuild items and arrays of
	 * items from a Parcel.
	 */
	public static final Creator<FriendRecommendItem> CREATOR = new Creator<FriendRecommendItem>() {

		@Override
		public FriendRecommendItem createFromParcel(Parcel source) {
			FriendRecommendItem item = new FriendRecommendItem();
			// A null written by writeString reads back as null, so a field set to null stays null
			// after the round trip instead of returning to the empty-string default.
			item.contactId_ = source.readString();
			item.nickName_ = source.readString();
			item.phoneMd5_ = source.readString();
			item.relationType_ = source.readInt();
			item.reason_ = source.readString();
			item.recommendIndex_ = source.readString();
			item.avatar_ = source.readString();
			return item;
		}

		@Override
		public FriendRecommendItem[] newArray(int size) {
			return new FriendRecommendItem[size];
		}

	};

}
