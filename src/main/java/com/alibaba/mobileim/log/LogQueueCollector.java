/*
 * Keeps log entries in memory in a LimitQueue created with room for 5000 CustomLog items, and
 * answers queries by matching a regex against each entry's string form. Every write path goes
 * through addLog; every read path builds a TagPattern and scans a snapshot array of the queue.
 */
package com.alibaba.mobileim.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LogQueueCollector implements ILog {

	private LimitQueue<CustomLog> logCollectQueue;
	/**
	 * Level 0 makes TagPattern accept any single-digit level.
	 */
	private static final int ALL_LEVEL = 0;
	private static final int MAX_QUEUE_SIZE = 5000;

	public LogQueueCollector() {
		logCollectQueue = new LimitQueue<CustomLog>(MAX_QUEUE_SIZE);
	}

	@Override
	public void d(String sessionName, String info) {
		addLog(Log.DEBUG, sessionName, info);
	}

	@Override
	public void log(int level, String sessionName, String info) {
		addLog(level, sessionName, info);
	}

	@Override
	public void i(String tag, String msg) {
		addLog(Log.INFO, tag, msg);
	}

	@Override
	public String getLogSession(String sessionName) {
		TagPattern tagPattern = new TagPattern(ALL_LEVEL, sessionName);
		return getLogSessionByTagPattern(tagPattern);
	}

	@Override
	public String getAllLogSession() {
		// ".*" finds a match in every string, so all stored entries are returned.
		return getLogSessionByPattern(".*");

	}

	@Override
	public String getLogSession(int level, String sessionName) {
		TagPattern tagPattern = new TagPattern(level, sessionName);
		return getLogSessionByTagPattern(tagPattern);
	}

	@Override
	public String getLogSessionByPattern(String tagPattern) {
		TagPattern pattern = new TagPattern(tagPattern);
		return getLogSessionByTagPattern(pattern);
	}
	
	
	@Override
	public List<CustomLog> fetchCustomLog(String tagPattern) {
		TagPattern pattern = new TagPattern(tagPattern);
		return fetchCustomLog(pattern);
	}
	
	public List<CustomLog> fetchCustomLog(TagPattern pattern){
		List<CustomLog> resultList = new ArrayList<CustomLog>();
		// The array is sized to the queue limit; slots past the last entry stay null, which is why
		// the loop checks for null.
		CustomLog[] all = new CustomLog[MAX_QUEUE_SIZE];
		all = logCollectQueue.toArray(all);
		for (CustomLog log : all) {
			if(log != null && pattern.isMatch(log.toString())){
				resultList.add(log);
			}
		}
		return resultList;
	}

	public String getLogSessionByTagPattern(TagPattern pattern) {
		StringBuffer session = new StringBuffer();
		List<String> ret = new ArrayList<String>();
		// Snapshot first, then filter; each matching entry is joined with a trailing newline, so
		// two matches give "a\nb\n" and none gives an empty string.
		CustomLog[] all = new CustomLog[MAX_QUEUE_SIZE];
		all = logCollectQueue.toArray(all);
		for (CustomLog str : all) {
			if (str != null && pattern.isMatch(str.toString())) {
				ret.add(str.toString());
			}
		}

		for (String str : ret) {
			session.append(str).append("\n");
		}
		return session.toString();
	}

	private void addLog(int level, String sessionName, String log) {
		CustomLog customLog = new CustomLog(level, sessionName, log);
		logCollectQueue.offer(customLog);
	}

}
