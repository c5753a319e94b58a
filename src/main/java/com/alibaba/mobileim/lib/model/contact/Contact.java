/*
 * Holds one chat contact's profile: ids, nickname, profile name, shop name, avatar URL, identity
 * code and the time of the last profile refresh. Data enters from a server profile through
 * setUserinfo(IProfileContact) or from a database row through setUserinfo(Cursor).
 * getContentValues writes the same columns back, so the column names in these methods must stay in
 * step. The code treats the first 8 characters of userId as a prefix: getUserId strips it and
 * getAppKey maps it to an app key. Display logic chooses between the nickname, the shop name and a
 * short user id.
 */
package com.alibaba.mobileim.lib.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.contact.IProfileContact;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.lib.presenter.contact.IIMContact;
import com.alibaba.mobileim.utility.AccountInfoTools;

public class Contact implements IIMContact, Cloneable {
    private String userId;
    private String userName;
    private String shopName;

    /**
     * Transient, so Java serialization leaves it out. It is set only through setOnline and is not
     * written to the database either.
     */
    private transient int online;

    private String iconUrl;

    /**
     * Set to 1 when an avatar URL is known and to 2 when a profile was applied without one. It
     * stays at its default of 0 until setUserinfo or a stored value sets it. isProfileExists and
     * isNeedRequestServer read it.
     */
    private int hadHead;

    private String userProfileName;

    private int userIdentity;

    private long mLastUpdateProfile;

    public Contact(String userId) {
        this.userId = userId;
    }

