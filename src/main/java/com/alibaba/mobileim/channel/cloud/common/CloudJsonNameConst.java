/*
 * Holds the JSON name of the return-code field, which differs between the TCP and HTTP channels,
 * and the process-wide default for using TCP.
 */
package com.alibaba.mobileim.channel.cloud.common;

public class CloudJsonNameConst {

	private static final String RET_CODE_TCP = "code";
	private static final String RET_CODE_HTTP = "retCode";
	
	public static String getRetCodeName(boolean bTcp) {
		return bTcp ? RET_CODE_TCP : RET_CODE_HTTP;
	}
	
	/** 是否使用TCP信道 */
	public static boolean sUseTcp = true;

}
