/*
 * Times one cloud request by wall clock. The constructor takes a label and appends the channel
 * name to it. Call begin before the request; end then logs the label with the elapsed milliseconds
 * and returns that value.
 */
package com.alibaba.mobileim.channel.cloud.common;

import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 云请求耗时统计工具类
 */
public class CloudPerfUtils {

	/** 请求开始时间 */
	private long mBeginTime;
	
	/** 其他信息 */
	private String mOtherInfo;
	
	public CloudPerfUtils(String otherInfo, boolean bTcp) {
		
		mOtherInfo = otherInfo;
		
		if (bTcp) {
			mOtherInfo += " use tcp";
		} else {
			mOtherInfo += " use http";
		}
	}
	
	/**
	 * 开始
	 */
	public void begin() {
		mBeginTime = System.currentTimeMillis();
	}
	
	/**
	 * 结束并输出时间
	 */
	public long end() {
		long end = System.currentTimeMillis();
		// If begin was never called, mBeginTime is still 0, so the result is the whole current
		// epoch time in milliseconds.
		long timeCost = end - mBeginTime;
		WxLog.i("CloudPref", mOtherInfo + " time cost(ms):" + timeCost);
		return timeCost;
	}
	
}
