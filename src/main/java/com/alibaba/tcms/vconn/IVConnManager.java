package com.alibaba.tcms.vconn;

import android.content.Context;

/**
 * 处理VCONN相关透传消息的manager代理
 * 
 */

public interface IVConnManager {

	/**
	 * 初始化sdk的一些信息
	 * 
	 * @param context
	 * @param channelConnectionListener
	 * @param appInstallListener
	 */
	void init(Context context,
			ChannelConnectionListener channelConnectionListener,
			AppInstallListener appInstallListener);

}
