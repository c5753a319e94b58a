/*
 * Records which advice class name is bound to each pointcut name, in one static map shared across
 * the process.
 */
package com.alibaba.mobileim.aop;

import java.util.HashMap;
import java.util.Map;

public class AdviceBinder {
	
	private static Map<String,String> adviceBlindMap = new HashMap<String, String>();

	/**
	 * 绑定一个PointCut与Advice之间的关系
	 * @param adviceClass 一个BaseAdvice的子类Class
	 */
	public static void blindAdvice(PointCutEnum pointCut,Class<? extends BaseAdvice> adviceClass){
		// Binding the same pointcut again replaces the earlier class name.
		adviceBlindMap.put(pointCut.getName(),adviceClass.getName());
	}
	
	public static String getAdviceByPointCutName(PointCutEnum pointCut){
		// Null when nothing was bound.
		return adviceBlindMap.get(pointCut.getName());
	}
}
