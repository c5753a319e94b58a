/*
 * Remembers which identifiers have finished an automatic sync, for the life of the process. Every
 * method locks the class, and a null or empty identifier is never stored and always reads as
 * false.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录自动加载成功的标识
 *
 */
public class AutoSyncInfo {
	private static Map<String, String> mAutoSyncInfoMap = new HashMap<String, String>();
	
	public synchronized static boolean getAutoSyncSuccess(String identifer){
		if(TextUtils.isEmpty(identifer)){
			return false;
		}
		return mAutoSyncInfoMap.containsKey(identifer);
	}
	
	public synchronized static void setAutoSyncSuccess(String identifer){
		if(TextUtils.isEmpty(identifer)){
			return;
		}
		// The map serves as a set: the value repeats the key and is never read.
		mAutoSyncInfoMap.put(identifer, identifer);
	}
	
	public synchronized static void clearAutoSyncSuccessInfo(){
		mAutoSyncInfoMap.clear();
	}
}
