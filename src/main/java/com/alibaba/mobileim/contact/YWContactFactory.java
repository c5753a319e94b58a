package com.alibaba.mobileim.contact;

public class YWContactFactory {
	
	/**创建服务号联系人
	 * @param userId 用户ID
	 * @param appKey APPKey
	 * @return
	 */
	public static IYWContact createAPPContact(String userId,String appKey) {
		// The prefix is left unset, so getPrefix returns null for contacts made here.
		YWAppContactImpl contact = new YWAppContactImpl();
		contact.setAppKey(appKey);
		contact.setUserId(userId);
		return contact;
	}
}
