/*
 * Decides whether the embedded SDK and the separate APK named by PACKAGE_NAME should be degraded.
 * It combines CPU platform, a server-sent bitmask, the installed APK version and locally counted
 * crash and login-timeout events into integer status codes, where 0 means usable. init registers
 * two broadcast receivers, loads the persisted per-type event records on a background thread and
 * snapshots both statuses. Crash reports, login start and finish, and package changes then flow
 * into handleDegradeEvent or tryTrigerStatusChange, which recompute both statuses and call the
 * weakly held listener only when either differs from the snapshot. Server settings are cached in
 * memory and in SimpleKVStore and refetched only when the last successful fetch is over a day old.
 */
package com.alibaba.mobileim.channel;

import static com.alibaba.mobileim.channel.IMChannel.DEBUG;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IDegradeStrategyChangeNotify;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.SimpleKVStore;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DegradeStrategyMgr {
	private static final String TAG = DegradeStrategyMgr.class
			.getSimpleName();
	private static final String X86 = "x86";
	private static final String MIPS = "mips";
	private static final String PACKAGE_NAME = "com.alibaba.mobileim";
	private final static String DEGRADE_CRASH_INFO_DIR = "/degradeinfo";// 崩溃信息存储目录
	private final static String SDK_CRASH_INFO_NAME = "sdkobj";// 崩溃信息存储文件名
	private final static String WANGXIN_CRASH_INFO_NAME = "wxobj";// 崩溃信息存储文件名

	private static final String DEGRADE_INFO_FROM_SERVER = "degrade_from_server";
	private static final String LOGIN_TYPE_FROM_SERVER = "logintype_from_server";
	private static final String SHOW_GUIDE_FROM_SERVER = "showguide_from_server";
	private static final String LAST_GET_DEGRATE_INFO_TIME = "last_get_degrateinfo_time_v2";
	private static final int MIN_ALL_IN_ONE_VERSION = 259;
	/**
	 * Server-sourced values start at -1, meaning not yet loaded; the getters below fill them
	 * lazily from SimpleKVStore.
	 */
	private int mDegradeValueFromServer = -1;
	private int mLoginType = -1;
	private int mShowGuide = -1;
	private int mWangXinVersion = -1;
	private int mARMPlatForm = -1;// -1为初值,0为非ARM机，1为ARM机
	/**
	 * -1 until first read from SimpleKVStore; afterwards it holds the time of the last successful
	 * server fetch.
	 */
	private long mLastGetDegradeTime = -1;
	/**
	 * Set while a server request is outstanding so repeated status checks do not start parallel
	 * requests; either callback clears it.
	 */
	private boolean mGettingDegrade = false;
	private static DegradeStrategyMgr s_insMgr = new DegradeStrategyMgr();
	private DegradeEventInfoModel mSdkDegradeEventInfo;
	private DegradeEventInfoModel mWangXinApkDegradeEventInfo;
	private String mCrashInfoDir;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Pending timeout probe posted by handleStartLogin, kept so a later start or finish can cancel
	 * it.
	 */
	private Runnable mTimeOutCheck;
	private final static String LOGIN_TIME_OUT_EVENT = "loginTimeOutEvent";
	private final static String LOGIN_FINISH_EVENT = "loginFinishEvent";
	// 登录开始一分钟后仍未结束，即做超时检查
	private final static long LOGIN_TIME_OUT_CHECK_DELAY = 60 * 1000;
	/**
	 * Weak, so the manager does not keep the listener alive; notifications stop once it is
	 * collected.
	 */
	private WeakReference<IDegradeStrategyChangeNotify> mCallbackNotify;
	static final String WANGXING_CRASH_BROADCAST_ACTION = "com.alibaba.mobileim.crash_info";
	static final String EXTRA_CRASH_INFO = "crashInfo";
	static final String EXTRA_APP_ID = "appid";
	/**
	 * Last statuses reported; tryTrigerStatusChange compares against these to decide whether to
	 * notify.
	 */
	private int mApkEnableStatus;// 0表示可用，其他值表示禁用
	private int mSdkEnableStatus;// 0表示可用，其他值表示禁用
	private WXType.WXEnvType mEnvType;
	private String mUserId;
	private int mAppId;

	protected static DegradeStrategyMgr getInstance() {
		return s_insMgr;
	}

	protected void setCurrentUserId(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			mUserId = SimpleKVStore.getStringPrefs("degrade_currentAccount");
			if (!userId.equals(mUserId)) {
				// 账号发生变化,需要更新一次
				SimpleKVStore.setStringPrefs("degrade_currentAccount", userId);
				mUserId = userId;
			}
			getDegradeStrategy(mAppId);
		}
	}

	private DegradeStrategyMgr() {
	}

	/**
	 * Per-version event counters persisted with Java serialization, one instance for the SDK and
	 * one for the APK; the fixed serialVersionUID keeps stored files readable across builds.
	 */
	private static class DegradeEventInfoModel implements Serializable {
		private static final long serialVersionUID = 1L;
		final static int TYPE_SDK = 1;
		final static int TYPE_WANGXINAPK = 2;
		final static long MAX_TIME_INTERVAL = 1000 * 60 * 5;// 距上次计时的崩溃5分钟之内才累计
		final static long MAX_COUNT = 10;
		// 登陆失败时间控制在一天之内,连登录超过两次失败
		final static long LOGIN_FAIL_INTERVAL = 24 * 60 * 60 * 1000;
		private String mVersion;
		private long mLastCrashTime;
		private long mNormalCrashCount;
		private int mUnsatisfiedLinkErrorCount;
		private int mJniExceptionCount;
		private long mFirstLoginFailTime;
		private int mLoginFailCount;
		private int mType;

		/**
		 * Resets every counter and stamps the version the record belongs to; a record whose
		 * version no longer matches is replaced rather than reused.
		 */
		public void Init(String version, int type) {
			this.mVersion = version;
			mLastCrashTime = 0;
			mNormalCrashCount = 0;
			mUnsatisfiedLinkErrorCount = 0;
			mFirstLoginFailTime = 0;
			mLoginFailCount = 0;
			mJniExceptionCount = 0;
			mType = type;
		}

		/**
		 * Checks thresholds in priority order and returns the first hit: link errors >= 6 give
		 * 512, JNI exceptions >= 6 give 1024, normal crashes >= 10 give 4, two or more login
		 * timeouts within a day of the first give 32, otherwise 0. For example 7 link errors and
		 * 12 crashes return 512.
		 */
		public int isEnable() {
			if (mUnsatisfiedLinkErrorCount >= 6) {
				if (DEBUG) {
					WxLog.d(TAG, "mUnsatisfiedLinkErrorCount >="
							+ mUnsatisfiedLinkErrorCount);
				}
				return 512;
			} else if (mJniExceptionCount >= 6) {
				if (DEBUG) {
					WxLog.d(TAG, "mJniExceptionCount >=" + mJniExceptionCount);
				}
				return 1024;
			} else if (mNormalCrashCount >= MAX_COUNT) {
				if (DEBUG) {
					WxLog.d(TAG, "mNormalCrashCount >=" + MAX_COUNT);
				}
				return 4;
			} else if ((System.currentTimeMillis() - mFirstLoginFailTime <= LOGIN_FAIL_INTERVAL)
					&& mLoginFailCount >= 2) {
				if (DEBUG) {
					WxLog.d(TAG, "mLoginFailCount >=" + mLoginFailCount);
				}
				return 32;
			} else {
				if (DEBUG) {
					WxLog.d(TAG, "firstLoginFailTime=" + mFirstLoginFailTime
							+ " count=" + mLoginFailCount);
				}
				return 0;
			}
		}

		public String getVersion() {
			return mVersion;
		}

		public long getLastCrashTime() {
			return mLastCrashTime;
		}

		public void setLastCrashTime(long lastCrashTime) {
			this.mLastCrashTime = lastCrashTime;
		}

		public long getNormalCrashCount() {
			return mNormalCrashCount;
		}

		public void setNormalCrashCount(long normalCrashCount) {
			this.mNormalCrashCount = normalCrashCount;
		}

		public int getUnsatisfiedLinkErrorCount() {
			return mUnsatisfiedLinkErrorCount;
		}

		public void setUnsatisfiedLinkErrorCount(int unsatisfiedLinkErrorCount) {
			this.mUnsatisfiedLinkErrorCount = unsatisfiedLinkErrorCount;
		}
		
		public void setFirstLoginFailTime(long firstLoginTime){
			mFirstLoginFailTime=firstLoginTime;
		}
		public long getFirstLoginFailTime(){
			return mFirstLoginFailTime;
		}
		public void setLoginFailCount(int loginCount){
			mLoginFailCount=loginCount;
		}
		public int getLoginFailCount(){
			return mLoginFailCount;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(" mType=" + mType);
			sb.append(" mVersion=" + mVersion);
			sb.append(" mLastCrashTime=" + mLastCrashTime);
			sb.append(" mNormalCrashCount=" + mNormalCrashCount);
			sb.append(" mUnsatisfiedLinkErrorCount="
					+ mUnsatisfiedLinkErrorCount);
			sb.append(" mJniExceptionCount=" + mJniExceptionCount);
			sb.append(" mFirstLoginFailTime=" + mFirstLoginFailTime);
			sb.append(" mLoginFailCount=" + mLoginFailCount);
			return sb.toString();
		}
	}

	/**
	 * Must run before the other methods, since it sets the app id, environment and storage
	 * directory used by fetching and persistence.
	 */
	protected void init(int appId,WXType.WXEnvType envType) {
		mAppId=appId;
		mEnvType=envType;
		mCrashInfoDir = WXFileTools.getAppPath(IMChannel.getApplication())+DEGRADE_CRASH_INFO_DIR;
		regPackageAddBroadCast();//监听应用的安装与卸载
		regWangXingCrashBroadCast();//监听网信的崩溃、合作伙伴账号登录超时、登录成功事件
		initCrashInfo();//获取崩溃信息
		if(mAppId!=2) {//如果不是全能版才获取服务端指令
			getDegradeStrategy(mAppId);
		}
		//记录状态，如果状态变化就出发通知
		mApkEnableStatus = getWangXinApkEnableStatus();
		// Both snapshots come from cached values because the fetch above only starts a request; a
		// later server reply notifies through tryTrigerStatusChange.
		mSdkEnableStatus = getSDKEnableStatus();
	}

	/**
	 * 同步历史崩溃信息,在异步线程中执行，版本号不一致时重新初始化
	 */
	private void initCrashInfo() {
		// Cleared first so handleDegradeEvent drops events until the background load below assigns
		// fresh records.
		mSdkDegradeEventInfo = null;
		mWangXinApkDegradeEventInfo = null;
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {

			@Override
			public void run() {
				// The path is the directory and file name concatenated; the loaded record is kept
				// only when its version equals the current SDK version code.
				Object objSdk = WXFileTools
						.readObject(mCrashInfoDir+SDK_CRASH_INFO_NAME);
				if (objSdk instanceof DegradeEventInfoModel) {
					mSdkDegradeEventInfo = (DegradeEventInfoModel) objSdk;
					if (!TextUtils.isEmpty(mSdkDegradeEventInfo.getVersion())
							&& mSdkDegradeEventInfo.getVersion().equals(
									IMChannel.getIMVersionCode())) {
					} else {
						//sdk版本变化后重新记录
						mSdkDegradeEventInfo = null;
					}
				}
				// Missing, unreadable or outdated records are replaced by a fresh one and written
				// back at once.
				if (mSdkDegradeEventInfo == null) {
					mSdkDegradeEventInfo = new DegradeEventInfoModel();
					mSdkDegradeEventInfo.Init(IMChannel.getIMVersionCode(), DegradeEventInfoModel.TYPE_SDK);
					WXFileTools.writeObject(mCrashInfoDir,
							SDK_CRASH_INFO_NAME, mSdkDegradeEventInfo);
				}

				// The APK record is keyed on the installed version code as a string, which is "0"
				// when the APK is absent.
				String wxVersion = getWangXinVersion(IMChannel.getApplication())
						+ "";
				Object objWangXinApk = WXFileTools
						.readObject(mCrashInfoDir+WANGXIN_CRASH_INFO_NAME);
				if (objWangXinApk instanceof DegradeEventInfoModel) {
					mWangXinApkDegradeEventInfo = (DegradeEventInfoModel) objWangXinApk;
					if (!TextUtils.isEmpty(mWangXinApkDegradeEventInfo
							.getVersion())
							&& mWangXinApkDegradeEventInfo.getVersion().equals(
									wxVersion)) {
					} else {
						//apk升级后状态会改变
						mWangXinApkDegradeEventInfo = null;
					}
				}
				if (mWangXinApkDegradeEventInfo == null) {
					mWangXinApkDegradeEventInfo = new DegradeEventInfoModel();
					mWangXinApkDegradeEventInfo.Init(wxVersion, DegradeEventInfoModel.TYPE_WANGXINAPK);
					WXFileTools.writeObject(mCrashInfoDir,
							WANGXIN_CRASH_INFO_NAME,
							mWangXinApkDegradeEventInfo);
				}
			}
		});
	}

	/**
	 * 设置状态变化是回调
	 */
	protected void setDegradeChangeNotify(IDegradeStrategyChangeNotify notify) {
		// A null listener is ignored, leaving any previous one in place.
		if (notify != null) {
			mCallbackNotify = new WeakReference<IDegradeStrategyChangeNotify>(notify);
		}
	}

	/**
	 * 状态变化的回调通知
	 */
	private void triggerDegradeStrategyChange(int sdkStatus, int appStatus) {
		if (null != mCallbackNotify) {
			final IDegradeStrategyChangeNotify callBack = mCallbackNotify.get();
			if (callBack != null) {
				if (DEBUG) {
					WxLog.d(TAG, "triggerDegradeStrategyChange sdkStatus="
							+ sdkStatus + " apkStatus=" + appStatus);
				}
				// Runs on whichever thread caused the status change.
				callBack.onStrategyChangeNotify(sdkStatus, appStatus);
			} else {
				if (DEBUG) {
					WxLog.d(TAG, "triggerDegradeStrategyChange notify is null");
				}
			}

		} else {
			if (DEBUG) {
				WxLog.d(TAG, "triggerDegradeStrategyChange callback is null，"
						+ "sdkStatus=" + sdkStatus
						+ " apkStatus=" + appStatus);
			}
		}
	}

	/**
	 * 崩溃时错误处理，错误信息数组里只要有一条包含我们自己的包名，就记为一次sdk崩溃
	 */
	protected void onCrash(String[] errors) {
		if(errors==null) {
			return;
		}
		// Only the first matching line counts, so one crash with many matching frames adds a
		// single event.
		for (String info : errors) {
			if (info.indexOf(PACKAGE_NAME) != -1) {
				handleDegradeEvent(info, DegradeEventInfoModel.TYPE_SDK);
				break;
			}
		}
	}

	/**
	 * 崩溃信息的处理
	 * @param crashinfo   错误信息的关键字符串，包含某些字符串可判断出错类型
	 * @param type        发生崩溃的apk归属(自有apk还是合作伙伴apk)
	 */
	private synchronized void handleDegradeEvent(String crashinfo,int type) {
		// Any other type value leaves the model null and the event is dropped.
		DegradeEventInfoModel degradeInfoModel=null;
		if(type==DegradeEventInfoModel.TYPE_SDK) {
			degradeInfoModel= mSdkDegradeEventInfo;
		}else if(type==DegradeEventInfoModel.TYPE_WANGXINAPK){
			degradeInfoModel=mWangXinApkDegradeEventInfo;
		}
		
		if (degradeInfoModel == null) {
			return;
		}
		// 如果已经被设为禁用了，就不再记crashinfo了
		if (degradeInfoModel.isEnable() != 0) {
			return;
		}

		// Classification order: a string containing UnsatisfiedLinkError, the exact login-timeout
		// marker, the exact login-finish marker, or anything else (null included) counted as a
		// normal crash.
		if (!TextUtils.isEmpty(crashinfo)
				&& crashinfo.indexOf("UnsatisfiedLinkError") != -1) {
			degradeInfoModel.setUnsatisfiedLinkErrorCount(degradeInfoModel
					.getUnsatisfiedLinkErrorCount() + 1);
		} else if(!TextUtils.isEmpty(crashinfo) && crashinfo.equals(LOGIN_TIME_OUT_EVENT)) {
			//第一次登陆失败速记,距第一次登陆失败超过一天清空数据
			if(degradeInfoModel.getFirstLoginFailTime()==0) {
				degradeInfoModel.setFirstLoginFailTime(System.currentTimeMillis());
			}else if(System.currentTimeMillis()-degradeInfoModel.getFirstLoginFailTime()>DegradeEventInfoModel.LOGIN_FAIL_INTERVAL) {
				degradeInfoModel.setFirstLoginFailTime(System.currentTimeMillis());
				degradeInfoModel.setLoginFailCount(0);
			}
			// Example: timeouts at 0h and 3h make the count 2, so isEnable returns 32; a third at
			// 30h restarts the window with count 1.
			degradeInfoModel.setLoginFailCount(degradeInfoModel.getLoginFailCount()+1);
		} else if(!TextUtils.isEmpty(crashinfo) && crashinfo.equals(LOGIN_FINISH_EVENT)) {
			//登陆成功，清除登陆失败记录
			degradeInfoModel.setFirstLoginFailTime(0);
			degradeInfoModel.setLoginFailCount(0);
		}else if (System.currentTimeMillis()
				- degradeInfoModel.getLastCrashTime() < DegradeEventInfoModel.MAX_TIME_INTERVAL) {
			degradeInfoModel.setNormalCrashCount(degradeInfoModel
					.getNormalCrashCount() + 1);
		} else {
			degradeInfoModel.setLastCrashTime(System.currentTimeMillis());
			degradeInfoModel.setNormalCrashCount(1);
		}
		
		// Persisted after every accepted event so counts survive process restarts.
		if(type==DegradeEventInfoModel.TYPE_SDK) {
			WXFileTools.writeObject(mCrashInfoDir, SDK_CRASH_INFO_NAME,degradeInfoModel);
		}else if(type==DegradeEventInfoModel.TYPE_WANGXINAPK){
			WXFileTools.writeObject(mCrashInfoDir,WANGXIN_CRASH_INFO_NAME,degradeInfoModel);
		}


		if (DEBUG && degradeInfoModel != null) {
			WxLog.d(TAG, degradeInfoModel.toString());
		}
		// Re-evaluates both statuses, which may notify the listener.
		tryTrigerStatusChange();
	}

	/**
	 * 登录超时检查：请求一次外网，如果请求失败，则认为网络或2g等太坏了，不能归因为我们
	 */
	protected synchronized void handleStartLogin() {
		// Cancels a probe from an earlier login so only the latest login is timed.
		if (mTimeOutCheck != null) {
			mHandler.removeCallbacks(mTimeOutCheck);
			mTimeOutCheck = null;
		}
		// Runs on the main looper 60 seconds later unless handleLoginFinish removed it. A
		// reachable public site means the network works, so the stalled login is recorded as a
		// timeout: under the APK record when IMChannel.sAppId is 2, otherwise under the SDK
		// record.
		mTimeOutCheck = new Runnable() {

			@Override
			public void run() {
				HttpChannel.getInstance().asyncGetRequest(
						"http://www.baidu.com", new IWxCallback() {

							@Override
							public void onSuccess(Object... result) {
								if(IMChannel.sAppId==2) {
									handleDegradeEvent(LOGIN_TIME_OUT_EVENT, DegradeEventInfoModel.TYPE_WANGXINAPK);
								}else{
									handleDegradeEvent(LOGIN_TIME_OUT_EVENT, DegradeEventInfoModel.TYPE_SDK);
								}
							}

							@Override
							public void onProgress(int progress) {

							}

							@Override
							public void onError(int errCode, String desc) {
								// 尝试访问另外一个，如果再失败则认为网络或2g，不能归因于我们
								HttpChannel.getInstance().asyncGetRequest(
										"http://www.taobao.com",
										new IWxCallback() {

											@Override
											public void onSuccess(
													Object... result) {
												if(IMChannel.sAppId==2) {
													handleDegradeEvent(LOGIN_TIME_OUT_EVENT, DegradeEventInfoModel.TYPE_WANGXINAPK);
												}else{
													handleDegradeEvent(LOGIN_TIME_OUT_EVENT, DegradeEventInfoModel.TYPE_SDK);
												}
											}

											@Override
											public void onProgress(int progress) {

											}

											// Both probes failing records nothing.
											@Override
											public void onError(int errCode,
													String desc) {

											}
										});
							}
						});
			}
		};
		mHandler.postDelayed(mTimeOutCheck, LOGIN_TIME_OUT_CHECK_DELAY);
	}

	/**
	 * 登录结束，按结果码决定是否强制降级sdk，并且清理计时器（内部包含登录时间等action）
	 */
	protected synchronized void handleLoginFinish(int resCode) {
		// Result code 34 outside app id 2 sets bit 2 of the server value, which getSDKEnableStatus
		// reads as a server-side SDK degrade: 0 becomes 2 and is persisted, and if the bit is
		// already set nothing changes.
		if (IMChannel.sAppId!=2 && resCode == 34) {
			// 强制去拉取降级
			WxLog.i(TAG, "force get degrade Info ");
			int oldDegrade = mDegradeValueFromServer;
			int temp = mDegradeValueFromServer | 2;
			if (temp != oldDegrade) {
				mDegradeValueFromServer = temp;
				// The in-memory value is already updated, so this recheck sees the new bit before
				// it is persisted.
				tryTrigerStatusChange();
				SimpleKVStore.setIntPrefs(DEGRADE_INFO_FROM_SERVER,
						temp);
				WxLog.i(TAG, "force get degrade Info new value="
						+ mDegradeValueFromServer);
			}
		}

		// Removing the pending probe keeps a finished login from ever being counted as a timeout.
		if (mTimeOutCheck != null) {
			mHandler.removeCallbacks(mTimeOutCheck);
			mTimeOutCheck = null;
		}
		// Every finish, whatever resCode, clears the login-failure record of the matching type,
		// unless that record already reports a non-zero status.
		if(IMChannel.sAppId==2) {
			handleDegradeEvent(LOGIN_FINISH_EVENT,DegradeEventInfoModel.TYPE_WANGXINAPK);
		}else{
			handleDegradeEvent(LOGIN_FINISH_EVENT,DegradeEventInfoModel.TYPE_SDK);
		}
	}

	/**
	 * 获取sdk降级状态，0为正常 非0是异常
	 */
	protected int getSDKEnableStatus() {
		// Checks run in priority order and the first non-zero reason wins: non-ARM gives 2, server
		// bit 2 gives 16, then the crash record's isEnable value.
		if (!isARMEABI()) {
			String eventTag="降级_sdk_DISABLE_PLATFORM";
			if(!commitTBSEventMap.containsKey(eventTag)) {
				TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//非ARM机
				commitTBSEventMap.put(eventTag, "");
			}
			return 2;
		}
		// May start a throttled background fetch; the check below still uses the cached value.
		getDegradeStrategy(IMChannel.sAppId);
		if ((getDegradeFromServer() & 2) == 2) {
			String eventTag="降级_sdk_DISABLE_FROM_SRV_CONFIG";
			if(!commitTBSEventMap.containsKey(eventTag)) {
				TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//服务端降级
				commitTBSEventMap.put(eventTag, "");
			}
			return 16;
		}
		// Once the first login failure is over a day old, login and crash counters are reset in
		// memory; the file is rewritten only when the next accepted event persists the record.
		if (mSdkDegradeEventInfo !=null) {
			long firstLoginFailTime=mSdkDegradeEventInfo.getFirstLoginFailTime();
			if (firstLoginFailTime > 0
					&& System.currentTimeMillis() - firstLoginFailTime > DegradeEventInfoModel.LOGIN_FAIL_INTERVAL) {
				//如果距第一次登陆失败超过一天,清空登陆失败记录和crash记录
				mSdkDegradeEventInfo.setFirstLoginFailTime(0);
				mSdkDegradeEventInfo.setLoginFailCount(0);
				mSdkDegradeEventInfo.setLastCrashTime(0);
				mSdkDegradeEventInfo.setNormalCrashCount(0);
			}
		}
		
		if(mSdkDegradeEventInfo!=null) {
			int crashStatus = mSdkDegradeEventInfo.isEnable();
			if (crashStatus != 0) {
				String eventTag="降级_sdk_"+crashStatus;
				if(!commitTBSEventMap.containsKey(eventTag)) {
					TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//crash
					commitTBSEventMap.put(eventTag, "");
				}
				return crashStatus;
			}
		}
		return 0;
	}

	/**
	 * 获取网信apk降级状态，0为正常，非0为降级原因
	 */
	protected int getWangXinApkEnableStatus() {

		// Order: non-ARM gives 2, server bit 1 gives 16, a missing APK gives 8 with the guide bit
		// set or 128 without, a version below 259 gives 1 or 256 likewise, then the crash record.
		// Example: installed version 250 with the default guide value 1 returns 1.
		if (!isARMEABI()) {
			String eventTag="降级_apk_DISABLE_PLATFORM";
			if(!commitTBSEventMap.containsKey(eventTag)) {
				TBSWrapper.commitTBSEvent(24215, "合体",eventTag);//非ARM机
				commitTBSEventMap.put(eventTag, "");
			}
			return 2;
		}
		getDegradeStrategy(IMChannel.sAppId);
		if ((getDegradeFromServer() & 1) == 1) {
			String eventTag="降级_apk_DISABLE_FROM_SRV_CONFIG";
			if(!commitTBSEventMap.containsKey(eventTag)) {
				TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//服务端降级
				commitTBSEventMap.put(eventTag, "");
			}
			return 16;
		}
		int wxVersion = getWangXinVersion(IMChannel.getApplication());
		if (wxVersion == 0) {
			if ((getShowGuideFromServer() & 1) == 1) {
				String eventTag="降级_apk_DISABLE_NO_WANGXING_APK";
				if(!commitTBSEventMap.containsKey(eventTag)) {
					TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//未安装网信
					commitTBSEventMap.put(eventTag, "");
				}
				return 8;
			} else {
				String eventTag="降级_apk_DISABLE_NO_GUIDE_NO_WANGXING_APK";
				if(!commitTBSEventMap.containsKey(eventTag)) {
					TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//未安装网信且不引导
					commitTBSEventMap.put(eventTag, "");
				}
				return 128;
			}
		} else if(wxVersion<MIN_ALL_IN_ONE_VERSION){
			if ((getShowGuideFromServer() & 1) == 1) {
				String eventTag="降级_apk_DISABLE_VERSION_OLD";
				if(!commitTBSEventMap.containsKey(eventTag)) {
					TBSWrapper.commitTBSEvent(24215, "合体", "降级_apk_DISABLE_VERSION_OLD");//网信版本过旧
					commitTBSEventMap.put(eventTag, "");
				}
				return 1;
			}else{
				String eventTag="降级_apk_DISABLE_NO_GUIDE_VERSION_OLD";
				if(!commitTBSEventMap.containsKey(eventTag)) {
					TBSWrapper.commitTBSEvent(24215, "合体",eventTag );//网信版本过旧且不引导
					commitTBSEventMap.put(eventTag, "");
				}
				return 256;
			}
		}
			
		if(mWangXinApkDegradeEventInfo!=null) {
			long firstLoginFailTime=mWangXinApkDegradeEventInfo.getFirstLoginFailTime();
			if (firstLoginFailTime > 0
					&& System.currentTimeMillis() - firstLoginFailTime > DegradeEventInfoModel.LOGIN_FAIL_INTERVAL) {
				//如果距第一次登陆失败超过一天,清空登陆失败记录和crash记录
				mWangXinApkDegradeEventInfo.setFirstLoginFailTime(0);
				mWangXinApkDegradeEventInfo.setLoginFailCount(0);
				mWangXinApkDegradeEventInfo.setLastCrashTime(0);
				mWangXinApkDegradeEventInfo.setNormalCrashCount(0);
			}
			int crashStatus = mWangXinApkDegradeEventInfo.isEnable();
			if (crashStatus != 0) {
				String eventTag="降级_apk_"+crashStatus;
				if(!commitTBSEventMap.containsKey(eventTag)) {
					TBSWrapper.commitTBSEvent(24215, "合体","降级_apk_" + crashStatus);// 网信crash
					commitTBSEventMap.put(eventTag, "");
				}
				return crashStatus;
			}
		}
		return 0;
	}
	
	/**
	 * Tags already sent, so each statistics event is committed once per process; synchronized
	 * because status checks run from several threads.
	 */
	private Map<String, String> commitTBSEventMap = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Fetches server settings only when the last successful fetch is over 24 hours old and a user
	 * id is known.
	 */
	private void getDegradeStrategy(int appId) {
		if (mLastGetDegradeTime == -1) {
			mLastGetDegradeTime = SimpleKVStore
					.getLongPrefs(LAST_GET_DEGRATE_INFO_TIME);
		}
		// Example: a success stored 23 hours ago returns here, while after 25 hours a request is
		// built. The timestamp advances only on a successful reply, so failures are retried on the
		// next check.
		if ((System.currentTimeMillis() - mLastGetDegradeTime) <= 24 * 60 * 60 * 1000) {
			return;
		}

		final StringBuilder sb = new StringBuilder();
		try {
			if(TextUtils.isEmpty(mUserId)) {
				mUserId = SimpleKVStore
						.getStringPrefs("degrade_currentAccount");
			}
			if(TextUtils.isEmpty(mUserId)) {
				WxLog.w(TAG, "getDegradeStrategy userid is empty");
				return;
			}

			if(mEnvType.getValue()==WXType.WXEnvType.daily.getValue()) {
				sb.append("http://10.125.200.77/userconfig/get?");
			}else{
				sb.append("http://op.im-config.example/userconfig/get?");
			}
			sb.append("version=" + IMChannel.getIMVersion());
			sb.append("&devtype=8");
			sb.append("&phone=").append(Build.BRAND).append("&osver="+ Build.VERSION.RELEASE);
			try {
				sb.append("&uid=" + URLEncoder.encode(mUserId, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
			sb.append("&appid=" + appId);
			sb.append("&querytype=sdk");
		}catch(Exception e) {
			WxLog.w(TAG, e);
		}
		// The reply must be a single JSON string; retcode 0 updates and persists sdk, logintype
		// and guide, then rechecks statuses.
		IWxCallback cb = new IWxCallback() {

			@Override
			public void onSuccess(Object... result) {
				mGettingDegrade = false;
				if (result != null && result.length == 1) {
					try {
						TBSWrapper.commitTBSEvent(24215, "合体","降级_getDegradeSuccess");
						WxLog.d(TAG, (String) result[0]);
						// Stamped before parsing, so a malformed reply still suppresses refetching
						// for a day.
						mLastGetDegradeTime = System.currentTimeMillis();
						SimpleKVStore.setLongPrefs(LAST_GET_DEGRATE_INFO_TIME,
								mLastGetDegradeTime);
						JSONObject jo = new JSONObject((String) result[0]);
						if (jo.getInt("retcode") == 0) {

							mDegradeValueFromServer = jo.getInt("sdk");
							SimpleKVStore.setIntPrefs(DEGRADE_INFO_FROM_SERVER,
									mDegradeValueFromServer);
							mLoginType = jo.getInt("logintype");
							SimpleKVStore.setIntPrefs(LOGIN_TYPE_FROM_SERVER,
									mLoginType);
							mShowGuide = jo.getInt("guide");
							SimpleKVStore.setIntPrefs(SHOW_GUIDE_FROM_SERVER,
									mShowGuide);
							tryTrigerStatusChange();//以防服务端降级指令
						}
					} catch (JSONException e) {
						WxLog.e("WxException", e.getMessage(), e);
					}
				}
			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void onError(int errCode, String desc) {
				mGettingDegrade = false;
				TBSWrapper.commitTBSEvent(24215, "合体","降级_getDegradeFailed");
			}
		};
		WxLog.d(TAG,sb.toString());
		// The URL is built before this check, but only one request is in flight at a time.
		if (mGettingDegrade) {
			return;
		}
		mGettingDegrade = true;
		HttpChannel.getInstance().asyncGetRequest(sb.toString(), cb);
	}


	/**
	 * 判断是否为ARM机型，x86和mips机型视为非ARM
	 */
	private boolean isARMEABI() {
		// Computed once and cached. An empty ABI counts as ARM, and a reflection failure yields
		// "Unknown", which is neither x86 nor mips, so it also counts as ARM.
		if (mARMPlatForm == -1) {
			String os = _getFieldReflectively(new Build(), "CPU_ABI");
			if (!TextUtils.isEmpty(os)) {
				if (os.compareToIgnoreCase(X86) != 0
						&& os.compareToIgnoreCase(MIPS) != 0) {
					mARMPlatForm = 1;
				} else {
					mARMPlatForm = 0;
				}
			} else {
				// 获取不到cpu类型时按ARM机处理
				mARMPlatForm = 1;
			}
		}
		if (mARMPlatForm == 0) {
			return false;
		}
		return true;
	}

	private String _getFieldReflectively(Build build, String field) {
		try {
			return Build.class.getField(field).get(build).toString();
		} catch (Exception e) {
			return "Unknown";
		}
	}

	/**
	 * 监听网信apk的安装、卸载与升级，变化后重新获取网信版本并检查降级状态
	 */
	private void regPackageAddBroadCast() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		intentFilter.addDataScheme("package");
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (!TextUtils.isEmpty(action)
						&& (action.equals(Intent.ACTION_PACKAGE_ADDED)
								|| action.equals(Intent.ACTION_PACKAGE_REMOVED) || action
									.equals(Intent.ACTION_PACKAGE_REPLACED))) {
					// Strips the eight-character "package:" scheme prefix from the intent data to
					// get the package name.
					String packageName = intent.getDataString().substring(8);
					if (packageName.equals(PACKAGE_NAME)) {
						if (DEBUG) {
							WxLog.d(TAG, "package broadcast action=" + action);
						}
						// Drops the cached version so the recheck queries PackageManager again.
						mWangXinVersion = -1;
						tryTrigerStatusChange();
						if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
							TBSWrapper.commitTBSEvent(24215, "合体", "降级_apk_REMOVED_PACKAGE");// 网信卸载
						}
					}
				}

			}
		};
		IMChannel.getApplication().registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * 注册网信主动发出的崩溃信息
	 */
	private void regWangXingCrashBroadCast() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WANGXING_CRASH_BROADCAST_ACTION);
		BroadcastReceiver mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(DEBUG) {
					WxLog.w(TAG, "onReceive "+WANGXING_CRASH_BROADCAST_ACTION);
				}
				//非全能版如果网信未升级，将不收集网信的crash
				if(getWangXinVersion(IMChannel.getApplication())<MIN_ALL_IN_ONE_VERSION) {
					return;
				}
				// A missing app id extra defaults to 2, which files the event under the APK
				// record; any other id goes to the SDK record.
				int appId=intent.getIntExtra(EXTRA_APP_ID,2);
				int type=DegradeEventInfoModel.TYPE_SDK;
				if(appId==2) {
					type=DegradeEventInfoModel.TYPE_WANGXINAPK;
				}
				handleDegradeEvent(intent.getStringExtra(EXTRA_CRASH_INFO),type);
			}
		};
		IMChannel.getApplication().registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Cached after the first lookup; 0 means not installed or no context, and the package receiver
	 * resets the cache to -1.
	 */
	private int getWangXinVersion(Context context) {
		if (context == null) {
			return 0;
		}
		if (mWangXinVersion == -1) {
			PackageManager pm = context.getPackageManager();
			try {
				mWangXinVersion = pm.getPackageInfo(PACKAGE_NAME, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				mWangXinVersion = 0;
			}
		}
		return mWangXinVersion;
	}

	/**
	 * 要么过期时从服务器获取，下次启动直接用缓存
	 */
	private int getDegradeFromServer() {
		// Defaults to 0, meaning no server degrade bits, when nothing is stored.
		if (mDegradeValueFromServer == -1) {
			mDegradeValueFromServer = SimpleKVStore.getIntPrefs(
					DEGRADE_INFO_FROM_SERVER, 0);
		}
		return mDegradeValueFromServer;
	}

	/**
	 * 要么过期时从服务器获取，下次启动直接用缓存
	 */
	private int getLoginTypeFromServer() {
		if (mLoginType == -1) {
			mLoginType = SimpleKVStore.getIntPrefs(LOGIN_TYPE_FROM_SERVER);
		}
		return mLoginType;
	}

	/**
	 * 要么过期时从服务器获取，下次启动直接用缓存
	 */
	private int getShowGuideFromServer() {
		if (mShowGuide == -1) {
			// Defaults to 1, so without server data the guide bit counts as set.
			mShowGuide = SimpleKVStore.getIntPrefs(SHOW_GUIDE_FROM_SERVER,1);
		}
		return mShowGuide;
	}

	/**
	 * Recomputes both statuses and notifies only when either differs from the last snapshot.
	 * Example: an SDK record reaching 10 crashes turns SDK status 0 into 4 and fires once.
	 */
	private void tryTrigerStatusChange() {
		int apkStatus = getWangXinApkEnableStatus();
		int sdkStatus = getSDKEnableStatus();
		if (apkStatus != mApkEnableStatus || sdkStatus != mSdkEnableStatus) {
			mApkEnableStatus = apkStatus;
			mSdkEnableStatus = sdkStatus;
			triggerDegradeStrategyChange(sdkStatus, apkStatus);
		}
	}
	
	/**
	 * Stores the user id, which may start a server fetch, then answers from the cached login type:
	 * 0 never allows it, 1 only when the APK status is 0, 2 always, any other value never.
	 */
	protected boolean canLoginImmediately(String userId) {
		setCurrentUserId(userId);
		int loginType=getLoginTypeFromServer();
		if (DEBUG) {
			WxLog.d(TAG, "canLoginImmediately loginType="+loginType+" userid="+userId);
		}
		if(loginType==0)
			return false;
		if(loginType==1)
			return getWangXinApkEnableStatus()==0;
		if(loginType==2)
			return true;
		return false;
	}
}
