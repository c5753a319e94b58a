/*
 * Static front door for logging: each write goes to the current ILog backend and then, if one is
 * set, to a LogCallback with the same level, tag and text, while reads go to the backend only. The
 * backend starts as an in-memory LogQueueCollector, and setDebugMode(true) swaps it for a
 * Logcat-printing TaoLog whose read methods return null.
 */
package com.alibaba.mobileim.log;

import android.util.Log;

import java.util.List;

/**
 * 使用log的统一入口
 *
 */
public class LogHelper {

	private static ILog ilog = new LogQueueCollector();
	/**
	 * 使用方式,在需要记录各模块session信息入口初始化该类,实现log方法
	 */
	private static LogCallback logCallback;
	
	public static void setLogCallback(LogCallback callback){
		logCallback = callback;
	}

	public static void setDebugMode(boolean debugEnable) {
		// Passing false leaves the current backend untouched; after switching, entries already
		// collected are no longer reachable from here.
		if(debugEnable){
			TaoLog taoLog = new TaoLog();
			taoLog.setLogSwitcher(true);
			ilog = taoLog;
		}
	}

	public static void i(String tag, String msg) {
		// A null tag or text is dropped before either sink sees it.
		if (msg == null || tag == null) {
			return;
		}
		ilog.i(tag, msg);
		if (logCallback != null) {
			logCallback.log(Log.INFO, tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (msg == null || tag == null) {
			return;
		}
		ilog.d(tag, msg);
		if (logCallback != null) {
			logCallback.log(Log.DEBUG, tag, msg);
		}
	}

	public static void log(int level, String tag, String msg) {
		if (msg == null || tag == null) {
			return;
		}
		ilog.log(level, tag, msg);
		if (logCallback != null) {
			logCallback.log(level, tag, msg);
		}
	}

	public static String getLogSession(int level, String tag) {
		return ilog.getLogSession(level, tag);
	}

	public static String getLogSession(String tag) {
		return ilog.getLogSession(tag);
	}

	public static String getLogSessionByPattern(String pattern) {
		return ilog.getLogSessionByPattern(pattern);
	}

	/** 获取所有的session */
	public static String getAllLogSession() {
		return ilog.getAllLogSession();
	}
	
	public static List<CustomLog> fetchCustomLogs(String pattern) {
		return ilog.fetchCustomLog(pattern);
	}
	
	public static interface LogCallback {
		void log(int level, String tag, String msg);
	}
	
}
