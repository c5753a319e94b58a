/*
 * Group member built on TribeMember. It keeps the group nick in the inherited nick field, derives
 * its app key from the uid prefix and turns the role string into a numeric role.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.tribe.TribeMember;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.utility.AccountInfoTools;

/**
 * 
 * @ClassName: WXTribeMember
 * @Description: 群成员
 */
public class WXTribeMember extends TribeMember implements YWTribeMember {
	private long tribeId;

	public WXTribeMember(String uid) {
		this.setUid(uid);
	}

	public void setTribeId(long tribeId) {
		this.tribeId = tribeId;
	}

	public long getTribeId() {
		return tribeId;
	}

	public void setTribeNick(String tribeNick) {
		this.setNick(tribeNick);
	}

	public String getTribeNick() {
		return this.getNick();
	}

	@Override
	public String getUserId() {
		return AccountUtils.getShortUserID(this.getUid());
	}

	@Override
	public String getAvatarPath() {
		return "";
	}

	@Override
	public String getShowName() {
		return getTribeNick();
	}

	@Override
	public String getAppKey() {
		// A uid of eight characters or fewer gives an empty prefix, and a longer one uses its
		// first eight characters. If no app key is found for that prefix, the prefix itself is
		// returned.
		String appkey = getPrefix(getUid());
		String appkey_name = AccountInfoTools.getAppKey(appkey);
		if (TextUtils.isEmpty(appkey_name))
			appkey_name = appkey;
		return appkey_name;
	}

	private String getPrefix(String userId) {
		if (!TextUtils.isEmpty(userId) && userId.length() > 8) {
			return userId.substring(0, 8);
		} else {
			return "";
		}
	}
	
	/**
	 * host gives ROLE_HOST (1) and manager gives ROLE_MANAGER (2). normal, null and any other
	 * value give ROLE_NORMAL (4).
	 */
	public int getTribeRole(){
		//"host" 是群主,"normal"成员,"manager"是管理员
		if ("host".equals(this.getRole())){
			return 1;
		}else if ("normal".equals(this.getRole())){
			return 4;
		}else if ("manager".equals(this.getRole())){
			return 2;
		}else{
			return 4;
		}
	}
}
