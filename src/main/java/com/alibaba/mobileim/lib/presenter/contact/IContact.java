/*
 * Contract for a single contact: adds lid, display name and avatar path to IYWContact, and defines
 * constants for online status, relationship type and the profile request state that ContactManager
 * stores through setHadHead.
 */
package com.alibaba.mobileim.lib.presenter.contact;

import com.alibaba.mobileim.contact.IYWContact;

/**
 * 单联系人统一接口<br>
 */
public interface IContact extends IYWContact {
    public final static int ONLINESTATUS_ONLINE = 0;
    public final static int TYPE_FRIEND = 1;
    public final static int TYPE_BLOCK = 5;

    public final static int PROFILE_NULL = 0;        // 未请求
    public final static int PROFILE_SUCCESS = 1;    // 请求成功并存在
    public final static int PROFILE_NOT_EXISTL = 2; // 失败或者不存在

    public String getLid();

    public String getShowName();

    public String getAvatarPath();
}
