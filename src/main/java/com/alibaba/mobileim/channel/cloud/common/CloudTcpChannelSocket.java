/*
 * Sends one cloud request over the shared socket as a common command. It wraps the caller's
 * callback so that the caller receives the reply's rsp string, not the raw command object.
 */
package com.alibaba.mobileim.channel.cloud.common;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

public class CloudTcpChannelSocket {

	/**
	* @param reqCmd   子命令字
	* @param reqParam json 数据
	*/
	public static void request(EgoAccount egoAccount, IWxCallback callback, int reqCmd,String reqParam){
		WxLog.v("myg", "漫游请求参数：reqParam = "+reqParam);
		CloudTcpChannelCallback cloudTcpChannelCallback = new CloudTcpChannelCallback(callback);
		SocketChannel.getInstance().reqCommonCmd(egoAccount,cloudTcpChannelCallback, 1,reqCmd,reqParam);
	}
}
