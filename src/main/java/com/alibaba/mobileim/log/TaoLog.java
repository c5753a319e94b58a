/*
 * Prints log lines to Logcat only while the switch is on, prefixing each tag with "im@"; it stores
 * nothing, so every read method returns null. log() routes the five standard Android levels to the
 * matching print method.
 */
package com.alibaba.mobileim.log;

import android.util.Log;

import java.util.List;

/**
 * Log信息的管理类，可以控制是否对外显示
 * 
 */
public final class TaoLog implements ILog {
	/**
	 * Off by default; LogHelper turns it on when debug mode is enabled.
	 */
	private boolean isPrintLog = false;

	public boolean getLogStatus() {
		return this.isPrintLog;
	}

	public void setLogSwitcher(boolean isPrintLog) {
		this.isPrintLog = isPrintLog;
	}
	
	@Override
	public void log(int level, String sessionName, String info) {
		// Levels outside VERBOSE to ERROR, such as ASSERT, fall through every branch and are
		// dropped.
		if (level == android.util.Log.VERBOSE) {
			v(sessionName, info);
		} else if (level == android.util.Log.DEBUG) {
			d(sessionName, info);
		} else if (level == android.util.Log.INFO) {
			i(sessionName, info);
		} else if (level == android.util.Log.WARN) {
			w(sessionName, info);
		} else if (level == android.util.Log.ERROR) {
			e(sessionName, info);
		}
	}

	public void v(String tag, String msg) {
		if (isPrintLog && tag != null && msg != null) {
			// The prefix is always added, so a tag that already holds it, such as
			// LogSessionTag.LOGIN, prints as "im@im@login".
			Log.v("im@" + tag, msg);
		}
	}
	
	@Override
	public void d(String tag, String msg) {
		if (isPrintLog && tag != null && msg != null) {
			Log.d("im@" + tag, msg);
		}
	}
	public void e(String tag, String msg) {
		if (isPrintLog && tag != null && msg != null) {
			Log.e("im@" + tag, msg);
		}
	}
	@Override
	public void i(String tag, String msg) {
		if (isPrintLog && tag != null && msg != null) {
			android.util.Log.i("im@" + tag, msg);
		}
	}
	public void w(String tag, String msg) {
		if (isPrintLog && tag != null && msg != null) {
			Log.w("im@" + tag, msg);
		}
	}
	@Override
	public String getLogSession(int level, String sessionName) {
		
		return null;
	}
	@Override
	public String getLogSession(String sessionName) {
		
		return null;
	}
	@Override
	public String getLogSessionByPattern(String tagPattern) {
		
		return null;
	}
	@Override
	public String getAllLogSession() {
		
		return null;
	}
	
	@Override
	public List<CustomLog> fetchCustomLog(String pattern) {
		return null;
	}
}
