/*
 * Exposes one shared instance that forwards each push operation to the shared TCMPush object. Most
 * operations time the call with the wall clock, log how long it took and commit a tracking event
 * with the result code. Device identity comes from a persisted cache, or on a miss from
 * registering the collected phone attributes, and both startPush and loginWithSyncSeq reuse it.
 * Login needs channel status 1 and retries after a failure. On the device-invalid codes it clears
 * the cached device and client ids, and on success it fetches and persists a default client id.
 * The retry count and the last login time are instance state.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.service.ITCMPushListener;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.utils.PhoneInfo;
import com.alibaba.tcms.utils.PushLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 接入层，实现基础消息推送功能。
 *
 */
public final class TCMPushIO {

	private final static String TAG = TCMPushIO.class.getSimpleName();

	/**
	 * Eagerly created single instance; the constructor is private, so getInstance is the only way
	 * to reach it.
	 */
	private static final TCMPushIO instance = new TCMPushIO();

	/**
	 * Shared TCMPush object that the push operations here delegate to; setListener, start and stop
	 * all act on this same object.
	 */
	private static TCMPush push = TCMPush.getInstance();

	/**
	 * Separator between device id and device key in the cached string, e.g. "abc" and "xyz" are
	 * stored as "abc___xyz"; split treats it as a regex, which here matches the three literal
	 * underscores.
	 */
	private static final String SPLIT_SIGN = "___";

	/**
	 * 序列号的初始值
	 */
	private final static int START_SEQ_ID = 1;

	// 重试次数
	private int retryTime = 0;
	/**
	 * Set from SystemClock.elapsedRealtime on each successful login, so it counts time since boot
	 * and does not move with wall-clock changes.
	 */
	private long bootTime; // 登录成功的时间

	private TCMPushIO() {

	}

	public static TCMPushIO getInstance() {
		return instance;
	}

	/**
	 * Asks push for a client id, which it writes into the clientId buffer; the returned code
	 * decides whether that buffer is read. An empty sign is only logged, and the request still
	 * goes ahead.
	 */
	public TCMResult<String> getClientId(String appKey, String sign) {
		if (TextUtils.isEmpty(sign)) {
			PushLog.d(TAG, "getClientID, sign不能为null");
		}
		TCMResult<String> result = new TCMResult<String>();
		StringBuffer clientId = new StringBuffer();
		long startTime = System.currentTimeMillis();
		int code = push.getClientId(appKey, sign, clientId);
		long endTime = System.currentTimeMillis();
		// Properties attached to the tracking event on both success and failure; signEmpty is the
		// string "true" or "false".
		Properties property = new Properties();
		property.put("appKey", appKey);
		property.put("signEmpty", TextUtils.isEmpty(sign) + "");

		PushLog.d(TAG, "getClientId spent time:" + (endTime - startTime) + "ms");

		result.setCode(code);
		// Data is set only on code 0; on failure the result carries just the code.
		if (code == 0) {

			EventTrackManager.getEventTrack().commitLowEvent("10", null, "getClientId", code + "",
					(endTime - startTime) + "", property, false);
			PushLog.d(TAG, "getclientId:" + clientId);
			result.setData(clientId.toString());
		} else {
			// 如果失败记录一下失败的堆栈
			StringWriter sw = null;
			// Builds a stack trace of the current call path by printing an exception that is never
			// thrown, so the failure event records where getClientId was called from.
			try {
				sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				new RuntimeException("getClientId error").printStackTrace(pw);
				String stackTrace = sw.toString();
				EventTrackManager.getEventTrack().commitLowEvent("10", null, "getClientId",
						code + "", (endTime - startTime) + "", property, stackTrace,
						false);
			} catch (Exception e1) {
				PushLog.e("crashHandler", e1);
			} finally {
				try {
					sw.close();
				} catch (IOException e2) {
				}
			}
		}

		return result;
	}

