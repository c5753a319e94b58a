/*
 * Contact interface for a group member. The role constants are separate bits 1, 2 and 4, the
 * values WXTribeMember.getTribeRole returns.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.contact.IYWContact;

/**
 * 
 * @ClassName: YWTribeMember
 * @Description: 群成员接口
 */
public interface YWTribeMember extends IYWContact{
	
	public static final int ROLE_HOST = 1;
	public static final int ROLE_MANAGER = 1<<1;
	public static final int ROLE_NORMAL = 1<<2;

	public int getTribeRole();

	public String getTribeNick();
	
	
	
}