    public void setUserinfo(IProfileContact userProfile) {
        // The refresh time is stamped first, even when the profile brings no new fields.
        this.mLastUpdateProfile = System.currentTimeMillis();
        // A null field in the profile keeps the current value rather than clearing it. The same
        // holds for the shop name, and the identity is taken only when it is above 0.
        if (userProfile.getAvatarUrl() != null)
            this.iconUrl = userProfile.getAvatarUrl();
        // hadHead follows the resulting iconUrl, so an older URL kept from before still yields 1.
        if (TextUtils.isEmpty(iconUrl)) {
            this.hadHead = 2;
        } else {
            this.hadHead = 1;
        }
        // Falls back to the current profile name when the server sends none. setNameFromProfile
        // then replaces an empty name with the short user id.
        String pcwwProfileName = this.userProfileName;
        if (userProfile.getProfileName() != null) {
            pcwwProfileName = userProfile.getProfileName();
        }
        setNameFromProfile(pcwwProfileName);

        if (userProfile.getShopName() != null)
            this.shopName = userProfile.getShopName();
        if (userProfile.getUserIdentity() > 0)
            this.userIdentity = userProfile.getUserIdentity();
    }

    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userId", userId);
        contentValues.put("nickName", userName);
        contentValues.put("headPath", iconUrl);
        contentValues.put("hadHead", hadHead);
        contentValues.put("pcwwProfileName", userProfileName);
        contentValues.put("lastUpdateProfile", mLastUpdateProfile);
        contentValues.put("userIdentity", userIdentity);
        contentValues.put("shopName", shopName);
        return contentValues;
    }

    /**
     * Reads each value by column name, so the cursor must include every column that
     * getContentValues writes. A null cursor leaves the contact unchanged.
     */
    public void setUserinfo(Cursor userCursorForAccount) {
        if (userCursorForAccount != null) {
            userName = userCursorForAccount.getString(userCursorForAccount.getColumnIndex("nickName"));
            iconUrl = userCursorForAccount.getString(userCursorForAccount.getColumnIndex("headPath"));
            hadHead = userCursorForAccount.getInt(userCursorForAccount.getColumnIndex("hadHead"));
            userProfileName = userCursorForAccount.getString(userCursorForAccount.getColumnIndex("pcwwProfileName"));
            mLastUpdateProfile = userCursorForAccount.getLong(userCursorForAccount.getColumnIndex("lastUpdateProfile"));
            shopName = userCursorForAccount.getString(userCursorForAccount.getColumnIndex("shopName"));
            userIdentity = userCursorForAccount.getInt(userCursorForAccount.getColumnIndex("userIdentity"));
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setHadHead(int hadHead) {
        this.hadHead = hadHead;
    }

    public void setUserProfileName(String userProfileName) {
        this.userProfileName = userProfileName;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * Keeps userProfileName filled: a null or empty name is replaced by AccountUtils' short form
     * of userId.
     */
    public void setNameFromProfile(String pcwwProfileName) {
        if (!TextUtils.isEmpty(pcwwProfileName)) {
            this.userProfileName = pcwwProfileName;
        } else {
            this.userProfileName = AccountUtils.getShortUserID(this.userId);
        }
    }

    /**
     * 获取用户的profile昵称
     */
    @Override
    public String getUserProfileName() {
        return this.userProfileName;
    }

    /**
     * shopName有值时，如果有自己的昵称，返回昵称，否则返回shopName
     */
    private String internalGetShowName() {
        // Without a shop name, the nickname is shown, or the short user id if the nickname is
        // empty. With a shop name, a nickname that is empty or equal to the short id counts as
        // unset, so the shop name is shown instead. A suffix is appended when userId contains a
        // colon: shop name "S" and a userId whose first colon is followed by "kefu" show "S:kefu".
        if (TextUtils.isEmpty(shopName)) {
            String name = userName;
            if (TextUtils.isEmpty(name)) {
                name = AccountUtils.getShortUserID(userId);
            }
            return name;
        } else {
            if (TextUtils.isEmpty(userName) || userName.equals(AccountUtils.getShortUserID(userId))) {
                if (isChildCount()) {
                    return shopName + ":"
                            + getChildCountId(userId);
                }
                return shopName;
            }
            return userName;
        }
    }

    /**
     * True only when userId is non-empty and contains ':'.
     */
    private boolean isChildCount() {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        return !(userId.indexOf(":") == -1);

    }

    /**
     * Returns everything after the first ':'. Input with no colon, or that is null or empty, is
     * returned unchanged, and "a:b:c" gives "b:c".
     */
    private String getChildCountId(String cntId) {
        if (TextUtils.isEmpty(cntId)) {
            return cntId;
        }
        int separator = cntId.indexOf(":");
        if (separator == -1) {
            return cntId;
        }

        String userid = cntId.substring(separator + 1);
        return userid;
    }

    @Override
    public long getLastUpdateProfile() {
        return mLastUpdateProfile;
    }

    @Override
    public void setLastUpdateProfile(long mLastUpdateProfile) {
        this.mLastUpdateProfile = mLastUpdateProfile;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getShortUserid() {
        return AccountUtils.getShortUserID(this.userId);
    }

    /**
     * Shallow copy via Object.clone. Every field is a String or a primitive, so the copies share
     * only immutable values. The class implements Cloneable, so the catch branch is not expected
     * to run, but if it did the method would return null.
     */
    @Override
    public Object clone() {
        Contact o = null;
        try {
            o = (Contact) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public String getAvatarPath() {
        return this.iconUrl;
    }

    @Override
    public int getOnlineStatus() {
        return this.online;
    }

    @Override
    public boolean isProfileExists() {
        // True only for hadHead 1, that is, after a profile or stored row supplied an avatar URL.
        return this.hadHead == 1;
    }

    @Override
    public boolean isNeedRequestServer() {
        // Only ids accepted by one of these four AccountUtils checks are ever requested, and only
        // while hadHead is still 0. Once a profile has been applied, with or without an avatar (1
        // or 2), no further requests are made.
        if ((AccountUtils.isCnAliChnUserId(this.userId))
                || (AccountUtils.isEnAliIntUserId(this.userId))
                || AccountUtils.isCnhHupanUserId(this.userId)
                || AccountUtils.isCnTaobaoUserId(this.userId)) {
            return this.hadHead == 0;

        } else {
            return false;
        }
    }

    @Override
    public String getShowName() {
        return internalGetShowName();

    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public String getLid() {
        return userId;
    }

    @Override
    public boolean isSeller() {
        // Only these four identity codes count as a seller. Any other value, including the default
        // 0, does not.
        return this.userIdentity == 22 || this.userIdentity == 2 || this.userIdentity == 21
                || this.userIdentity == 23;
    }

    @Override
    public String getUserId() {
        // Drops the first 8 characters of the stored id, which getLid returns whole. userId must
        // have at least 8 characters, or substring throws StringIndexOutOfBoundsException.
        if (this.userId != null) {
            return this.userId.substring(8);
        } else {
            return null;
        }

    }

    @Override
    public String getAppKey() {
        if (this.userId != null) {
            // The same 8-character prefix is passed to AccountInfoTools to look up the app key.
            return AccountInfoTools.getAppKey(this.userId.substring(0, 8));
        } else {
            return null;
        }

    }
}
