/*
 * Forwards analytics events to the TBS library, gated on the application id. The plain overloads
 * submit directly. The sampled overloads submit only for app id 2 and drop a random share of
 * events according to the sample rate. The needCheckNet variant probes connectivity with an HTTP
 * HEAD request at most once per 60 seconds and keeps the probe time and status code under one
 * lock. It sends events only while the last probe returned 200, and a failed fresh probe reports a
 * substitute event.
 */
package com.alibaba.mobileim.channel.util;

import android.os.Looper;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.http.HttpRequestHead;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.net.HttpURLConnection;
import java.util.Random;

public class TBSWrapper {
	
	/**
	 * Time and status code of the last HEAD probe, guarded by lastTBSCheckLockObject; the time
	 * starts at 0, so the first checked event probes, and the code starts at 200.
	 */
	private static long lastTBSCheckNetTime =0;
	private static volatile long lastHttpCode =200;
	private static Object lastTBSCheckLockObject = new Object();

	public static void commitTBSEvent(int eventId, String pageName, String arg1) {
		if (IMChannel.sAppId == 2 || IMChannel.sAppId == 3 || IMChannel.sAppId==8){
			TBS.Ext.commitEvent(pageName, eventId, null, arg1);
		}
	}
	
	public static void commitTBSEvent(String pageName, String arg1, String... args) {
		if (IMChannel.sAppId == 2 || IMChannel.sAppId == 3 || IMChannel.sAppId==8){
			TBS.Adv.ctrlClicked(pageName, CT.Button, arg1, args);
		}
	}

	public static void commitLoginInfoTBSEvent(String pageName, String arg1) {
		// Nothing is reported while the channel has no communication type; app id 2 and the other
		// ids report under different event ids.
		if (HttpChannel.getInstance().getCommuType() == WXType.WXCommuType.commu_null){
			return;
		}
		if (IMChannel.sAppId == 2){
			commitTBSEvent(24218, pageName, arg1);
		}else {
			commitTBSEvent(24215, pageName, arg1);
		}
	}

	public static void commitTBSEvent(int eventId, String pageName,
			double sample, String arg1, String arg2, String arg3, String... args) {
		if (IMChannel.getAppId() == 2) {
			if (sample <= 0 || sample > 1) {// 如果sample小于等于0或大于1，设置为sample为1，不做过滤
				sample = 1;
			}
			if (sample != 1) {// 如果是有过滤的情况
				// nextInt(n) is 0 with probability 1/n, and the cast truncates: sample 0.25 gives
				// n=4, so one event in four is sent, and sample 0.3 gives n=3, so one in three.
				if (new Random().nextInt((int) (1 / sample)) == 0) {// 进入过滤
					TBS.Ext.commitEvent(pageName, eventId, arg1, arg2, arg3,
							args);
				}
			} else {// 百分百提交
				TBS.Ext.commitEvent(pageName, eventId, arg1, arg2, arg3, args);
			}
		}
	}
	
	public static void commitTBSEvent(final int eventId, final String pageName, 
	          double sample, final boolean needCheckNet,
			  final String arg1, final String arg2, final String arg3,final String... args) {
		if (IMChannel.getAppId() == 2) {
			if (sample <= 0 || sample > 1) {// 如果sample小于等于0或大于1，设置为sample为1，不做过滤
				sample = 1;
			}
			if (sample != 1) {// 如果是有过滤的情况
				// Sampled events never reach the network check below; only sample 1 does.
				if (new Random().nextInt((int) (1 / sample)) == 0) {// 进入过滤
					TBS.Ext.commitEvent(pageName, eventId, arg1, arg2, arg3,
							args);
				}
			} else {// 百分百提交
				if(needCheckNet){
					if(WXUtil.checkNetAvailable()){
						// The HEAD request blocks, so on the main thread the probe and the
						// submission move to the worker pool, while other threads run them inline.
						if(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()){
							WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable(){

								@Override
								public void run() {
									synchronized (lastTBSCheckLockObject) {
										if (System.currentTimeMillis() - lastTBSCheckNetTime > 60*1000) {//如果当前时间离上一次的检查超过60秒，重新check一下网络
											long httpCode = 200;
											httpCode = new HttpRequestHead("http://www.taobao.com").doHttpRequestHead();
											if (httpCode == HttpURLConnection.HTTP_OK) {
												TBS.Ext.commitEvent(pageName, eventId, arg1, arg2,
														arg3, args);
											}else{
												// A failed fresh probe reports event 65141 with the
												// original id in wxeventid, but for the next 60
												// seconds events are dropped silently because
												// lastHttpCode is not 200.
												TBS.Ext.commitEvent(pageName, 65141, arg1, arg2,
														arg3, "wxeventid="+eventId);
											}
											lastHttpCode = httpCode;
											lastTBSCheckNetTime =System.currentTimeMillis();
										}else{
											if(lastHttpCode == HttpURLConnection.HTTP_OK){
												TBS.Ext.commitEvent(pageName, eventId, arg1, arg2,
														arg3, args);
											}
										}
									}
								}
							});
						}else{
							synchronized (lastTBSCheckLockObject) {
								if (System.currentTimeMillis() - lastTBSCheckNetTime > 60*1000) {
									long httpCode = 200;
									httpCode = new HttpRequestHead("http://www.taobao.com").doHttpRequestHead();
									if (httpCode == HttpURLConnection.HTTP_OK) {
										TBS.Ext.commitEvent(pageName, eventId, arg1, arg2,
												arg3, args);
									}else{
										TBS.Ext.commitEvent(pageName, 65141, arg1, arg2,
												arg3, "wxeventid="+eventId);
									}
									lastTBSCheckNetTime = System.currentTimeMillis();
									lastHttpCode = httpCode;
								}else{
									if(lastHttpCode == HttpURLConnection.HTTP_OK){
										TBS.Ext.commitEvent(pageName, eventId, arg1, arg2,
												arg3, args);
									}
								}
							}
						}
					}
				}else{
					TBS.Ext.commitEvent(pageName, eventId, arg1, arg2, arg3, args);
				}
			}
		}
	}

}
