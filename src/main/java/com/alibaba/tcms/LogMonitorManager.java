/*
 * Holds one process-wide listener and forwards each pushLog call to it. Calls made while no
 * listener is set are dropped.
 */
package com.alibaba.tcms;

/**
 * Push日志监听管理器，设置并触发日志监听器
 * 
 */
public class LogMonitorManager {

	private static LogMonitorManager instance = new LogMonitorManager();

	private LogMonitorListener mListener;

	public static LogMonitorManager getInstance() {
		return instance;
	}

	public void setListener(LogMonitorListener listener) {
		mListener = listener;
	}

	public void pushLog(int level, String tag, String message) {
		if (mListener != null){
			mListener.log(level, tag, message);
		}
	}

}
