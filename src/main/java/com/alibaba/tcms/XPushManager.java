/*
 * Client side of a push service. After init wires up the connection channel and the listener, each
 * operation reads the appkey and clientsecret from app metadata and packs them with its argument
 * into a CallTcmsParam. It then sends that string to an xpushnative URI through VConnManager and
 * parses the reply with a TCMResultParser, whose convertData fixes the data type. The checked
 * calls need a prior init (checkContext) and a worker thread (throwIfOnMainThread). The client id
 * is cached in the default SharedPreferences under push_client_id_key, and an app replacement or
 * an environment switch clears it.
 */
package com.alibaba.tcms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.tcms.action.param.CallTcmsParam;
import com.alibaba.tcms.client.ResultMessage;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.notice.NotificationAppConfig;
import com.alibaba.tcms.parser.TCMResultParser;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.tcms.vconn.AppInstallListener;
import com.alibaba.tcms.vconn.ChannelConnectionListener;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class XPushManager implements IPushManager {

	private static final String TAG = XPushManager.class.getSimpleName();

	private static XPushManager instance;

	private Context context;

	/**
	 * Makes init a no-op once it has run, until recycle clears the flag again.
	 */
	private boolean inited;

	private XPushManager() {

	}

	public static synchronized XPushManager getInstance() {
		if (instance == null) {
			instance = new XPushManager();
		}
		return instance;
	}

	/**
	 * context is set only by init and cleared by recycle, so any checked call made outside that
	 * window throws here.
	 */
	private void checkContext() {
		if (context == null) {
			throw new RuntimeException("please init TCMSManager!!");
		}
	}

	/**
	 * Synchronized so that concurrent callers do not each fetch and store a client id. A cached id
	 * returns at once with code 0 while a background thread re-runs service selection. Otherwise
	 * the id is requested from the service and stored only on success, so a failed reply is
	 * retried on the next call.
	 */
	@Override
	public synchronized TCMResult<String> getClientId() {
		checkContext();
		throwIfOnMainThread();

		TCMResult<String> result = new TCMResult<String>();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String cId = pref.getString("push_client_id_key", "");
		TCMResult<String> lastResult = result;
		if (!TextUtils.isEmpty(cId)) {
			PushLog.i(TAG, "get client id from preferences:" + cId
					+ " appkey:" + getAppKey());
			result.setCode(0);
			result.setData(cId);

			new Thread(new Runnable() {

				@Override
				public void run() {
					ServiceChooseHelper.chooseService(context, false);
				}
			}).start();
			return result;
		}

		// Code 98 marks missing appkey or clientsecret metadata. Every remote call below repeats
		// this check.
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}

		String appkey = getAppKey();
		String sign = getClientSecret();

		CallTcmsParam params = new CallTcmsParam(appkey, sign);
		ResultMessage msg = callPushService(params.toString(), "xpushnative://xpush/getClientId");

		// A missing or empty reply returns the fresh result untouched, carrying TCMResult's
		// default code.
		if (null == msg) {
			return result;
		}
		String message = msg.getResult();
		if (TextUtils.isEmpty(message)) {
			return result;
		}
		TCMResultParser<String> parser = new TCMResultParser<String>() {

			@Override
			protected String convertData(Object data) {
				if (data != null) {
					return (String) data.toString();
				}
				return null;
			}
		};
		// unPackData may return null. An empty result then replaces it, and nothing is cached
		// because it is not a success.
		lastResult = parser.unPackData(message);

		if (lastResult == null) {
			lastResult = new TCMResult<String>();
		}
		if (lastResult.isSuccess()) {
			SharedPreferences.Editor edt = pref.edit();
			edt.putString("push_client_id_key", lastResult.getData());
			edt.commit();
		}
		return lastResult;

	}

	@Override
	public TCMResult<Boolean> setTag(String tag) {
		checkContext();
		throwIfOnMainThread();

		TCMResult<Boolean> result = new TCMResult<Boolean>();
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}
		String appkey = getAppKey();
		String sign = getClientSecret();

		CallTcmsParam params = new CallTcmsParam(appkey, sign);
		// str1 carries the single string argument, and the serialized parameter string is what the
		// service receives.
		params.str1 = tag;

		ResultMessage msg = callPushService(params.toString(), "xpushnative://xpush/setTags");
		if (null == msg) {
			return result;
		}
		String message = msg.getResult();

		if (TextUtils.isEmpty(message)) {
			return result;
		}

		TCMResultParser<Boolean> parser = new TCMResultParser<Boolean>() {

			@Override
			protected Boolean convertData(Object data) {
				if (data != null) {
					return Boolean.parseBoolean(data.toString());
				}
				return null;
			}
		};
		TCMResult<Boolean> bgr = parser.unPackData(message);
		if (bgr == null) {
			bgr = new TCMResult<Boolean>();
		}
		return bgr;
	}

	public TCMResult<Boolean> bindAlias(String alias) {
		checkContext();
		throwIfOnMainThread();

		TCMResult<Boolean> result = new TCMResult<Boolean>();
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}
		String appkey = getAppKey();
		String sign = getClientSecret();

		CallTcmsParam params = new CallTcmsParam(appkey, sign);
		params.str1 = alias;

		ResultMessage msg = callPushService(params.toString(), "xpushnative://xpush/bindAlias");
		if (null == msg) {
			return result;
		}
		String message = msg.getResult();

		if (TextUtils.isEmpty(message)) {
			return result;
		}

		TCMResultParser<Boolean> parser = new TCMResultParser<Boolean>() {

			@Override
			protected Boolean convertData(Object data) {
				if (data != null) {
					return Boolean.parseBoolean(data.toString());
				}
				return null;
			}
		};
		TCMResult<Boolean> bgr = parser.unPackData(message);
		if (bgr == null) {
			bgr = new TCMResult<Boolean>();
		}
		return bgr;
	}

	public TCMResult<Boolean> unbindAlias(String alias) {
		checkContext();
		throwIfOnMainThread();

		TCMResult<Boolean> result = new TCMResult<Boolean>();
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}
		String appkey = getAppKey();
		String sign = getClientSecret();

		CallTcmsParam params = new CallTcmsParam(appkey, sign);
		params.str1 = alias;

		ResultMessage msg = callPushService(params.toString(), "xpushnative://xpush/unbindAlias");
		if (null == msg) {
			return result;
		}
		String message = msg.getResult();

		if (TextUtils.isEmpty(message)) {
			return result;
		}

		TCMResultParser<Boolean> parser = new TCMResultParser<Boolean>() {

			@Override
			protected Boolean convertData(Object data) {
				if (data != null) {
					return Boolean.parseBoolean(data.toString());
				}
				return null;
			}
		};
		TCMResult<Boolean> bgr = parser.unPackData(message);
		if (bgr == null) {
			bgr = new TCMResult<Boolean>();
		}
		return bgr;
	}

	/**
	 * The one path to the remote service. Every operation except commitEvent goes through
	 * VConnManager here.
	 */
	private ResultMessage callPushService(String message, String action) {
		return VConnManager.getInstance().callPushService(message, action);
	}

	public void setPushListener(PushListener pushListener) {
		TCMListenerManager.getInstance().setTcmListener(pushListener);

	}

	@Override
	public void init(final Context context, final PushListener listener) {
		if (inited) {
			return;
		}
		this.context = context;
		// Defaults the notification icon to the application icon; setNoticeAppIcon can replace it
		// later.
		this.setNoticeAppIcon(context.getApplicationInfo().icon);

		VConnManager.getInstance().init(context, new ChannelConnectionListener() {

			@Override
			public void channelConnectSuccess() {
				// Inside this anonymous listener, getClass() is the listener's own class, so that
				// class name is what gets passed.
				ServiceChooseHelper.startServiceWithLogin(context, getClass().getName());
			}

			@Override
			public void channelConnectFails() {
				if (listener != null) {
					listener.onServiceStatus(false);
				}
			}
		}, new AppInstallListener() {

			@Override
			public void replaceApp(Context context, String packagename) {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edt = pref.edit();
				// Clearing the cached id after the app is replaced makes the next getClientId ask
				// the service again.
				edt.putString("push_client_id_key", "");
				edt.commit();
			}
			
			@Override
			public void removeApp(Context context, String packagename) {
			}
		});
		
		TCMListenerManager.getInstance().setTcmListener(listener);
		// Set last, so an exception earlier in init leaves the flag false and init can be retried.
		inited = true;
	}

	public void recycle() {
		if (!inited) {
			return;
		}

		// After this, context is null, so every call that runs checkContext throws until init runs
		// again.
		ServiceChooseHelper.stopService(context);
		context = null;
		inited = false;
	}

	private TCMResult<Boolean> enablePush(boolean enable) {
		checkContext();
		throwIfOnMainThread();

		TCMResult<Boolean> result = new TCMResult<Boolean>();
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}
		String appkey = getAppKey();
		String sign = getClientSecret();

		CallTcmsParam params = new CallTcmsParam(appkey, sign);
		// bool1 carries the requested on or off state.
		params.bool1 = enable;

		ResultMessage msg = callPushService(params.toString(), "xpushnative://xpush/setAppStauts");
		if (null == msg) {
			return result;
		}
		String message = msg.getResult();

		if (TextUtils.isEmpty(message)) {
			return result;
		}

		TCMResultParser<Boolean> parser = new TCMResultParser<Boolean>() {

			@Override
			protected Boolean convertData(Object data) {
				if (data != null) {
					Boolean result = Boolean.parseBoolean(data.toString());
					return result;
				}
				return null;
			}
		};
		TCMResult<Boolean> bgr = parser.unPackData(message);
		if (bgr == null) {
			bgr = new TCMResult<Boolean>();
		}
		// Only a successful reply whose data is true changes local state. Service selection is
		// read before and after this client is toggled. If the chosen app changes, the service
		// moves to the new choice, but only when this app gains it (enable) or loses it (disable).
		// For example, with this app A and another app B, enabling may move the choice from B to
		// A, so B's service stops and A's starts.
		if (bgr.isSuccess()) {
			if (bgr.getData()) {
				String currentApp = context.getPackageName();
				if (enable) {
					String lastchoseApp = SDKHelper.chooseService(context,
							false).appname;
					SDKHelper.enableClient(context);
					String newChoseApp = SDKHelper.chooseService(context, false).appname;
					if (!lastchoseApp.equals(newChoseApp)) {
						if (newChoseApp.equals(currentApp)) {
							ServiceChooseHelper.stopService(context, lastchoseApp);
							ServiceChooseHelper.startService(context, newChoseApp);
						}
					}
				} else {
					String lastchoseApp = SDKHelper.chooseService(context,
							false).appname;
					SDKHelper.disableClient(context);
					String newChoseApp = SDKHelper.chooseService(context, false).appname;

					if (!lastchoseApp.equals(newChoseApp)) {
						if (lastchoseApp.equals(currentApp)) {
							ServiceChooseHelper.stopService(context, lastchoseApp);
							ServiceChooseHelper.startService(context, newChoseApp);
						}
					}
				}
			}

		}

		return bgr;
	}

	@Override
	public TCMResult<Boolean> unsetTag(String tag) {
		checkContext();
		throwIfOnMainThread();

		TCMResult<Boolean> result = new TCMResult<Boolean>();
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}
		String appkey = getAppKey();
		String sign = getClientSecret();

		CallTcmsParam params = new CallTcmsParam(appkey, sign);
		params.str1 = tag;

		ResultMessage msg = callPushService(params.toString(), "xpushnative://xpush/unsetTag");
		if (null == msg) {
			return result;
		}
		String message = msg.getResult();

		if (TextUtils.isEmpty(message)) {
			return result;
		}

		TCMResultParser<Boolean> parser = new TCMResultParser<Boolean>() {

			@Override
			protected Boolean convertData(Object data) {
				if (data != null) {
					return Boolean.parseBoolean(data.toString());
				}
				return null;
			}
		};
		TCMResult<Boolean> bgr = parser.unPackData(message);
		if (bgr == null) {
			bgr = new TCMResult<Boolean>();
		}
		return bgr;
	}

	TCMResult<Boolean> unRegClientId() {
		return unRegClientId(getAppKey());
	}

	TCMResult<Boolean> unRegClientId(String appkey) {
		PushLog.i(TAG, "unRegClientId for:" + appkey);
		checkContext();
		throwIfOnMainThread();
		TCMResult<Boolean> result = new TCMResult<Boolean>();
		if (!hasAppkeyAndSign()) {
			result.setCode(98);
			return result;
		}
		// Here the raw appkey is the whole message, with no CallTcmsParam, while the metadata
		// check still tests this app's own keys.
		ResultMessage msg = callPushService(appkey, "xpushnative://xpush/unregClientId");

		if (null == msg) {
			return result;
		}
		String message = msg.getResult();
		if (TextUtils.isEmpty(message)) {
			return result;
		}
		TCMResultParser<Boolean> parser = new TCMResultParser<Boolean>() {

			@Override
			protected Boolean convertData(Object data) {
				if (data != null) {
					return Boolean.parseBoolean(data.toString());
				}
				return null;
			}
		};
		TCMResult<Boolean> bdr = parser.unPackData(message);
		if (bdr == null) {
			bdr = new TCMResult<Boolean>();
		}
		return bdr;
	}

	@Override
	public String getMessageType(Intent params) {
		return params.getStringExtra("xpush_type");
	}

	public long getMessageId(Intent params) {
		// Returns 0 when the intent carries no message id extra.
		return params.getLongExtra("xpush_msg_id", 0);
	}

	@Override
	public String getMessage(Intent params) {
		return params.getStringExtra("xpush_data");
	}

	@Override
	public TCMResult<Boolean> enablePush() {
		return enablePush(true);
	}

	@Override
	public TCMResult<Boolean> disablePush() {
		return enablePush(false);
	}

	@Override
	public void setNoticeAppIcon(int iconId) {
		NotificationAppConfig.appIcon = iconId;
	}

	@Override
	public void setNoticeSound(int soundId) {
		NotificationAppConfig.appNoticeSound = soundId;
	}

	private void throwIfOnMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(
					"TCMSManager must be invoked not in the main thread.");
		}
	}

	/**
	 * Runs without checkContext. The local clock, read before the call, is the fallback, and only
	 * a positive server time replaces it.
	 */
	@Override
	public long getServiceTime() {
		throwIfOnMainThread();
		long time = System.currentTimeMillis();
		ResultMessage msg = callPushService(null, "xpushnative://xpush/getServiceTime");

		if (null == msg) {
			return time;
		}
		String res = msg.getResult();
		if (TextUtils.isEmpty(res)) {
			return time;
		}

		TCMResultParser<Long> parser = new TCMResultParser<Long>() {

			@Override
			protected Long convertData(Object data) {
				if (data != null) {
					return Long.parseLong(data.toString());
				}
				return null;
			}
		};
		TCMResult<Long> result = parser.unPackData(res);
		if (result == null) {
			result = new TCMResult<Long>();
		}
		if (result.isSuccess()) {
			long realtime = result.getData();
			if (realtime > 0) {
				time = realtime;
			}
		}
		return time;
	}

	public void setDebug(final int isDebug) {
		// Sends the flag as its decimal string on a new thread and ignores the reply, so the
		// main-thread check is not needed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				callPushService(isDebug + "", "xpushnative://xpush/setDebug");
			}
		}).start();

	}

	public void switchEnv(final TcmsEnvType tcmsEnvType) {
		// The enum ordinal is sent to the service and also stored under TCMS_ENV, which
		// getCurrentEnv maps back, so both depend on the declaration order of TcmsEnvType.
		final int envIndex = tcmsEnvType.ordinal();
		new Thread(new Runnable() {

			@Override
			public void run() {
				callPushService(envIndex + "", "xpushnative://xpush/switchEnv");
			}
		}).start();

		// The preferences are written on the calling thread at once, not after the background
		// call. Clearing the cached client id makes the next getClientId fetch an id for the new
		// environment.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();
		ed.putString("push_client_id_key", "");
		ed.putInt("TCMS_ENV", envIndex);
		ed.commit();
	}

	/**
	 * 手动上传日志文件
	 */
	public void uploadLogFile() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				callPushService("", "xpushnative://xpush/fileLogUpload");
			}
		}).start();

	}

	/**
	 * Must run off the main thread. Unlike the other calls, the event goes as Intent extras
	 * straight to TCMSService in whichever app package service selection picks.
	 */
	public void commitEvent(final int logType, String eventID, String page,
			String args1, String args2, String args3,
			final Properties proerties, final boolean needReport, String toAppKey) {
		throwIfOnMainThread();

		Intent intent = new Intent();
		intent.putExtra("command", "xpushnative://xpush/userTrackEvent?null");
		intent.putExtra("log_type", logType);
		intent.putExtra("log_event_id", eventID);
		// Null page and args become empty strings, and the target appkey extra is added only when
		// it is non-empty.
		intent.putExtra("log_page", page == null ? "" : page);
		intent.putExtra("log_arg1", args1 == null ? "" : args1);
		intent.putExtra("log_arg2", args2 == null ? "" : args2);
		intent.putExtra("log_arg3", args3 == null ? "" : args3);
		if(!TextUtils.isEmpty(toAppKey)){
			intent.putExtra("log_appkey", toAppKey);
		}
		intent.putExtra("log_with_report", needReport);
		if (proerties != null && !proerties.isEmpty()) {
			Iterator<Map.Entry<Object, Object>> iter = proerties.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry entry = iter.next();
				// Each property becomes a String extra, so keys and values must be Strings or
				// these casts throw ClassCastException.
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				intent.putExtra(key, val);
			}
		}

		String appname = ServiceChooseHelper.chooseService(context, false).appname;
		ComponentName comp = new ComponentName(appname,
				TCMSService.class.getName());
		intent.setComponent(comp);
		context.startService(intent);
	}

	private String getAppKey() {
		return SDKUtils.getAppMeta(context, "appkey");
	}

	private String getClientSecret() {
		return SDKUtils.getAppMeta(context, "clientsecret");
	}

	/**
	 * True only when both metadata values are non-empty; the remote calls return code 98
	 * otherwise.
	 */
	private boolean hasAppkeyAndSign() {
		String appkey = getAppKey();
		String sign = getClientSecret();
		if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(sign)) {
			return false;
		} else {
			return true;
		}
	}

	public void stopService() {
		VConnManager.getInstance().stopService();

	}
	
	public void startService() {
		VConnManager.getInstance().startService();      
	}

	public TcmsEnvType getCurrentEnv() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int index = pref.getInt("TCMS_ENV", 0);
		// A stored index past the last enum value falls back to ONLINE, and the default 0 maps to
		// the first constant.
		if (index >= TcmsEnvType.values().length) {
			return TcmsEnvType.ONLINE;
		}
		return TcmsEnvType.values()[index];
	}
}
