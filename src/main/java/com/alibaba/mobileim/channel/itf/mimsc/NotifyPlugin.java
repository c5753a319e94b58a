/*
 * Holds a plugin notification: plugin id, item and user ids, notify, expire and click settings,
 * display strings and several extra fields. Incoming bytes are decoded by the native unpackData.
 * The object can then be passed between Android components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel carry thirteen fields in one fixed order, and the other ten fields are
 * not in the parcel, so they come back at their defaults.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.mobileim.channel.itf.ItfPacker;

public class NotifyPlugin implements Parcelable, ItfPacker{
	private String msgId;
	
	private int pluginid_;
	/**
	 * This constant is a long while pluginid_ is an int, so comparing the two widens the int.
	 */
	public static final long PLUGIN_LOGISTICS_ID=1;//物流的插件id
	/**
	 * Most strings start as "" so their getters return empty text rather than null until set.
	 * msgId, degreeType_, data_ and syncFlag_ start as null.
	 */
	private String itemid_ = "";
	private int groupType_;
	private String degreeText_ = "";
	private String degreeType_;
	private String usertrackArgs = "";
	
	private String uid_ = "";
	private int notifyTime_;
	private int expireTime_;
	private int notifyType_;
	
	private String title_ = "";
	private String imageurl_ = "";
	private String msgbody_ = "";
	private String detailurl_ = "";
	private String clickParam_ = "";
	private int clickType_ = 0;
	private int extraFlag_ = 0;
	private String data_; 
	private int bindPid_ = 0; //bind plugin id
	private String syncFlag_;
	private int appId_;
	private int pluginType;
	
	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getPluginType() {
		return pluginType;
	}

	public void setPluginType(int pluginType) {
		this.pluginType = pluginType;
	}

	public String getSyncFlag() {
		return syncFlag_;
	}

	public void setSyncFlag(String syncFlag) {
		this.syncFlag_ = syncFlag;
	}

	public int getBindPid() {
		return bindPid_;
	}

	public void setBindPid(int bindPid) {
		this.bindPid_ = bindPid;
	}

	public int getAppId() {
		return appId_;
	}

	public void setAppId(int appId) {
		this.appId_ = appId;
	}

	public String getData() {
		return data_;
	}

	public void setData(String data) {
		this.data_ = data;
	}

	public int getPluginid() {
		return pluginid_;
	}

	public void setPluginid(int pluginid_) {
		this.pluginid_ = pluginid_;
	}

	public String getItemid() {
		return itemid_;
	}

	public void setItemid(String itemid_) {
		this.itemid_ = itemid_;
	}

	public String getUid() {
		return uid_;
	}

	public void setUid(String uid_) {
		this.uid_ = uid_;
	}

	public int getNotifyTime() {
		return notifyTime_;
	}

	public void setNotifyTime(int notifyTime_) {
		this.notifyTime_ = notifyTime_;
	}

	public int getExpireTime() {
		return expireTime_;
	}

	public void setExpireTime(int expireTime_) {
		this.expireTime_ = expireTime_;
	}

	public int getNotifyType() {
		return notifyType_;
	}

	public void setNotifyType(int notifyType_) {
		this.notifyType_ = notifyType_;
	}

	public String getTitle() {
		return title_;
	}

	public void setTitle(String title_) {
		this.title_ = title_;
	}

	public String getImageurl() {
		return imageurl_;
	}

	public void setImageurl(String imageurl_) {
		this.imageurl_ = imageurl_;
	}

	public String getMsgbody() {
		return msgbody_;
	}

	public void setMsgbody(String msgbody_) {
		this.msgbody_ = msgbody_;
	}

	public String getDetailurl() {
		return detailurl_;
	}

	public void setDetailurl(String detailurl_) {
		this.detailurl_ = detailurl_;
	}

	public String getClickParam() {
		return clickParam_;
	}

	public void setClickParam(String clickParam_) {
		this.clickParam_ = clickParam_;
	}

	public int getClickType() {
		return clickType_;
	}

	public void setClickType(int clickType_) {
		this.clickType_ = clickType_;
	}

	@Override
	public byte[] packData() {
		return null;
	}

	@Override
	public native int unpackData(byte[] data);

	/**
	 * 0 tells Android that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public int getExtraFlag() {
		return extraFlag_;
	}

	public void setExtraFlag(int extraFlag_) {
		this.extraFlag_ = extraFlag_;
	}

	public int getGroupType() {
		return groupType_;
	}

	public void setGroupType(int groupType_) {
		this.groupType_ = groupType_;
	}

	public String getDegreeText() {
		return degreeText_;
	}

	public void setDegreeText(String degreeText_) {
		this.degreeText_ = degreeText_;
	}

	public String getDegreeType() {
		return degreeType_;
	}

	public void setDegreeType(String degreeType_) {
		this.degreeType_ = degreeType_;
	}
	
	public String getUsertrackArgs() {
		return usertrackArgs;
	}

	public void setUsertrackArgs(String usertrackArgs) {
		this.usertrackArgs = usertrackArgs;
	}

	/**
	 * The write order must match the read order in createFromParcel exactly, because Parcel values
	 * are read by position. A new field has to be added at the same place in both. msgId,
	 * groupType_, degreeText_, degreeType_, usertrackArgs, data_, bindPid_, syncFlag_, appId_ and
	 * pluginType are not written.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(this.pluginid_);
		parcel.writeString(this.itemid_);
		parcel.writeString(this.uid_);
		parcel.writeInt(this.notifyTime_);
		parcel.writeInt(this.expireTime_);
		parcel.writeInt(this.notifyType_);
		
		parcel.writeString(this.title_);
		parcel.writeString(this.imageurl_);
		parcel.writeString(this.msgbody_);
		parcel.writeString(this.detailurl_);
		parcel.writeString(this.clickParam_);
		parcel.writeInt(this.clickType_);
		parcel.writeInt(this.extraFlag_);
	}
	
	/**
	 * Parcelable requires this creator so Android can rebuild NotifyPlugin instances from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<NotifyPlugin> CREATOR = new Creator<NotifyPlugin>(){

		// Reads values in the order writeToParcel wrote them. A null string written there reads
		// back as null and replaces the "" default.
		@Override
		public NotifyPlugin createFromParcel(Parcel parcel) {
			NotifyPlugin notifyPlugin = new NotifyPlugin();
			notifyPlugin.setPluginid(parcel.readInt());
			notifyPlugin.setItemid(parcel.readString());
			notifyPlugin.setUid(parcel.readString());
			notifyPlugin.setNotifyTime(parcel.readInt());
			notifyPlugin.setExpireTime(parcel.readInt());
			notifyPlugin.setNotifyType(parcel.readInt());
			notifyPlugin.setTitle(parcel.readString());
			notifyPlugin.setImageurl(parcel.readString());
			notifyPlugin.setMsgbody(parcel.readString());
			notifyPlugin.setDetailurl(parcel.readString());
			notifyPlugin.setClickParam(parcel.readString());
			notifyPlugin.setClickType(parcel.readInt());
			notifyPlugin.setExtraFlag(parcel.readInt());
			return notifyPlugin;
		}

		// Returns an array of i null slots for Android to fill.
		@Override
		public NotifyPlugin[] newArray(int i) {
			return new NotifyPlugin[i];
		}
	};
}
