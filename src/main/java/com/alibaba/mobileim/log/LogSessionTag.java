/*
 * Tag constants for IM modules, all sharing the "im@" prefix, so a single pattern such as "im@"
 * matches every one.
 */
package com.alibaba.mobileim.log;

/**
 * im各个模块log的tag标识
 */

public class LogSessionTag {
	public static final String LOGIN = "im@login";
	public static final String MSGSEND = "im@msgsend";
	public static final String MSGRECV = "im@msgrecv";
	public static final String ROAMING = "im@roaming";
	
	public static final String BASE_ENV_CHECK = "im@env";
}
