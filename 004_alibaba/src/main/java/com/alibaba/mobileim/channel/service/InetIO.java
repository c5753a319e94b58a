/*
 * Bridges Java callers and the native messaging library for one or more accounts. login and logout
 * requests, and most login results coming back from native, are posted to a private HandlerThread
 * and handled there in order; pushed actions and responses go to InetPush or to the caller's
 * callback directly. The login, logout, state, init and async-call wrappers encode the account
 * with Base64Util.fetchEcodeLongUserId before calling native, and callbacks decode it to find the
 * WXContextDefault in WXContextManager. Each java_n* wrapper catches Throwable around its native
 * call. login must run before native reports an account as logining, since handleDoLogining reads
 * the LoginParam that login stored.
 */
package com.alibaba.mobileim.channel.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.exception.WXRuntimeException;
import com.alibaba.wxlib.jnilib.CallJNI;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.Base64Util;
import com.alibaba.wxlib.util.SysUtil;
import com.alibaba.wxlib.util.ut.UTWrapper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that also registers as a DumpCenter listener, so a dump request can
 * switch on debug logging, upload logs or print per-account state.
 */
public final class InetIO implements DumpCenter.IDumpListener {

	private static final String TAG = "InetIO";

	/**
	 * The holder idiom creates the instance on the first call, and JVM class initialisation makes
	 * that creation happen once even with concurrent callers.
	 */
	public static InetIO getInstance() {
		return InetIOInstanceHolder.instance;
	}

	private Map<Integer, IWXSysListener> mSysListeners;

	/**
	 * Written by login on the caller's thread and read by handleDoLogining on InetIOThread and by
	 * dump, hence a concurrent map; a second login for the same account replaces the earlier
	 * entry.
	 */
	private Map<String, LoginParam> mLoginParams;// key:account

	/**
	 * Built once per process and not stored anywhere, so each process start yields a different
	 * value; launchLogin falls back to it when the LoginParam has no uuid.
	 */
	private String gInstallUUID;

	/**
	 * Bound to the InetIOThread looper, so login and logout requests and the posted native results
	 * run one at a time on that thread in the order they were sent.
	 */
	private Handler mHandler;

	private static class InetIOInstanceHolder {
		public static InetIO instance = new InetIO();
	}

	private InetIO() {
		// In the process SysUtil.isTCMSServiceProcess identifies, the constructor returns here, so
		// mHandler, both maps and gInstallUUID stay null and no dump listener is added.
		if (SysUtil.isTCMSServiceProcess(SysUtil.sApp)) { // tcms进程不需要监听
			return;
		}
		DumpCenter.addListener(this);

		// The thread must be started before getLooper, which waits until the thread has prepared
		// its looper.
		HandlerThread thread = new HandlerThread("InetIOThread");
		thread.start();
		mHandler = new InetIOHandler(thread.getLooper());
		mSysListeners = new ConcurrentHashMap<Integer, IWXSysListener>();

		Random random = new Random();
		// The UUID is built straight from two random longs, so unlike UUID.randomUUID its version
		// and variant bits are not set.
		gInstallUUID = new UUID(random.nextLong(), random.nextLong()).toString();

		mLoginParams = new ConcurrentHashMap<String, LoginParam>();
	}

	/**
	 * Returns the native state for the account, or 0 when the account is null or the native call
	 * throws; getStateName shows 0 as IDLE.
	 */
	public int getLoginState(String lAccount) {
		return java_ngetLoginState(lAccount);
	}

	// ///////handler///////////////////
	private static final int IDLE = 0;
	/**
	 * These state values are read only by getStateName, to label what getLoginState returns.
	 */
	private static final int LOGINED = 1;
	private static final int LOGINING = 2;

	/**
	 * WHAT_DO_* codes carry requests from login and logout; WHAT_RSP_* codes carry results posted
	 * from the native callbacks; InetIOHandler switches on them.
	 */
	private static final int WHAT_DO_LOGIN = 1;
	private static final int WHAT_DO_LOGOUT = 2;
	private static final int WHAT_RSP_LOGINED = 3;
	private static final int WHAT_RSP_LOGINFAIL = 4;
	private static final int WHAT_RSP_RELOGIN_SUCCESS = 5;
	private static final int WHAT_RSP_LOGINING = 6;
	private static final int WHAT_RSP_UPDATE_DATA = 7;

