/*
 * Declares the logging contract: write entries by level and tag, then read them back as joined
 * text or as CustomLog lists filtered by tag or regex pattern.
 */
package com.alibaba.mobileim.log;

import java.util.List;

/**
 * 日志的定义
 */
public interface ILog {

	public void i(String tag, String msg);

	public void d(String tag, String msg);

	public String getLogSession(int level, String tag);

	/** 获取该tag下所有level的session */
	public String getLogSession(String tag);

	/** 自定义pattern获取session,可以实现跨模块获取特定的日志 */
	public String getLogSessionByPattern(String tagPattern);

	/** 获取所有的session */
	public String getAllLogSession();

	public void log(int level, String tag, String msg);
	
	public List<CustomLog> fetchCustomLog(String tagPattern);
}
