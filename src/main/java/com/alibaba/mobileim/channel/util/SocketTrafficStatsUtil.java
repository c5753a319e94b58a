/*
 * Keeps per-command statistics in two static maps: how many times each command id was sent, and
 * the summed response bytes for each. Every method is synchronized on the class, and the getters
 * return copies so callers can iterate without holding the lock.
 */
package com.alibaba.mobileim.channel.util;

import java.util.HashMap;
import java.util.Map;

public class SocketTrafficStatsUtil {

	public static Map<Integer, Integer> sSocketCountMap = new HashMap<Integer, Integer>();
	public static Map<Integer, Integer> sSocketResponseMap = new HashMap<Integer, Integer>();

	public static synchronized void add(int command) {
		Object count = sSocketCountMap.get(command);

		if (count == null) {
			// For example, add(5) twice leaves {5=2}.
			sSocketCountMap.put(command, 1);
		} else if (count instanceof Integer) {
			count = ((Integer) count).intValue() + 1;
			sSocketCountMap.put(command, (Integer) count);
		}
		WxLog.d("test","cmdId:"+command);
	}

	public static synchronized void clear() {
		sSocketCountMap.clear();
		sSocketResponseMap.clear();
	}

	public static synchronized  Map<Integer, Integer> getSocketTrafficStats() {
		return new HashMap<Integer, Integer>(sSocketCountMap);
	}

	public static synchronized Map<Integer, Integer> getSocketResponseTrafficStats() {
		return new HashMap<Integer, Integer>(sSocketResponseMap);
	}

	public static synchronized void addResponseSize(int command, int size) {
		Object count = sSocketResponseMap.get(command);

		if (count == null) {
			// Sizes accumulate: addResponseSize(5, 100) then addResponseSize(5, 40) leaves
			// {5=140}.
			sSocketResponseMap.put(command, size);
		} else if (count instanceof Integer) {
			count = size + ((Integer) count).intValue();
			sSocketResponseMap.put(command, (Integer)count);
		}
		WxLog.d("test","cmdId response:"+command);
	}

}