	@Override
	public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		// The subcommand is read from args[1]. For example, args {x, "uploadLog", "7"} uploads
		// logs under the name uploadLog7, and any other subcommand prints mode and login state.
		if ((args.length >= 2) && "debug".equals(args[1])) { // 用于动态输出debug
																// sdk日志
			writer.println("trun on debug mode.");
			// Switches on debug output in three places at once: the Java flag, the WxLog level and
			// the native library.
			IMChannel.DEBUG = true;
			WxLog.initLogLevel(Log.DEBUG);
			java_nsetDebugFlag(true);
		} else if ((args.length >= 3) && "uploadLog".equals(args[1])) {
			writer.println("uploadLog, fileName is uploadLog_" + args[2]);
			WxLog.uploadIMLog("uploadLog" + args[2], new IWxCallback() {

				@Override
				public void onSuccess(Object... result) {
					WxLog.d(TAG, "uploadLog ok.");
				}

				@Override
				public void onProgress(int progress) {

				}

				@Override
				public void onError(int code, String info) {
					WxLog.d(TAG, "uploadLog failed.");
				}
			});
		} else {
			writer.println("Channel Info:");
			writer.println("  branch:release-openimsdk-2.0.2");
			writer.println("  commit:2e5dedd1babd2912813148bb6809e533ab2563e5");
			// getInetModeConfig may call into native and read preferences the first time it runs.
			writer.println("  inetmode:" + getInetModeConfig());

			writer.println("LoginParams:");
			// A ConcurrentHashMap iterator does not throw ConcurrentModificationException if login
			// adds an account while the dump is printing.
			for (Map.Entry<String, LoginParam> p : mLoginParams.entrySet()) {
				writer.println("  " + p.getKey() + " login status:" + getLoginState(p.getKey()));
				writer.println("  " + p.getValue().toString());
			}
		}
	}

	/**
	 * Runs on InetIOThread. Its synchronized handleMessage locks the handler object, which is a
	 * different lock from the one the synchronized InetIO methods take.
	 */
	private class InetIOHandler extends Handler {

		private InetIOHandler(Looper looper) {
			super(looper);
		}

		@Override
		public synchronized void handleMessage(Message msg) {

			Bundle data = msg.getData();
			// msg.obj always holds the account context. For logout it is the IEgoAccount passed to
			// logout, which is why the cast to WXContextDefault is needed.
			WXContextDefault ctx = (WXContextDefault) msg.obj;

			if (msg.what == WHAT_RSP_UPDATE_DATA) {
				String userId = data.getString("userId");
				String key = data.getString("key");
				String value = data.getString("value");
				handleUpdateData(ctx.getAccount(), userId, key, value);
				return;
			}

			if (msg.what == WHAT_RSP_LOGINING) {
				handleDoLogining(ctx.getAccount());
				return;
			}

			if (msg.what == WHAT_RSP_LOGINED) {
				// This branch does not use ctx; handleLoginSuccess looks the context up again from
				// the encoded account in param[0].
				String[] sparam = data.getStringArray("param");
				String[] loginsrvs = data.getStringArray("loginsrvs");
				long srvtime = data.getLong("srvtime");
				long successTime = data.getLong("successTime");
				handleLoginSuccess(sparam, loginsrvs, srvtime, successTime);
				return;
			}

			if (msg.what == WHAT_RSP_RELOGIN_SUCCESS) {
				handleReconnLoginSuccess(ctx.getAccount());
				return;
			}

			if (msg.what == WHAT_RSP_LOGINFAIL) {
				int code = data.getInt("code");
				String errstr = data.getString("errstr");
				String pwtoken = data.getString("pwtoken");
				String newestVer = data.getString("newestVer");
				String newverUrl = data.getString("newverUrl");
				String authUrl = data.getString("authUrl");
				handleLoginFail(ctx.getAccount(), code, errstr, pwtoken, newestVer, newverUrl, authUrl);
				return;
			}

			if (msg.what == WHAT_DO_LOGOUT) {
				int wl_appId = msg.arg1;
				// logout packs the boolean into arg2 as 1 or 0.
				boolean allAccount = (msg.arg2 == 1) ? true : false;
				handleLogout(ctx, wl_appId, allAccount);
				return;
			}

			if (msg.what == WHAT_DO_LOGIN) {
				LoginParam param = data.getParcelable("param");
				// Must come first: it sets the listener on ctx and throws WXRuntimeException if
				// there is none, so InetPush and native login are never reached for a context that
				// has no listener.
				registerWxBinder(ctx, param);
				InetPush.getInstance().setWXConetxt(ctx);
				launchLogin(ctx, param);
				return;
			}
		}
	}

	/**
	 * Any value other than the three state constants gives UNKNOWN STATE.
	 */
	@SuppressWarnings("unused")
	private String getStateName(int state) {
		switch (state) {
		case IDLE:
			return "IDLE";
		case LOGINED:
			return "LOGINED";
		case LOGINING:
			return "LOGINING";
		default:
			return "UNKNOWN STATE";
		}
	}

	// /////////////Native call java////////////////////
	private synchronized void responseSuccessWrapper(String lAccount, int cmdid, byte[] reqdata, byte[] rspdata,
			IIChannelCallback cb) {
		// The native side calls this to deliver a response. Any Throwable from the callback is
		// caught and logged so it never unwinds into native code.
		try {
			WxLog.i(TAG, "ResponseSuccess, cmdid:" + cmdid);
			cb.ResponseSuccess(cmdid, rspdata);
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题,responseSuccessWrapper cmdid:" + cmdid, e);
		}
	}

	/**
	 * Gives the callback the command id, the error code and the original request bytes, with the
	 * same Throwable guard as the success path.
	 */
	private synchronized void responseFailWrapper(String lAccount, int cmdid, int errcode, byte[] reqdata,
			IIChannelCallback cb) {
		try {
			WxLog.i(TAG, "responseFailWrapper, errcode:" + errcode);
			cb.ResponseFail(cmdid, errcode, reqdata);
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题,responseFailWrapper cmdid:" + cmdid, e);
		}
	}

	// ////////////////java call native///////////////////////

	private native void nasyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, IIChannelCallback obj,
			int appId, int msgCollectionType);

	/**
	 * A null account raises a monitor alarm and returns without calling native, so the callback is
	 * never invoked for that call. WXRuntimeException is swallowed silently and other Throwables
	 * are only logged, so nothing is thrown despite the declared RuntimeException.
	 */
	private void java_nasyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, IIChannelCallback obj, int appId,
			int msgCollectionType) throws RuntimeException {
		try {
			if (lAccount == null) {
				AppMonitorWrapper.alarmCommitFail("Native", "getWXContext", "-1", "nasyncCall account is null");
				if (IMChannel.DEBUG) {
					WxLog.e(TAG, "nasyncCall account is null");
				}
				return;
			}
			nasyncCall(Base64Util.fetchEcodeLongUserId(lAccount), cmdid, reqparam, ts, obj, appId, msgCollectionType);
		} catch (Throwable e) {
			if (!(e instanceof WXRuntimeException)) {
				WxLog.e(TAG, "nasyncCall err=" + e.getMessage());
			}
		}
	}

	/**
	 * Holds the InetIO lock for the whole call. Note the different argument order: here the
	 * callback comes last, while java_nasyncCall takes it before appId.
	 */
	public synchronized void asyncCall(String lAccount, int cmdid, byte[] reqparam, int ts, int appId,
			int msgCollectionType, int ackFlag, IIChannelCallback obj) throws Exception {
		WxLog.d(TAG, "asyncCall， cmdid：" + cmdid + " appId:" + appId + " bizId:" + msgCollectionType);
		java_nasyncCall(lAccount, cmdid, reqparam, ts, obj, appId, msgCollectionType);
	}

	// /////////////recv msg....//////////////////////////
	private synchronized void doAction(String lAccount, String userId, int cmdid, byte[] reqdata, int msgCollectionType,
			int notifyAppId, long uuid) {
		// Called from native with an encoded account. Everything is wrapped so that a Java
		// exception cannot reach the native caller.
		try {
			WxLog.d(TAG, "doAction， cmdid：" + cmdid + " NotifyAppId:" + notifyAppId + " bizId:" + msgCollectionType
					+ " uuid:" + uuid);
			// A uuid of 0 is replaced by the current time in milliseconds, so InetPush always
			// receives a nonzero id.
			if (uuid == 0)
				uuid = System.currentTimeMillis();
			// The account arrives encoded and must be decoded before the context lookup.
			WXContextDefault ctx = WXContextManager.getInstance().getWXContext(
					Base64Util.fetchDecodeLongUserId(lAccount));
			if (null == ctx) {
				WxLog.e(TAG, "doAction get null ctx.");
				return;
			}

			// force-disconnect command
			if (cmdid == 16908293) {
				InetPush.getInstance().forceDisconnect(ctx, reqdata);
			} else {
				InetPush.getInstance().doAction(ctx, msgCollectionType, cmdid, reqdata, uuid, true);
			}
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, doAction cmdid:" + cmdid, e);
		}
	}

	private InetPush inetPush;

	/**
	 * Called on a native thread. The success metric is recorded before the message is built, so it
	 * is counted even if posting fails. The string array is copied into a Bundle and handled later
	 * by handleLoginSuccess on InetIOThread.
	 */
	private void loginSuccess(String[] param, final String[] loginsrvs, final long srvtime, final long successTime) {
		AppMonitorWrapper.alarmCommitSuccessWithNetStatus("Login_InetIO", "login");
		try {
			Message msg = mHandler.obtainMessage();
			msg.what = WHAT_RSP_LOGINED;
			Bundle data = new Bundle();
			data.putStringArray("param", param);
			data.putStringArray("loginsrvs", loginsrvs);
			data.putLong("srvtime", srvtime);
			data.putLong("successTime", successTime);
			msg.setData(data);
			WXContextDefault ctx = WXContextManager.getInstance().getWXContext(
					Base64Util.fetchDecodeLongUserId(param[0]));
			msg.obj = ctx;
			mHandler.sendMessage(msg);
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题 loginSuccess", e);
		}
	}

	/**
	 * Only the three keys below are passed to InetIOThread. Every other key is handled right here
	 * on the calling native thread. Since the keys are distinct, at most one later branch runs
	 * even though they do not return.
	 */
	private void updateData(String lAccount, String userId, String key, String value) {
		WxLog.v(TAG, "updateData, lAccout:" + lAccount + " userId:" + userId + " key:" + key + " value:" + value);

		// 在回调给比较耗时的放在InetIO线程中去做
		if ("renewal_session".equals(key) || "ChannelUsed".equals(key) || "track".equals(key)) {
			try {
				Message msg = mHandler.obtainMessage();
				msg.what = WHAT_RSP_UPDATE_DATA;
				Bundle data = new Bundle();
				data.putString("userId", userId);
				data.putString("key", key);
				data.putString("value", value);
				msg.setData(data);
				msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, updateData key:" + key, e);
			}
			return;
		}

		if ("connstatus".equals(key)) {
			IMChannel.handleDebugData(key, value);
			return;
		}

		if ("usertrack".equals(key)) {
			UTWrapper.commitCustomUTEvent("Page_native", 65150, false, value, "", "", null);
		}

		// Marks the channel private, then sends the refreshed private channel number to native. An
		// empty number is only logged and nothing is sent.
		if ("key_setPrivate".equals(key)) {
			IMChannel.setChannelPublic(false);
			String channelNo = VConnManager.getInstance().refreshPrivateChannelNo();
			if (!TextUtils.isEmpty(channelNo)) {
				java_nsetChannelNo(channelNo);
			} else {
				WxLog.i(TAG, "get null channelNo responding to key_setPrivate.");
			}

		}
		if ("DecryptError".equals(key)) {
			AppMonitorWrapper.counterCommitWithNetStatus("Native_Message", "DecryptError", 1);
		}
	}

	/**
	 * Expects at least eight entries in param. Index 0 (account), 1 (uid) and 6 (nickname) are
	 * encoded and get decoded; index 2 becomes the login token; indices 3, 4, 5 and 7 reach the
	 * listener unchanged.
	 */
	private synchronized void handleLoginSuccess(String[] param, String[] loginsrvs, long srvtime, long successTime) {

		WxLog.i(TAG, "loginSuccess");
		String lAccount = Base64Util.fetchDecodeLongUserId(param[0]);
		String uid = Base64Util.fetchDecodeLongUserId(param[1]);
		String nickName = Base64Util.fetchDecodeLongUserId(param[6]);

		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);

		ctx.setId(Base64Util.fetchDecodeLongUserId(param[1]));
		ctx.setLoginToken(param[2]);
		ctx.setServerTime(srvtime);
		// Stores elapsedRealtime at the same moment as the server time, pairing one clock reading
		// with the other.
		ctx.setClientLocalTime(SystemClock.elapsedRealtime());

		if (IMChannel.DEBUG) {
			// 直接抛出运行时异常，便于调试
			ctx.mChannelListener.loginSuccess(lAccount, uid, loginsrvs, param[3], param[4], param[5], nickName, param[7],
					successTime);
		} else {
			try {
				ctx.mChannelListener.loginSuccess(lAccount, uid, loginsrvs, param[3], param[4], param[5], nickName,
						param[7], successTime);
			} catch (Exception e) {
				WxLog.e(TAG, "", e);
			}
		}
	}

	/**
	 * Runs on InetIOThread for the keys that updateData posts.
	 */
	private synchronized void handleUpdateData(String lAccount, String userId, String key, String value) {
		WxLog.i(TAG, "handleUpdateData");
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (null == ctx) {
			WxLog.e(TAG, "doAction get null ctx.");
			return;
		}
		// ChannelUsed is consumed here and never forwarded to the listener; a value that fails to
		// parse is treated as 0.
		if ("ChannelUsed".equals(key)) {
			int channel = 0;
			try {
				channel = Integer.parseInt(value);
			} catch (Exception e) {
			}
			if (channel == 0) {
				return;
			}
			return;
		}

		IChannelListener listener = ctx.mChannelListener;
		if (null != listener) {
			try {
				listener.onUpdateData(lAccount, userId, key, value);
			} catch (Exception e) {
				WxLog.e(TAG, "", e);
			}
		} else {
			WxLog.e(TAG, "ctx have no channel listener.");
		}
	}

	/**
	 * Runs on whichever thread reports the failure, including InetIOThread when ssoLogin calls it.
	 * The failure metric records the code and errstr before the message is posted.
	 */
	private void loginFail(String lAccount, final int code, final String errstr, final String pwtoken,
			final String newestVer, final String newverUrl, final String authUrl) {
		AppMonitorWrapper.alarmCommitFailWithNetStatus("Login_InetIO", "login", String.valueOf(code),
				errstr);
		try {
			Message msg = mHandler.obtainMessage(WHAT_RSP_LOGINFAIL);
			Bundle data = new Bundle();
			data.putInt("code", code);
			data.putString("errstr", errstr);
			data.putString("pwtoken", pwtoken);
			data.putString("newestVer", newestVer);
			data.putString("newverUrl", newverUrl);
			data.putString("authUrl", authUrl);
			msg.setData(data);
			msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
			mHandler.sendMessage(msg);
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, loginFail code:" + code, e);
		}
	}

	private void handleLoginFail(String lAccount, final int code, final String errstr, final String pwtoken,
			final String newestVer, final String newverUrl, final String authUrl) {
		WxLog.i(TAG, "loginFail");
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (null == ctx) {
			WxLog.e(TAG, "handleLoginFail get a null ctx.");
			return;
		}
		ctx.setAuthUrl(authUrl);

		// Any of these eight codes clears the stored login token, and any other code keeps it. For
		// example, code 3 clears the token and code 4 leaves it.
		if ((code == 1) || (code == 2) || (code == 35) || (code == 37) || (code == 3) || (code == 254)
				|| (code == 38) || (code == 32)) {
			ctx.setLoginToken(null); // delete invalid login token
		}

		IChannelListener listener = ctx.mChannelListener;
		if (null == listener) {
			WxLog.e(TAG, "get a null channel listener", new RuntimeException());
			return;
		}

		try {
			// pwtoken is not passed on, and authUrl reaches callers only through ctx.setAuthUrl
			// above.
			listener.loginFail(lAccount, code, errstr, newestVer, newverUrl);
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}
	}

	/**
	 * Only the context travels in the message; userId and srvTime are not used.
	 */
	private void reconnLoginSuccess(String lAccount, final String userId, final long srvTime) {

		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "reconn", 1);

		try {

			Message msg = mHandler.obtainMessage(WHAT_RSP_RELOGIN_SUCCESS);
			msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
			mHandler.sendMessage(msg);
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, reconnLoginSuccess", e);
		}
	}

	/**
	 * Returns quietly if the context or its listener is missing. An exception from the listener is
	 * logged.
	 */
	private void handleReconnLoginSuccess(String lAccount) {
		WxLog.i(TAG, "reconnLoginSuccess");
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (null == ctx) {
			WxLog.e(TAG, "handleReconnLoginSUccess get a null ctx.");
			return;
		}

		if (null == ctx.mChannelListener) {
			WxLog.e(TAG, "null channelListener", new RuntimeException());
			return;
		}

		try {

			ctx.mChannelListener.reconnLoginSuccess();
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}

	}

	private void doLogining(String lAccount) {
		try {
			Message msg = mHandler.obtainMessage(WHAT_RSP_LOGINING);
			msg.obj = WXContextManager.getInstance().getWXContext(Base64Util.fetchDecodeLongUserId(lAccount));
			mHandler.sendMessage(msg);
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, doLogining", e);
		}
	}

	/**
	 * Relies on login having stored a LoginParam for this account. TCP channel type 1 starts the
	 * push service before the listener hears about the logining state.
	 */
	private void handleDoLogining(String lAccount) {

		WxLog.i(TAG, "doLogining");
		LoginParam param = mLoginParams.get(lAccount);
		if (param.getTCPChannelType() == 1) {
			ServiceChooseHelper.startService(IMChannel.getApplication(), "");
		}
		WXContextDefault ctx = WXContextManager.getInstance().getWXContext(lAccount);
		if (null == ctx) {
			WxLog.e(TAG, "handleDoLogining get a null ctx.");
			return;
		}

		if (null == ctx.mChannelListener) {
			WxLog.e(TAG, "null channelListener", new RuntimeException());
			return;
		}
		try {
			ctx.mChannelListener.doLogining();
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}

	}

	private static void commitTBSEvent(int eventID, String key, String key2) {
	}

	static {
		// Runs at class load, so the native library is set up before any native method of this
		// class can be called.
		CallJNI.init();
		Log.i("SdkInfo", "ChannelSDK gitCommit:2e5dedd1babd2912813148bb6809e533ab2563e5");
		Log.i("SdkInfo", "ChannelSDK gitBranch:release-openimsdk-2.0.2");
	}

	/**
	 * Returns a path only when the app id is 2 and debug is off, and an empty string in all other
	 * cases. With mounted external storage, each call creates a new directory named by a random
	 * UUID; otherwise it uses the app's internal files directory.
	 */
	private static String getWxLogDir() {
		try {

			if (IMChannel.getAppId() == 2 && !IMChannel.DEBUG) {
				String path = "";
				String sdCardPath = Environment.getExternalStorageState();
				File dir = null;
				if (sdCardPath != null && sdCardPath.equals(Environment.MEDIA_MOUNTED)) {
					path = StorageConstant.ROOT + "/wangxin/breakpad/" + UUID.randomUUID().toString();
					dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
				} else {
					dir = IMChannel.getApplication().getFilesDir();
				}
				path = dir.getAbsolutePath();
				// If the chosen directory gives an empty path, it falls back to a fresh UUID
				// directory under the external storage root.
				if (TextUtils.isEmpty(path)) {
					path = Environment.getExternalStorageDirectory().getPath() + "/wangxin/breakpad/"
							+ UUID.randomUUID().toString();
					dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
				}
				return path;
			}
		} catch (Throwable e) {
			WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题, getWxLogDir", e);
		}
		return "";
	}

	private static void reportException(int signal, String crashFileName) {
		return;
	}

	/**
	 * Stores the param before posting, so handleDoLogining finds it once native starts logging in.
	 * The actual work runs later on InetIOThread.
	 */
	void login(WXContextDefault ctx, LoginParam param) {

		Message msg = mHandler.obtainMessage(WHAT_DO_LOGIN);
		msg.obj = ctx;

		Bundle data = new Bundle();
		data.putParcelable("param", param);
		mLoginParams.put(ctx.getAccount(), param);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	/**
	 * Sends OS info and initialises the account in native, with account type 0 and the allot type
	 * as the env byte, before the login call. The password type decides which id, secret and extra
	 * data are sent; ssoToken goes off to ssoLogin instead.
	 */
	private void launchLogin(WXContextDefault ctx, LoginParam param) {
		ctx.mAppId = param.getAppId();

		String checkCode = null;
		String authCodeUrl = null;
		WXType.WXPwdType pwdType = param.getPwdType();

		// The check code and auth URL are sent only for the password and auth types; for every
		// other type they stay null.
		if ((pwdType == WXType.WXPwdType.password) || (pwdType == WXType.WXPwdType.auth)) {
			checkCode = param.getAuthCode();
			authCodeUrl = param.getAuthUrl();
		}

		// An empty last IP is sent as null, and an empty uuid is replaced by gInstallUUID.
		String lastip = param.getLastIp();
		if (TextUtils.isEmpty(lastip)) {
			lastip = null;
		}
		String egoUuid = null;
		egoUuid = param.getUuid();
		if (TextUtils.isEmpty(egoUuid)) {
			egoUuid = gInstallUUID;
		}
		java_nsetOSInfo(param.getOsType(), param.getOsVer());
		java_nInitAccount(ctx.getAccount(), 0, param.getAllotUrl(), param.getWxVersion(), param.getDevType(),
				param.getAllotType());

		String loginId = "";
		String pwd = "";
		String extraData = "";
		if(!TextUtils.isEmpty(param.getExtraData())){
			extraData = param.getExtraData();
		}
		if ((pwdType == WXType.WXPwdType.password) || (pwdType == WXType.WXPwdType.auth)
				|| (pwdType == WXType.WXPwdType.openimid)) {
			loginId = ctx.getAccount();
			pwd = param.getPassword();
		} else if (pwdType == WXType.WXPwdType.ssoToken) {
			ssoLogin(ctx, param.getSsoParam(), ctx.mAppId, lastip, checkCode, authCodeUrl, egoUuid,
					param.getAccountType(), param.getTCPChannelType(), param.mClientId);
			return;
		} else if ((pwdType == WXType.WXPwdType.token) || (pwdType == WXType.WXPwdType.openimToken)) {
			loginId = ctx.getId();
			pwd = param.getToken();
		} else if (pwdType == WXType.WXPwdType.trust_token){
			loginId = ctx.getId();
			if(TextUtils.isEmpty(loginId)){	// no id known yet, fall back to the account
				loginId = ctx.getAccount();
			}
			pwd = param.getToken();
			extraData = param.getSsoParam();
		} else {
			loginId = ctx.getAccount();
			pwd = param.getPassword();
			extraData = param.getSsoParam();
		}

		String sessionId = param.getSessionId();
		String secret = param.getSecret();
		// Session id and secret are sent only as a pair. For example, session "s" with an empty
		// secret sends "" for both.
		if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(secret)) {
			sessionId = "";
			secret = "";
		}
		java_nlogin(ctx.getAccount(), loginId, pwd, pwdType.getValue(), sessionId, secret, lastip, checkCode,
				authCodeUrl, egoUuid, extraData, ctx.mAppId, param.getAccountType(), param.getTCPChannelType(),
				param.mClientId, param.getAttrs());
	}

	/**
	 * Sets the app id and listener on the context. A null listener throws WXRuntimeException,
	 * which propagates out of handleMessage on InetIOThread.
	 */
	private void registerWxBinder(WXContextDefault ctx, LoginParam param) {

		ctx.mAppId = param.getAppId();
		ctx.mChannelListener = param.getListener();

		if (null == ctx.mChannelListener) {
			throw new WXRuntimeException("调用login时未设置ChannelListener(=null).");
		}

	}

	/**
	 * Calls nlogin directly instead of java_nlogin: it sends the context id as the login id, an
	 * empty password, session and secret, and no attrs, and it counts its own ssoLogin metric.
	 */
	private void ssoLogin(WXContextDefault ctx, String ssoParam, int appId, String lastip, String checkCode,
			String authCodeUrl, String egoUuid, int accountType, int pushChannel, String clientId) {
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "ssoLogin", 1);
		String loginId = ctx.getId();
		String extraData = "";
		if (!TextUtils.isEmpty(ssoParam)) {
			JSONObject object = null;
			try {
				object = new JSONObject(ssoParam);
			} catch (JSONException e1) {
				WxLog.w(TAG, "ssoLogin", e1);
			}
			if (null != object) {
				extraData = ssoParam;
			}
		}
		if (IMChannel.DEBUG) {
			WxLog.d(TAG, "sso param : " + extraData);
		}
		// A missing or non-JSON SSO param never reaches native. It is reported as login failure
		// -3, keyed by the encoded account.
		if (TextUtils.isEmpty(extraData)) {
			// Runs on InetIOThread, so the failure message is queued behind the current one and
			// handled after launchLogin returns.
			loginFail(Base64Util.fetchEcodeLongUserId(ctx.getAccount()), -3, null, null, null, null, null);
			return;
		}
		String channno = "";
		// Only push channel 1 looks up a private channel number; every other channel sends an
		// empty one.
		if (pushChannel == 1) {
			channno = VConnManager.getInstance().getPrivateChannelNo();
		}
		nlogin(Base64Util.fetchEcodeLongUserId(ctx.getAccount()), loginId, "", WXType.WXPwdType.ssoToken.getValue(),
				"", "", lastip, checkCode, authCodeUrl, egoUuid, extraData, appId, accountType, pushChannel, clientId,
				channno, null);
	}

	/**
	 * Posts the request; the context goes in obj, the app id in arg1 and allAccount in arg2.
	 */
	void logout(IEgoAccount ego, int appId, boolean allAccount) {

		Message msg = mHandler.obtainMessage(WHAT_DO_LOGOUT);

		Bundle data = new Bundle();
		msg.obj = ego;
		msg.arg1 = appId;
		msg.arg2 = allAccount ? 1 : 0;

		mHandler.sendMessage(msg);
	}

	/**
	 * Logs out in native first, then tells the listener; appId is only logged here.
	 */
	private void handleLogout(final IEgoAccount ego, int appId, boolean allAccount) {
		WxLog.i(TAG, "logout appId :" + appId);
		WXContextDefault ctx = (WXContextDefault) ego;
		if (null == ctx) {
			WxLog.e(TAG, "handleLogout get a null ctx.");
			return;
		}

		java_nlogout(ctx.getAccount());

		IChannelListener listener = ctx.mChannelListener;
		if (null == listener) {
			WxLog.e(TAG, "get a null channel listener", new RuntimeException());
			return;
		}

		try {
			listener.logout();
		} catch (Exception e) {
			WxLog.e(TAG, "", e);
		}
	}

	private native void nlogin(String lAccount, String loginId, String pwd, int pwdType, String sessionId,
			String secret, String lastip, String checkCode, String authCodeUrl, String egoUuid, String extraData,
			int appId, int accountType, int channel, String clientId, String channno, Object attrs);

	/**
	 * Replaces lAccount and loginId with the values held by the account's context, so native
	 * receives the context's login id rather than the argument. If there is no context, the
	 * resulting exception is caught and logged and native is not called.
	 */
	private void java_nlogin(String lAccount, String loginId, String pwd, int pwdType, String sessionId, String secret,
			String lastip, String checkCode, String authCodeUrl, String egoUuid, String extraData, int appId,
			int accountType, int channel, String clientId, Map<String, String> attrs) {
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "login", 1);
		try {
			String channno = "";
			if (channel == 1) {
				channno = VConnManager.getInstance().getPrivateChannelNo();
			}
			WXContextDefault context = WXContextManager.getInstance().getWXContext(lAccount);
			lAccount = context.getAccount();
			loginId = context.getLoginId();

			WxLog.d(TAG, "nlogin, pwdType:" + pwdType + " channel:" + channel + " accountType:" + accountType
					+ " account=" + lAccount + " loginId=" + loginId + " extraData=" + extraData + " appid=" + appId
					+ " canShareChannel:" + channno);
			// When the app id is 1, the client id goes into attrs as AppCid together with the
			// device id as Did, and an empty client id is sent instead. A null attrs map is
			// replaced by a new one.
			if (IMChannel.getAppId() == 1) {
				if (attrs == null) {
					attrs = new HashMap<String, String>();
				}
				attrs.put("AppCid", clientId);
				attrs.put("Did", XPushManager.getInstance().getDeviceId());
				clientId = "";
			}
			WxLog.d(TAG, "nlogin, clientId:" + clientId + ", attrs:" + attrs);
			nlogin(Base64Util.fetchEcodeLongUserId(lAccount), loginId, pwd, pwdType, sessionId, secret, lastip,
					checkCode, authCodeUrl, egoUuid, extraData, appId, accountType, channel, clientId, channno, attrs);

		} catch (Throwable e) {
			if (!(e instanceof WXRuntimeException)) {
				WxLog.e(TAG, "nsetOSInfo", e);
			}

		}
	}

	private native void nlogout(String lAccount);

	/**
	 * A null account raises an alarm. An account of 8 characters or fewer is only logged, so "abc"
	 * is dropped while a 9-character account reaches native.
	 */
	private void java_nlogout(String lAccount) {
		AppMonitorWrapper.counterCommitWithNetStatus("Login_InetIO", "logout", 1);
		if (null == lAccount) {
			AppMonitorWrapper.alarmCommitFail("Native", "getWXContext", "-1", "logout account is null");
			if (IMChannel.DEBUG) {
				WxLog.e(TAG, "logout account is null");
			}
			return;
		}
		if (TextUtils.isEmpty(lAccount) || (lAccount.length() <= 8)) {
			WxLog.e(TAG, "java_nlogout lAccount is null or length less than 8");
			return;
		}
		try {
			nlogout(Base64Util.fetchEcodeLongUserId(lAccount));
		} catch (Throwable e) {
			if (!(e instanceof WXRuntimeException)) {
				WxLog.e(TAG, "nsetOSInfo", e);
			}
		}
	}

	static public native void nsetDebugFlag(boolean flag);

	/**
	 * A failure to set the native debug flag is logged and otherwise ignored.
	 */
	static public void java_nsetDebugFlag(boolean flag) {
		try {
			nsetDebugFlag(flag);
		} catch (Throwable e) {

			WxLog.e(TAG, "nsetOSInfo", e);

		}
	}

	native int ngetLoginState(String lAccount);

	/**
	 * Returns 0 both for a null account and for a native failure, so callers cannot tell those
	 * cases apart from a real state of 0.
	 */
	public int java_ngetLoginState(String lAccount) {
		if (lAccount == null) {
			AppMonitorWrapper.alarmCommitFail("Native", "getWXContext", "-1", "getLoginState account is null");
			if (IMChannel.DEBUG) {
				WxLog.e(TAG, "getLoginState account is null");
			}
			return 0;
		}
		try {
			return ngetLoginState(Base64Util.fetchEcodeLongUserId(lAccount));
		} catch (Throwable e) {
			if (!(e instanceof WXRuntimeException)) {
				WxLog.e(TAG, "ngetLoginState", e);
			}
		}
		return 0;
	}

	static public native void nsetOSInfo(String ostype, String osver);

	/**
	 * A native failure is logged and otherwise ignored.
	 */
	static public void java_nsetOSInfo(String ostype, String osver) {
		try {
			nsetOSInfo(ostype, osver);
		} catch (Throwable e) {

			WxLog.e(TAG, "nsetOSInfo", e);

		}
	}

	private native void nInitAccount(String lAccount, int accountType, String allotUrl, String imVersion,
			byte devType, byte envType);

	/**
	 * Unlike the other account wrappers, a null account only triggers the alarm and still
	 * continues to the native call.
	 */
	public void java_nInitAccount(String lAccount, int accountType, String allotUrl, String imVersion, byte devType,
			byte envType) {

		if (lAccount == null) {
			AppMonitorWrapper.alarmCommitFail("Native", "getWXContext", "-1", "nInitAccount account is null");
			if (IMChannel.DEBUG) {
				WxLog.e(TAG, "nInitAccount account is null");
			}
		}
		try {
			nInitAccount(Base64Util.fetchEcodeLongUserId(lAccount), accountType, allotUrl, imVersion, devType, envType);
		} catch (Throwable e) {
			if (!(e instanceof WXRuntimeException)) {
				WxLog.e(TAG, "nasyncCall", e);
			}
		}
	}

	private native void nSetForeground(int foreground);

	/**
	 * A native failure is logged and otherwise ignored.
	 */
	public void java_nSetForeground(int foreground) {
		try {
			nSetForeground(foreground);
		} catch (Throwable e) {

			WxLog.e(TAG, "java_nSetForeground", e);

		}
	}

	private native int nGetInetMode();

	/**
	 * Updated from the config_channel_select preference whenever java_nGetInetMode gets past its
	 * two early returns.
	 */
	public int channel = -1; // 1:ALI;2:TCP;

	/**
	 * Lookup order: a fixed value for app id 147515, then a cached positive SysUtil.sInetMode,
	 * then native. When the preference selects 2, bit 0 is cleared, so native 7 becomes 6, and
	 * that result is cached. A result of 0 is cached but fails the >0 test, so the next call asks
	 * native again.
	 */
	private int java_nGetInetMode() {
		if (IMChannel.getAppId() == 147515) {
			return 65534;
		}
		if (SysUtil.sInetMode > 0) {// will be 0 or channel mode.
			return SysUtil.sInetMode;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp);
		String channelSelect = sp.getString("config_channel_select", "1");
		channel = Integer.parseInt(channelSelect);
		try {
			int mode = nGetInetMode();
			if (((mode & 1) == 1) && (channel == 2)) {
				mode &= 0xfffe;
			}
			SysUtil.sInetMode = mode;

			return mode;
		} catch (Throwable e) {
			WxLog.e(TAG, "java_nGetInetMode", e);
		}
		// When native fails, debug builds throw and others return 7 without caching it.
		if (IMChannel.DEBUG) {
			throw new RuntimeException("请确认动态库版本是否正确(libs各个目录下查看) " + "或 Application.onCreate是否正确调用" + "isTCMSServiceProcess方法(参考Demo中 DemoApplication.onCreate()实现");
		}
		return 7;
	}

	/**
	 * Uses the native mode as-is when bit 0 is clear; otherwise a positive preference value wins,
	 * else 1. For example, a cached mode of 7 with the preference later set to "2" returns 2.
	 */
	public int getInetModeConfig() {
		int nativeMode = java_nGetInetMode();
		if ((nativeMode & 1) == 0) {// not define ailiao mode
			return nativeMode;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp);
		String select = sp.getString("config_channel_select", "1");
		int mode = 0;
		if ((mode = Integer.parseInt(select)) > 0) {
			return mode;
		}

		if (!TextUtils.isEmpty(SysUtil.sTTID)
				&& ("10002633".equals(SysUtil.sTTID) || "123456".equals(SysUtil.sTTID))) {
			return 1;
		}

		return 1;
	}

	public void java_nsetChannelNo(String channelNo) {
		try {
			nsetChannelNo(channelNo);
		} catch (Throwable e) {
			WxLog.e(TAG, "java_nsetChannelNo:" + channelNo, e);
		}
	}

	/**
	 * On failure it waits one second on the caller's thread and retries once; a second failure is
	 * dropped without logging.
	 */
	public void notifyXPushEnableWrapper(int status) {
		try {
			notifyXPushEnable(status);
		} catch (Throwable e) {
			try {
				Thread.sleep(1000);
				notifyXPushEnable(status);
			} catch (Throwable e1) {

			}
		}
	}

	/**
	 * A native failure is logged without the exception and otherwise ignored.
	 */
	public void setTcmsStatusWrapper(int status) {
		try {
			setTcmsStatus(status);
		} catch (Throwable e) {
			WxLog.e(TAG, "setTcmsStatusWrapper error!");
		}
	}

	/**
	 * percent is a fraction: 0.3 selects TCP for draws 0 to 29, about 30 in 100.
	 * Math.abs(Integer.MIN_VALUE) stays negative and gives -48, which passes for any percent of 0
	 * or more. The cached SysUtil.sInetMode is not cleared here.
	 */
	public void degradeToTcp(boolean needDegrade, float percent) {
		if (needDegrade) {
			Random random = new Random(System.currentTimeMillis());
			int randomInt = Math.abs(random.nextInt()) % 100;
			if (randomInt < 100 * percent) {
				PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp).edit()
						.putString("config_channel_select", "2")
						.apply();
			}
		} else {
			PreferenceManager.getDefaultSharedPreferences(SysUtil.sApp).edit()
					.putString("config_channel_select", "1").apply();
		}
	}

	private native void nsetChannelNo(String channelNo);

	public native void notifyXPushEnable(int status);

	public native boolean nIsXPushEnable(String lAccount);

	private native void setTcmsStatus(int status);

	public native long getNativeSendBytes(String userid);

	public native long getNativeReceiveBytes(String userid);

	public native long getNativeTotalBytes(String userid);

	/**
	 * Passes the account as given, without the encoding the other account wrappers apply, and
	 * ignores any failure.
	 */
	public void notifyNetworkChangedWrapper(String account) {
		try {
			notifyNetworkTypeChanged(account);
		} catch (Throwable e) {

		}
	}

	private native void notifyNetworkTypeChanged(String account);

}
