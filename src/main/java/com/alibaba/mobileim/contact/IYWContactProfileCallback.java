package com.alibaba.mobileim.contact;

/**
 * 由应用提供联系人资料（显示名、头像）的回调
 */
public interface IYWContactProfileCallback {

	/**
	 * Returns the app's own profile of userId, or null when the app has none.
	 */
	IYWContact onFetchContactInfo(String userId);
}
