/*
 * Single callback that receives the refreshed IYWContact after its profile was synced.
 */
package com.alibaba.mobileim.contact;

/**
 * 跨app取联系人信息的回调：联系人资料从服务器同步后通知应用
 */
public interface IYWCrossContactProfileCallback {

	void updateContactInfo(IYWContact contact);
}
