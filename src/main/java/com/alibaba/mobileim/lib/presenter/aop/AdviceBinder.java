/*
 * Keeps a process-wide map from id to IAccountAdvice; binding an id again replaces the earlier
 * advice, and an unknown id reads as null.
 */
package com.alibaba.mobileim.lib.presenter.aop;

import java.util.HashMap;
import java.util.Map;

public class AdviceBinder {
	public static final Map<String,IAccountAdvice> sMap = new HashMap<String, IAccountAdvice>();
	
	public static void bindAccountAdvice(String id,IAccountAdvice advice){
		sMap.put(id, advice);
	}
	
	public static IAccountAdvice getAccountAdvice(String id){
		return sMap.get(id);
	}
}
