/*
 * Reads and writes strings and longs in a secure dynamic data store, trying DynamicDataStore first
 * and the SecurityGuardManager component second. Each call builds its store anew, and every
 * Throwable is swallowed. Writes silently do nothing and reads return "" or 0 when no store can be
 * obtained or a call fails.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.dynamicdatastore.IDynamicDataStoreComponent;
import com.taobao.securityjni.DynamicDataStore;

/**
 * 免疫组件封装类
 */
public class WXSecurityStoreWrapper {
	private final static String TAG = "WXSecurityStoreWrapper";

	/**
	 * Store2 is used only when store1 could not be built. An exception thrown by store1.putString
	 * lands in the catch and does not fall back to store2.
	 */
	public static void putString(String key, String data) {
		try {
			DynamicDataStore store1 = getStore1();
			if (store1 != null) {
				store1.putString(key, data);
				WxLog.i(TAG, "putString use store1");
			} else {
				IDynamicDataStoreComponent store2 = getStore2();
				if (store2 != null) {
					store2.putString(key, data);
					WxLog.i(TAG, "putString use store2");
				}
			}
		} catch (Throwable e) {

		}
	}

	public static void putLong(String key, long value) {
		try {
			DynamicDataStore store1 = getStore1();
			if (store1 != null) {
				store1.putLong(key, value);
				WxLog.i(TAG, "putLong use store1");
			} else {
				IDynamicDataStoreComponent store2 = getStore2();
				if (store2 != null) {
					store2.putLong(key, value);
					WxLog.i(TAG, "putLong use store2");
				}
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * Returns "" when neither store is available or any step throws, so this is indistinguishable
	 * from a stored empty string.
	 */
	public static String getString(String key) {
		try {
			DynamicDataStore store1 = getStore1();
			if (store1 != null) {
				WxLog.i(TAG, "getString use store1");
				return store1.getString(key);
			} else {
				IDynamicDataStoreComponent store2 = getStore2();
				if (store2 != null) {
					WxLog.i(TAG, "getString use store1");
					return store2.getString(key);
				} else {
					return "";
				}
			}
		} catch (Throwable e) {
			return "";
		}
	}

	/**
	 * Returns 0 when neither store is available or any step throws, the same as a stored 0.
	 */
	public static long getLong(String key) {
		try {
			DynamicDataStore store1 = getStore1();
			if (store1 != null) {
				WxLog.i(TAG, "getLong use store1");
				return store1.getLong(key);
			} else {
				IDynamicDataStoreComponent store2 = getStore2();
				if (store2 != null) {
					WxLog.i(TAG, "getLong use store1");
					return store2.getLong(key);
				} else {
					return 0;
				}
			}
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * A new store bound to the application context on every call; null on any Throwable.
	 */
	private static DynamicDataStore getStore1() {
		try {
			return new DynamicDataStore(IMChannel.getApplication());
		} catch (Throwable e) {
			WxLog.w(TAG, "getStore1 exception=" + e.getMessage());
			return null;
		}
	}

	/**
	 * Null when the manager is null or any Throwable occurs.
	 */
	private static IDynamicDataStoreComponent getStore2() {
		try {
			SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(IMChannel
					.getApplication());
			if (securityGuardManager != null) {
				return securityGuardManager.getDynamicDataStoreComp();
			} else {
				WxLog.w(TAG, "getStore2 dynamicDataStore is null");
				return null;
			}
		} catch (Throwable e) {
			WxLog.w(TAG, "getStore2 exception=" + e.getMessage());
			return null;
		}
	}
}
