/*
 * Stores the six profile card fields on a MessageItem and carries them through a Parcel:
 * writeToParcel writes them after the base fields, and setParcel reads them back in the same
 * order. Its getters and setters are the ones the packers call, so parsed JSON ends up in these
 * fields.
 */
package com.alibaba.mobileim.channel.message.profilecard;

import android.os.Parcel;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * Profile card message carried as a MessageItem; its fields are filled by the profile card
 * packers.
 */
public class ProfileMessageItem extends MessageItem implements IProfileCardMsg, IProfileCardPackerMessage {

    /**
     * All null, with mProfileType 0, until a packer sets them or they are read from a parcel.
     */
    private String mUserId;
    private String mShowName;
    private String mAvatarUrl;
    private String mSignature;
    private String mShopId;
    private int mProfileType;

    /**
     * A public no-argument constructor must stay, since MessageItem.CREATOR creates this class by
     * name.
     */
    public ProfileMessageItem() {
    }

    /**
     * Passes the message id to MessageItem; the card fields stay empty.
     */
    public ProfileMessageItem(long msgId) {
        super(msgId);
    }

    @Override
    public String getProfileCardUserId() {
        return mUserId;
    }

    @Override
    public void setProfileCardUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public String getProfileCardShowName() {
        return mShowName;
    }

    @Override
    public void setProfileCardShowName(String showName) {
        mShowName = showName;
    }

    @Override
    public String getProfileCardAvatarUrl() {
        return mAvatarUrl;
    }

    @Override
    public void setProfileCardAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    @Override
    public String getProfileCardSignature() {
        return mSignature;
    }

    @Override
    public void setProfileCardSignature(String signature) {
        mSignature = signature;
    }

    @Override
    public String getShopId() {
        return mShopId;
    }

    @Override
    public void setShopId(String shopId) {
        mShopId = shopId;
    }

    @Override
    public int getProfileType() {
        return mProfileType;
    }

    @Override
    public void setProfileType(int type) {
        mProfileType = type;
    }

    /**
     * Card fields are appended after the base fields; setParcel reads them back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first, because super.setParcel reads them first.
        super.writeToParcel(dest, flags);
        // Parcel.writeString accepts null, so unset fields are written and read back as null.
        dest.writeString(mUserId);
        dest.writeString(mShowName);
        dest.writeString(mAvatarUrl);
        dest.writeString(mSignature);
        dest.writeString(mShopId);
        // Any new field must be written and read at the same position; a mismatch shifts every
        // later value into the wrong field.
        dest.writeInt(mProfileType);
    }

    @Override
    protected void setParcel(Parcel source) {
        super.setParcel(source);
        mUserId = source.readString();
        mShowName = source.readString();
        mAvatarUrl = source.readString();
        mSignature = source.readString();
        mShopId = source.readString();
        // Read last, to match the last writeInt in writeToParcel.
        mProfileType = source.readInt();
    }
}
