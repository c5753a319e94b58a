/*
 * Read-only contact view: user id, app key, display name and avatar path.
 */
package com.alibaba.mobileim.contact;

/**
 * 联系人
 */
public interface IYWContact {

	String getUserId();

	String getAppKey();

	String getShowName();

	String getAvatarPath();
}
