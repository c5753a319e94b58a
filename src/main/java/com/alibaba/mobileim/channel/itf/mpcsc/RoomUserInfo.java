/*
 * Holds a room member's user id and nick name and lets Android pass it between components as a
 * Parcelable. writeToParcel and CREATOR must keep the same order, user id first and then nick
 * name, or the two values arrive swapped.
 */
package com.alibaba.mobileim.channel.itf.mpcsc;

import android.os.Parcel;
import android.os.Parcelable;

public class RoomUserInfo implements Parcelable{
	/**
	 * A freshly constructed object starts with empty strings rather than null.
	 */
	private String userId_ = "";
	private String nickName_ = "";
	
	public String getUserId() {
		return userId_;
	}

	public void setUserId(String userId_) {
		this.userId_ = userId_;
	}

	public String getNickName() {
		return nickName_;
	}

	public void setNickName(String nickName_) {
		this.nickName_ = nickName_;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(userId_);
		parcel.writeString(nickName_);		
	}
	
	public static final Parcelable.Creator<RoomUserInfo>CREATOR = new Parcelable.Creator<RoomUserInfo>() {

		@Override
		public RoomUserInfo createFromParcel(Parcel source) {
			RoomUserInfo userInfo = new RoomUserInfo();
			// Fields are assigned directly, bypassing the setters. A null written into the parcel
			// comes back as null and replaces the empty-string default.
			userInfo.userId_ = source.readString();
			userInfo.nickName_ = source.readString();
			return userInfo;
		}

		@Override
		public RoomUserInfo[] newArray(int size) {
			return new RoomUserInfo[size];
		}		
	};	
}