	/**
	 * 实现应用别名的绑定
	 *
	 * @param appKey
	 *            应用的appkey
	 * @param alias
	 *            绑定到服务器的别名
	 * @return 状态码 0：表示成功,其余表示失败
	 */
	public int bindAlias(String appKey, String alias) {
		// Same pattern as the other delegating calls: wall-clock timing around the push call, one
		// tracking event with the code and the elapsed milliseconds, then the raw code returned.
		long startTime = System.currentTimeMillis();
		int code = push.bindAlias(appKey, alias);
		long endTime = System.currentTimeMillis();
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "bindAlias", code + "",
				(endTime - startTime) + "", null, false);
		PushLog.d(TAG, "bindAlias spent time:" + (endTime - startTime) + "ms");
		return code;
	}

	/**
	 * 实现应用别名的解绑定
	 *
	 * @param appKey
	 * @param alias
	 *            要解绑的别名
	 * @return 状态码 0：表示成功,其余表示失败
	 *
	 */
	public int unbindAlias(String appKey, String alias) {
		long startTime = System.currentTimeMillis();
		int code = push.unbindAlias(appKey, alias);
		long endTime = System.currentTimeMillis();
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "unbindAlias", code + "",
				(endTime - startTime) + "", null, false);
		PushLog.d(TAG, "unbindAlias spent time:" + (endTime - startTime) + "ms");
		return code;
	}

	/**
	 * 实现应用标签的设置
	 *
	 * @param appKey
	 *            应用的appkey
	 * @param tag
	 *            绑定到服务器的标签
	 * @return 状态码 0：表示成功 其余表示失败
	 */

	public int setTag(String appKey, String tag) {
		long startTime = System.currentTimeMillis();
		int code = push.setTag(appKey, tag);
		long endTime = System.currentTimeMillis();
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "setTag", code + "",
				(endTime - startTime) + "", null, false);
		PushLog.d(TAG, "setTag spent time:" + (endTime - startTime) + "ms with code:" + code);
		return code;
	}

	/**
	 * 实现应用标签的取消绑定。
	 *
	 * @param appKey
	 *            应用的appkey
	 * @param tag
	 *            解绑定服务器的标签
	 * @return 状态码 0：表示成功,其余表示失败
	 */

	public int unsetTag(String appKey, String tag) {
		long startTime = System.currentTimeMillis();
		int code = push.unsetTag(appKey, tag);
		long endTime = System.currentTimeMillis();
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "unsetTag", code + "",
				(endTime - startTime) + "", null, false);
		PushLog.d(TAG, "unsetTag spent time:" + (endTime - startTime) + "ms with code:" + code);
		return code;
	}

	/**
	 * 注销client id
	 *
	 * @param clientId
	 *            client id
	 * @return 状态码 0：表示成功,其余表示失败
	 */

	public int unregClientId(String clientId) {
		long startTime = System.currentTimeMillis();
		int code = push.unregClientId(clientId);
		long endTime = System.currentTimeMillis();
		PushLog.d(TAG, "unregClient:" + clientId + "spent time:" + (endTime - startTime) + "ms with code:" + code);
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "unregClientId", code + "",
				(endTime - startTime) + "", null, false);
		return code;
	}

	/**
	 * 启用与禁用消息推送
	 *
	 * @param appKey
	 *            应用的appkey
	 * @param enable
	 *            false表示禁用，true表示启用
	 * @return 状态码 0：表示成功，其余表示失败
	 */

	public int enableMsgPush(String appKey, boolean enable) {
		// The push layer takes the flag as an int, 1 to enable and 0 to disable, and the tracking
		// event name also follows the flag.
		int param = enable ? 1 : 0;
		long startTime = System.currentTimeMillis();
		int code = push.enableMsgPush(appKey, param);
		long endTime = System.currentTimeMillis();
		if (enable) {
			EventTrackManager.getEventTrack().commitLowEvent("10", null, "enableMsgPush", code + "",
					(endTime - startTime) + "", null, false);
		} else {
			EventTrackManager.getEventTrack().commitLowEvent("10", null, "disableMsgPush", code + "",
					(endTime - startTime) + "", null, false);
		}

		return code;
	}

	/**
	 * 设置debug等级
	 *
	 * @param value
	 *            debug等级
	 */

	public static void setDebug(int value) {
		PushLog.d(TAG, "setDebug, value:" + value);
		TCMPush.setDebug(value);
	}

	/**
	 * 设置推送消息监听
	 *
	 * @param listener
	 *            消息监听
	 */

	public void setListener(ITCMPushListener listener) {
		// Replaces the listener on the shared push object; both onPushData overloads end up here.
		push.setListener(listener);
	}

	/**
	 * @param param
	 *            注册参数
	 * @return 返回注册的错误码和信息 :{@link TCMResult#code}:
	 *         获取deviceID的错误码，0为成功获取。 :{@link TCMResult#data}:手机deviceId和设备的秘钥deviceKey ;
	 *
	 */
	public TCMResult<DeviceInfo> getDeviceId(Map<String, String> param) {
		TCMResult<DeviceInfo> result = new TCMResult<DeviceInfo>();
		StringBuffer deviceId = new StringBuffer();
		StringBuffer deviceKey = new StringBuffer();
		long startTime = System.currentTimeMillis();
		// register fills deviceId and deviceKey as output buffers, and they are read only when
		// code is 0.
		int code = push.register(param, deviceId, deviceKey);
		long endTime = System.currentTimeMillis();

		PushLog.d(TAG, "register device with code:" + code + "spent time:" + (endTime - startTime) + "ms");
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "getDeviceId", code + "",
				(endTime - startTime) + "", null, false);

		result.setCode(code);
		if (code == 0) {
			PushLog.d(TAG, "deviceId:" + deviceId);
			DeviceInfo deviceInfo = new DeviceInfo();
			deviceInfo.deviceId = deviceId.toString();
			deviceInfo.deviceSecrityKey = deviceKey.toString();
			// On success the new device id is also recorded in SdkBaseInfoHelper.
			SdkBaseInfoHelper.getInstance().setDeviceId(deviceId.toString());
			result.setData(deviceInfo);
		}
		return result;
	}

	/**
	 * 读取本地缓存的设备信息
	 *
	 * @param context
	 * @return 有缓存时code为0并带有设备信息
	 */
	public TCMResult<DeviceInfo> getCacheDeviceId(Context context) {
		TCMResult<DeviceInfo> result = new TCMResult<DeviceInfo>();
		// Reads the cached "id___key" string; when it is empty, this method neither sets a code
		// nor sets data on the result.
		String deviceIdInfo = PersistManager.getInstance().getString(context,
				"push_device_id_key_v1", "");
		if (!TextUtils.isEmpty(deviceIdInfo)) {
			DeviceInfo deviceInfo = new DeviceInfo();
			// Index 0 is the device id and index 1 the key, the same order that
			// getDeviceId(Context) writes.
			String[] deviceIds = deviceIdInfo.split(SPLIT_SIGN);
			deviceInfo.deviceId = deviceIds[0];
			deviceInfo.deviceSecrityKey = deviceIds[1];
			result.setCode(0);
			result.setData(deviceInfo);
		}

		return result;
	}

	/**
	 * 优先读取缓存的设备信息，没有时注册设备并缓存结果
	 *
	 * @param context
	 * @return 设备信息
	 */
	public TCMResult<DeviceInfo> getDeviceId(Context context) {
		DeviceInfo deviceInfo = null;
		// A cache hit skips registration entirely, so the device registers again only after a
		// device-invalid login clears the cache.
		TCMResult<DeviceInfo> result = getCacheDeviceId(context);
		if (result.isSuccess()) {
			return result;
		}
		PhoneInfo mPhoneInfo = new PhoneInfo();
		String imei = mPhoneInfo.getOriginalImei(context);
		String imsi = mPhoneInfo.getOriginalImsi(context);
		String mac = mPhoneInfo.getLocalMacAddress(context);
		String androidId = mPhoneInfo.getAndroidId(context);
		String model = mPhoneInfo.getPhoneModel();
		String brand = mPhoneInfo.getBrand();
		String cpuId = mPhoneInfo.getCPUInfo();
		String sn = mPhoneInfo.getSerialNum();
		int osVer = mPhoneInfo.getOsVersion();
		Map<String, String> deviceParams = new HashMap<String, String>();
		// Null imei, imsi and serial are sent as empty strings, while mac is added only when
		// non-empty, so the map may have no mac key.
		deviceParams.put("imei", imei == null ? "" : imei);
		deviceParams.put("imsi", imsi == null ? "" : imsi);
		deviceParams.put("sn", sn == null ? "" : sn);
		deviceParams.put("androidid", androidId);
		deviceParams.put("model", model);
		deviceParams.put("brand", brand);
		deviceParams.put("cpuid", cpuId);
		deviceParams.put("os", "android");
		deviceParams.put("osver", osVer + "");
		if (!TextUtils.isEmpty(mac)) {
			deviceParams.put("mac", mac);
		}
		result = getDeviceId(deviceParams);
		if (!result.isSuccess()) {
			return result;
		}
		deviceInfo = result.getData();
		// Persisted only after a successful registration, in the same form that getCacheDeviceId
		// splits apart.
		String deviceInfoC = deviceInfo.deviceId + SPLIT_SIGN + deviceInfo.deviceSecrityKey;
		PersistManager.getInstance().putString(context,
				"push_device_id_key_v1", deviceInfoC);
		return result;
	}

	/**
	 * 获取通道状态
	 * 
	 * @return 通道状态
	 */

	public int getChannelStatus() {
		return push.getStatus();
	}

	/**
	 * 
	 * @param context
	 *            属当前进程的context
	 * @param callback
	 *            设备失效的回调
	 * @return 状态码 0：表示成功，其余表示失败
	 */
	public int loginWithSyncSeq(Context context, DeviceInvalidCallback callback) {

		// 连接不成功直接返回
		if (getChannelStatus() != 1) {
			// Any status other than 1 returns -1 at once, without touching the device data or the
			// retry counter.
			return -1;
		}

		// 获取deviceID
		TCMResult<DeviceInfo> result = getDeviceId(context);

		// getDeviceId may register the device here when nothing is cached.
		if (!result.isSuccess()) {
			return -1;
		}
		DeviceInfo deviceInfo = result.getData();
		PhoneInfo phoneInfo = new PhoneInfo();
		String imei = phoneInfo.getOriginalImei(context);
		String imsi = phoneInfo.getOriginalImsi(context);
		String mac = phoneInfo.getLocalMacAddress(context);
		String androidid = phoneInfo.getAndroidId(context);
		String model = phoneInfo.getPhoneModel();
		String brand = phoneInfo.getBrand();
		String cpuid = phoneInfo.getCPUInfo();
		String sn = phoneInfo.getSerialNum();
		int osver = phoneInfo.getOsVersion();
		// Same attributes as used for registration, except that no os key is sent.
		Map<String, String> loginParam = new HashMap<String, String>();
		loginParam.put("imei", imei == null ? "" : imei);
		loginParam.put("imsi", imsi == null ? "" : imsi);
		loginParam.put("sn", sn == null ? "" : sn);
		loginParam.put("androidid", androidid);
		loginParam.put("model", model);
		loginParam.put("brand", brand);
		loginParam.put("cpuid", cpuid);
		loginParam.put("osver", osver + "");
		if (!TextUtils.isEmpty(mac)) {
			loginParam.put("mac", mac);
		}
		long startTime = System.currentTimeMillis();
		int code = push.auth(loginParam, deviceInfo.deviceId, deviceInfo.deviceSecrityKey,
				"YOUR_APP_KEY");
		long endTime = System.currentTimeMillis();
		PushLog.d(TAG, "login spent time:" + (endTime - startTime) + "ms with code:" + code);
		EventTrackManager.getEventTrack().commitLowEvent("10", null, "login", code + "",
				(endTime - startTime) + "", null, false);
		if (code == 0) {
			bootTime = SystemClock.elapsedRealtime();
			// After a successful login the default client id is fetched and cached if not already
			// present, and the retry counter is reset.
			this.regDefaultClientId(context);
			PushLog.d(TAG, "login success!");
			retryTime = 0;
		} else {
			// 设备失效，清除缓存的设备信息
			if (code == 201
					|| code == 206
					|| code == 203) {
				// Codes 201, 206 and 203 count as an invalid device: the cached device info and
				// default client id are cleared, so the retry below registers again, and the
				// callback fires on each attempt that gets one of these codes.
				PushLog.d(TAG, "device invalid call");
				PersistManager.getInstance().putString(context,
						"push_device_id_key_v1", "");
				this.unRegDefaultClientId(context);
				callback.callback(code);
			}

			PushLog.i(TAG, "login fails with code:" + code + "and retryTime:" + retryTime);
			// Post-increment retry: with retryTime starting at 0, failures recurse at 0 and 1 and
			// stop at 2, giving at most three login attempts; each level then resets the counter
			// to 0, and the innermost code is returned.
			if (retryTime++ < 2) {
				code = loginWithSyncSeq(context, callback);
			}
			retryTime = 0;
		}
		return code;
	}

	public void onPushData(final ITCMPushListener listener) {
		setListener(listener);
	}

	public void onPushData(Context context, final PushDataListener dataListener) {
		// Adapts the PushDataListener to ITCMPushListener, logging each message before forwarding
		// it; status updates pass through unchanged.
		onPushData(new ITCMPushListener() {

			@Override
			public void onPushData(long msgId, String appKey, String data, boolean isOnline) {
				PushLog.d(TAG, "onPushData----msgId:" + msgId + " appkey:" + appKey
						+ " isOnline:" + isOnline + " data:" + data);
				dataListener.onPushData(msgId, appKey, data, isOnline);

			}

			public void onStatus(int statusCode, String reason) {
				dataListener.onStatus(statusCode, reason);
			}
		});
	}
	
	public void startPush(Context context) { 
		String packageName = context.getPackageName();
		long startTime = System.currentTimeMillis();
		// The address list, default IP and allot URL all come from the current environment.
		String ips = EnvManager.getInstance().getEnv().getIpList(context);
		String localIp = EnvManager.getInstance().getEnv().getDefaultIp();
		String url = EnvManager.getInstance().getEnv().getAllotUrl();
		String deviceId = "";
		// May register the device; if that fails, push still starts with an empty device id.
		TCMResult<DeviceInfo> result = this.getDeviceId(context);
		if (result.isSuccess()) {
			DeviceInfo info = result.getData();
			deviceId = info.deviceId;
		}
		
		push.start(url, ips, localIp, deviceId, "YOUR_APP_KEY");
		long endTime = System.currentTimeMillis();
		PushLog.d(TAG, "start push:" + packageName + " spent time:" + (endTime - startTime) + "ms with ips:" + ips);
	}

	
	/**
	 * 关闭TCMS 推送通道
	 */
	public void stopPush() {
		// Stops the shared push object that startPush started.
		push.stop();
	}
	
	public void startMonitor(Context context) {
	}

	public void stopMonitor() {
	}

	public void setHeartbeatInterval(String appkey, int second, boolean reset) {
		push.setHeartbeatInterval(appkey, second, reset);
	}

	/**
	 * 获取当前时间
	 * 
	 * @return 本地当前时间，毫秒
	 */
	public long getServiceTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 数据上报
	 * 
	 * @param msgId
	 *            消息id
	 * @param data
	 *            数据
	 * @return 上报结果
	 */
	public int report(String msgId, String data) {
		// Uses 1 as the default report flag.
		return report(msgId, 1, data);
	}

	/**
	 * 数据上报
	 * 
	 * @param msgId
	 *            消息id
	 * @param flag
	 *            上报标示
	 * @param data
	 *            数据
	 * @return 上报结果
	 */
	public int report(String msgId, int flag, String data) {
		return push.report(msgId, flag, data);
	}
	
	
	/**
	 * Keeps one cached default client id: an existing value is only logged; otherwise one is
	 * requested with app key "1" and stored only when the request succeeds.
	 */
	public void regDefaultClientId(Context context){
		String clientId = PersistManager.getInstance().getString(context,
				"push_tcms_client_id_key", "");
		if (!TextUtils.isEmpty(clientId)) {
			PushLog.i(TAG, "default client id is:"+clientId+ " appkey:" + "1");
		}else{
			TCMResult<String> result=getClientId("1", "YOUR_DEFAULT_SIGN");
			if(result.isSuccess()){
				PersistManager.getInstance().putString(context,
						"push_tcms_client_id_key", result.getData()); 
				PushLog.i(TAG, "default client id is:"+result.getData() + "appkey:"+"1");
			}
		} 
		
	}
	
	public void unRegDefaultClientId(Context context){
		// Clearing the cached value makes the next successful login request a new default client
		// id.
		PersistManager.getInstance().putString(context,
				"push_tcms_client_id_key", ""); 
	}
}
