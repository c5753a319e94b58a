/*
 * Static int64 key-value hooks reached through JNIUtil command codes 10 and 11.
 */
package com.alibaba.util;

public class NativeStoreProxy {
 public static final String TAG = "NativeStoreProxy";
	static void putInt64(String key, long value) {
		
	}

	static long getInt64(String key, long value) {
		return 0;
		
	}

}
