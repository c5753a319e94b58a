/*
 * Runs the push-channel service: on creation it wires up logging, event tracking, crash handling,
 * the push connection, wake alarms and network listeners, then starts pushing when a network is
 * available. Push payloads and connection status changes arrive through a listener and are handled
 * in order on a shared local handler, where payloads are checked, tracked and rebroadcast to the
 * target app's package. Client apps drive the service with intents whose "command" extra is a URI.
 * The static matcher turns that URI into a code that is either handled inline (start, stop,
 * tracking) or dispatched to a registered Action that replies through a ResultReceiver. Login
 * state lives in TCMSStatusManager and is shared by the command path, the status callbacks and the
 * login broadcasts.
 */
package com.alibaba.tcms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.DefaultClientManager;
import com.alibaba.tcms.DeviceInvalidCallback;
import com.alibaba.tcms.LogMonitorListener;
import com.alibaba.tcms.LogMonitorManager;
import com.alibaba.tcms.PersistManager;
import com.alibaba.tcms.PushDataListener;
import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.TCMSStatusManager;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.WakeupAlarmManager;
import com.alibaba.tcms.action.Action;
import com.alibaba.tcms.action.AppStatusAction;
import com.alibaba.tcms.action.BindAliasAction;
import com.alibaba.tcms.action.ClientIdAction;
import com.alibaba.tcms.action.ConnectStatusAction;
import com.alibaba.tcms.action.FileLogUploadAction;
import com.alibaba.tcms.action.ServiceTimeAction;
import com.alibaba.tcms.action.SetDebugAction;
import com.alibaba.tcms.action.SwitchEnvAction;
import com.alibaba.tcms.action.TagAction;
import com.alibaba.tcms.action.TagUnsetAction;
import com.alibaba.tcms.action.UnRegClientIdAction;
import com.alibaba.tcms.action.UnbindAliasAction;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.heart.HeartbeatManager;
import com.alibaba.tcms.network.CommuType;
import com.alibaba.tcms.network.NetworkChangedListener;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.track.CrashHandler;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.util.PhoneState;
import com.alibaba.tcms.utils.AppCheckUtil;
import com.alibaba.tcms.utils.NetworkUtil;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.wxlib.jnilib.SoInstallMgrSdk;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCMS服务 提供广播接收器注册和注销，推送通道状态变更
 *
 */
public class TCMSService extends TCMSIntentService {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the minimum gap before a
	 * heartbeat interval is pushed with the sync flag set.
	 */
	private static final int CHECH_HEARTBEAT_INTERVAL = 24 * 60 * 60 * 1000;

	private static final String TAG = TCMSService.class.getSimpleName();
	/**
	 * Maps command URIs with authority "xpush" and a single path segment to the request codes
	 * below; unmatched URIs yield -1 because the matcher is built with -1 as its no-match code.
	 */
	private static final UriMatcher sUriMatcher;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so it only hears heartbeat
	 * requests while the service is alive.
	 */
	private TcmsServiceReceiver mServiceReceiver =new TcmsServiceReceiver();

	private static final String XPUSH = "xpush";
	/**
	 * Set only by the serviceStop command; onDestroy checks it to decide whether to also stop the
	 * push connection and monitor.
	 */
	private boolean userQuit;

	/**
	 * Application context captured in onCreate; getAppContext returns null until then.
	 */
	private static Context sContext;
	/**
	 * Local handler that serializes push data, status callbacks and network setup; it must be
	 * assigned before the push listener is registered, since every callback posts to it.
	 */
	private Handler handler;

	private final static String LOG_COMMAND = "command";
	private final static String LOG_TYPE = "log_type";
	private final static String LOG_WITH_REPORT = "log_with_report";
	private final static String LOG_EVENT_ID = "log_event_id";
	private final static String LOG_PAGE = "log_page";
	private final static String LOG_ARG1 = "log_arg1";
	private final static String LOG_ARG2 = "log_arg2";
	private final static String LOG_ARG3 = "log_arg3";
	private final static String LOG_APPKEY = "log_appkey";

	//request uri match id
	private static final int SERVICE_START_CODE = 1;
	private static final int SERVICE_STOP_CODE  = 2;
	private static final int SERVICE_GETCLIENTID_CODE = 3;
	private static final int SERVICE_SETTAGS_CODE = 4;
	private static final int SERVICE_SETAPPSTAUTS_CODE = 5;
	private static final int SERVICE_UNREGCLIENT_CODE = 6;
	private static final int SERVICE_UNSET_TAG_CODE = 7;
	private static final int SERVICE_GET_SERVICE_TIME_CODE = 8;
	private static final int SERVICE_GET_SERVICE_CONNECT_STATUS_CODE = 9;
	private static final int SERVICE_SWITCH_ENV_CODE = 10;
	private static final int SERVICE_USER_TRACK_CODE = 11;
	private static final int SERVICE_BIND_ALIAS_CODE = 12;
	private static final int SERVICE_UNBIND_ALIAS_CODE = 13;
	private static final int SERVICE_SETDEBUG_CODE     = 14;
	private static final int SERVICE_FILE_LOG_UPLOAD_CODE     = 15;



	/**
	 * One Action per request code, filled only by the no-arg constructor; the start, stop and
	 * user-track codes never appear here. The same Action instances serve every intent, with
	 * setContext called before each use.
	 */
	private Map<Integer, Action> processors = new HashMap<Integer, Action>();
	/**
	 * Extras read explicitly by doLogEvent; every other extra key is copied into the event
	 * properties. LOG_APPKEY is not in the set, so a supplied app key also lands in the
	 * properties.
	 */
	private static Set<String> LOG_ARGS_SET = new HashSet<String>();

	static{
		sUriMatcher = new UriMatcher(-1);
		sUriMatcher.addURI("xpush", "serviceStart", SERVICE_START_CODE);
		sUriMatcher.addURI("xpush", "serviceStop", SERVICE_STOP_CODE);
		sUriMatcher.addURI("xpush", "getClientId", SERVICE_GETCLIENTID_CODE);
		sUriMatcher.addURI("xpush", "setTags", SERVICE_SETTAGS_CODE);
		sUriMatcher.addURI("xpush", "setAppStauts", SERVICE_SETAPPSTAUTS_CODE);
		sUriMatcher.addURI("xpush", "unregClientId",
				SERVICE_UNREGCLIENT_CODE);
		sUriMatcher.addURI("xpush", "unsetTag", SERVICE_UNSET_TAG_CODE);
		sUriMatcher.addURI("xpush", "getServiceTime",
				SERVICE_GET_SERVICE_TIME_CODE);
		sUriMatcher.addURI("xpush", "getConnectStatus",
				SERVICE_GET_SERVICE_CONNECT_STATUS_CODE);
		sUriMatcher.addURI("xpush", "switchEnv", SERVICE_SWITCH_ENV_CODE);
		sUriMatcher.addURI("xpush", "userTrackEvent", SERVICE_USER_TRACK_CODE);

		sUriMatcher.addURI("xpush", "bindAlias",
				SERVICE_BIND_ALIAS_CODE);

		sUriMatcher.addURI("xpush", "unbindAlias",
				SERVICE_UNBIND_ALIAS_CODE);
		sUriMatcher.addURI("xpush", "setDebug",
				SERVICE_SETDEBUG_CODE);
		sUriMatcher.addURI("xpush", "fileLogUpload",
				SERVICE_FILE_LOG_UPLOAD_CODE);
		LOG_ARGS_SET.add(LOG_TYPE);
		LOG_ARGS_SET.add(LOG_COMMAND);
		LOG_ARGS_SET.add(LOG_EVENT_ID);
		LOG_ARGS_SET.add(LOG_PAGE);
		LOG_ARGS_SET.add(LOG_ARG1);
		LOG_ARGS_SET.add(LOG_ARG2);
		LOG_ARGS_SET.add(LOG_ARG3);
		LOG_ARGS_SET.add(LOG_WITH_REPORT);
	}


	/**
	 * Registers one Action for each request code that replies through a ResultReceiver; the tag,
	 * app-status and alias actions receive this service at construction.
	 */
	public TCMSService() {
		super(TCMSService.class.getName());

		processors.put(SERVICE_GETCLIENTID_CODE,
				new ClientIdAction());
		processors.put(SERVICE_SETTAGS_CODE, new TagAction(
				this));
		processors.put(SERVICE_SETAPPSTAUTS_CODE, new AppStatusAction(
				this));
		processors.put(SERVICE_UNREGCLIENT_CODE,
				new UnRegClientIdAction());
		processors.put(SERVICE_UNSET_TAG_CODE, new TagUnsetAction(
				this));
		processors.put(SERVICE_GET_SERVICE_TIME_CODE,
				new ServiceTimeAction());
		processors.put(SERVICE_GET_SERVICE_CONNECT_STATUS_CODE,
				new ConnectStatusAction());
		processors.put(SERVICE_SWITCH_ENV_CODE, new SwitchEnvAction());

		processors.put(SERVICE_BIND_ALIAS_CODE,
				new BindAliasAction(this));
		processors.put(SERVICE_UNBIND_ALIAS_CODE,
				new UnbindAliasAction(this));
		processors.put(SERVICE_SETDEBUG_CODE,
				new SetDebugAction());
		processors.put(SERVICE_FILE_LOG_UPLOAD_CODE,
				new FileLogUploadAction());
	}

	/**
	 * Leaves processors empty, so any command that needs an Action gets the code-4 error reply.
	 */
	public TCMSService(String name) {
		super(name);
	}

	public static Context getAppContext() {
		return sContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("OpenIMSDK","tcms_ver=14403237");

		sContext = getApplicationContext();

		SysUtil.setApplication(sContext);
		VConnManager.getInstance().setContext(this);
		SoInstallMgrSdk.init(this);
		SoInstallMgrSdk.initSo("inet.1.6.1", 14403237);

		boolean isDebug = SDKUtils.isDebug(this);
		PushLog.d(TAG, "onCreate.------------with debug:" + isDebug);
		if (isDebug) {
			// Debug builds pick the environment from the stored TCMS_ENV ordinal (default 0); an
			// index past the last TcmsEnvType constant, e.g. 9 with fewer constants, falls back to
			// ONLINE.
			int currentEnv = PreferenceManager.getDefaultSharedPreferences(this).getInt("TCMS_ENV", 0);
			TcmsEnvType temType = TcmsEnvType.ONLINE;
			if (currentEnv < TcmsEnvType.values().length) {
				temType = TcmsEnvType.values()[currentEnv];
			}
			EnvManager.getInstance().setEnvType(temType);
			PushLog.initLogLevel(3);
			PushLog.w(TAG, "onCreate.----------debug with env:" + temType.name());
			// PushLog.runLogcat is started on a separate thread so onCreate goes on without
			// waiting for it.
			new Thread(new Runnable() {
				public void run() {
					PushLog.runLogcat(TCMSService.this);
				}
			}).start();
		} else {
			// 默认日志级别
			PushLog.initLogLevel(255);
		}
		// Every log line reported to LogMonitorManager is rebroadcast on the TCMSRECEIVER action
		// with its level, tag and message; no package is set, so any registered receiver gets it.
		LogMonitorManager.getInstance().setListener(new LogMonitorListener() {
			@Override
			public void log(int level, String tag, String msg) {
				Intent intent = new Intent(
						"com.alibaba.tcms.TCMSRECEIVER");
				intent.putExtra("xpush_type",
						"com.alibaba.mobileim.LOGMONITOR");
				intent.putExtra("level", level);
				intent.putExtra("tag", tag);
				intent.putExtra("msg", msg);
				TCMSService.this.sendBroadcast(intent);
			}
		});
		DefaultClientManager.getInstance().init(this);

		PhoneState.getInstance().setApplication(getApplication());
		EventTrackManager.init(this);

		CrashHandler handler = CrashHandler.getInstance();
		handler.init();

		// The handler must exist before onPushData is registered below, because both callbacks
		// post their work to it.
		LocalHandlerManager.getInstance().initHandler();
		this.handler = LocalHandlerManager.getInstance().getHandler();

		// Both callbacks only post here; all processing happens on the local handler in arrival
		// order.
		TCMPushIO.getInstance().onPushData(this, new PushDataListener() {
			public void onPushData(final long msgId, final String appKey,
								   final String data, final boolean isOnline) {
				TCMSService.this.handler.post(new Runnable() {
					@Override
					public void run() {
						// Payloads with empty data or an empty app key are only logged.
						if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(appKey)) {

							// 过滤pushappid
							if ("1".equals(appKey)) {
								// App key "1" bypasses the app-name lookup and goes straight to
								// DefaultClientManager.
								DefaultClientManager.getInstance().onPushData(
										msgId, appKey, data);
								return;
							}

							String appName = SDKHelper.getAppName(TCMSService.this, appKey);
							// No app is registered for this key, so the key is unregistered, event
							// "12" is recorded with an empty app name, and nothing is delivered.
							if (TextUtils.isEmpty(appName)) {
								PushLog.i(TAG, "appName is empty for appKey:" + appKey);
								TCMPushIO.getInstance().unregClientId(appKey);

								//该appName的注册关系已经被取消，不再进行推送
								Properties pp = new Properties();
								pp.setProperty("appname", appName == null ? "" : appName);
								pp.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");
								EventTrackManager.getEventTrack().commitEvent("12", null, msgId + "", null, null, pp, true, null);
								return;
							}

							PushLog.d(TAG, data + "---with appName:" + appName + "---appKey:" + appKey);

							// The app is registered but no longer has the push service, so the
							// event is recorded and both the client id and the app registration
							// are removed on a separate thread, keeping the handler free.
							if (!AppCheckUtil.isTCMServiceExists(TCMSService.this, appName)) {
								//如果对应的推送服务已经不存在，则移除该记录
								Properties pp = new Properties();
								pp.setProperty("appname", appName);
								pp.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");
								EventTrackManager.getEventTrack().commitEvent("12", null, msgId + "", null, null, pp, true, null);
								PushLog.i(TAG, "service is not exists for:" + appName);
								new Thread(new Runnable() {
									@Override
									public void run() {
										TCMPushIO.getInstance().unregClientId(appKey);
										SDKHelper.unRegClient(TCMSService.this, appName);
									}
								}).start();

								return;
							}

							Properties pp = new Properties();
							pp.setProperty("msgId", msgId+"");
							pp.setProperty("appKey", appKey);
							pp.setProperty("appname", appName);
							pp.setProperty("time", TCMPushIO.getInstance().getServiceTime() + "");
							String eventId = null;
							int needReceipt = 0;
							try {
								// The payload must be a JSON object with an integer "type";
								// otherwise the JSONException return drops the message with no
								// event and no broadcast. "eventid" and "ack" are optional, e.g.
								// {"type":1,"ack":1} gives needReceipt 1.
								final JSONObject jsonObject = new JSONObject(data);
								// a missing "type" field makes the message invalid
								jsonObject.getInt("type");
								if (jsonObject.has("eventid")) {
									eventId = jsonObject.getString("eventid");
								}

								if(jsonObject.has("ack"))
									needReceipt = jsonObject.getInt("ack");
							} catch (JSONException e) {
								PushLog.e(TAG, e);
								return;
							}

							// Online deliveries record event "6" and set the report flag only when
							// ack was positive; offline deliveries record event "11" with the flag
							// always set.
							if (isOnline) {
								EventTrackManager.getEventTrack().commitEvent("6",null, msgId + "", eventId, null, pp, needReceipt>0, null);
							} else {
								EventTrackManager.getEventTrack().commitEvent("11", null, msgId + "", null, null, pp, true, null);
							}

							// Delivery broadcast restricted to the resolved app package, carrying
							// the raw payload and the message id.
							Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
							intent.setPackage(appName);
							intent.putExtra("xpush_data", data);
							intent.putExtra("xpush_type", "NOTICE_TYPE");
							intent.putExtra("xpush_msg_id", msgId);
							TCMSService.this.sendBroadcast(intent);
						} else {
							PushLog.i(TAG, "appId:" + appKey + "----data is empty");
						}
					}
				});
			}

			@Override
			public void onStatus(final int status, final String data) {
				PushLog.d(TAG, "onStatus:" + status + "---data:" + data);
				TCMSService.this.handler.post(new Runnable() {
					@Override
					public void run() {
						// Maps push-layer codes onto stored statuses: 2 (connecting) holds the
						// login wake lock and stores 1; 1 (connected) broadcasts and stores 3; 0
						// stores 4; 3 stops push and monitor. Both connected and disconnected
						// release the wake lock taken while connecting.
						if (status == 2) { // connecting
							WakeupAlarmManager.getInstance(TCMSService.this)
									.acquireLoginWakeLock();
							TCMSStatusManager.getInstance().setStatus(1);
						} else if (status == 1) { // connected
							sendConnectStatusBroadcast(3, null, "ALL");
							TCMSStatusManager.getInstance()
									.setStatus(3);

							WakeupAlarmManager.getInstance(TCMSService.this)
									.releaseLoginWakeLock();
						} else if (status == 0) { // disconnected
							sendConnectStatusBroadcast(4, null, "ALL");
							TCMSStatusManager.getInstance()
									.setStatus(4);

							WakeupAlarmManager.getInstance(TCMSService.this)
									.releaseLoginWakeLock();
						} else if (status == 3) {
							TCMPushIO.getInstance().stopPush();
							TCMPushIO.getInstance().stopMonitor();
						}
					}
				});
			}
		});
		// start tcm监听服务
		TCMPushIO.getInstance().startMonitor(this);

		boolean isConnected = NetworkUtil.isNetworkAvailable(this);
		PushLog.d(TAG, "current network avaliable---------:" + isConnected);
		// Push is started here only when a network is available; otherwise the network listener
		// below starts it once a valid network appears.
		if (isConnected) {
			TCMPushIO.getInstance().startPush(this);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		WakeupAlarmManager.getInstance(this).startAwake();

		// Network setup runs on the local handler after the push callbacks, so network-change
		// reactions are ordered with status and data handling.
		handler.post(new Runnable() {
			public void run() {
				NetworkManager.getInstance().init(TCMSService.this);
				NetworkManager.getInstance().addNetworkChangedListener(
						new NetworkChangedListener() {
							@Override
							public void changeNetwork(CommuType commuType) {
								// A valid network restarts push; losing it stores status 2 and
								// stops push, which makes a later serviceStart report a connection
								// failure.
								boolean isValid = commuType.isValidNetworkStatus();
								PushLog.i(TAG, "network type:"+ commuType.getType());
								if (isValid) {
									PushLog.i(TAG, "network change---");
									TCMPushIO.getInstance().startPush(TCMSService.this);
								} else {
									TCMSStatusManager.getInstance().setStatus(2);
									TCMPushIO.getInstance().stopPush();
								}
							}
						});
				// A separate listener that only updates the heartbeat interval, ignoring invalid
				// network states.
				NetworkManager.getInstance().addNetworkChangedListener(
						new NetworkChangedListener() {
							@Override
							public void changeNetwork(CommuType commuType) {
								if (!commuType.isValidNetworkStatus()) {
									return;
								}

								PushLog.d(TAG, "setHearbeatInterval---------:"+ commuType);
								setHeartbeartInterval(commuType);
							}
						});
				// The current network state is also applied once here: recorded for SDK info and,
				// if valid, used to set the heartbeat interval.
				CommuType lastCommuType = NetworkManager.getInstance()
						.getLastCommuType();

				SdkBaseInfoHelper.getInstance().setNetwork(lastCommuType);
				PushLog.d(TAG, "current commu type is---------:"+ lastCommuType);
				if (lastCommuType.isValidNetworkStatus()) {
					PushLog.d(TAG, "setHearbeatInterval---------:"+ lastCommuType);
					setHeartbeartInterval(lastCommuType);
				}
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alibaba.tcms.TCMSHEARTBEATACTION");
		registerReceiver(mServiceReceiver, intentFilter);
		PushLog.d(TAG, "TCMSService onCreate, register TCMS_SERVICE_BROADCAST_ACTION receiver.");
	}


	/**
	 * Listens only for the heartbeat action registered in onCreate and triggers an immediate
	 * heartbeat through TCMPush.
	 */
	class TcmsServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PushLog.d(TAG, "TcmsServiceReceiver receive a TCMS_SERVICE_BROADCAST_ACTION action.");
			if("com.alibaba.tcms.TCMSHEARTBEATACTION".equals(action)){
				PushLog.i(TAG,"receive sendHeartbeat request,then do sendHeartbeat()");
				TCMPush.getInstance().sendHeartbeat(true);
			}
		}

	}

	/**
	 * Looks up the interval for the network type and does nothing when there is none. The sync
	 * flag is true when at least a full day has passed since the stored date for that type. For
	 * example, a stored 0 gives (now − 0) / 86,400,000 ≥ 1, so true; a date stored 3 hours ago
	 * gives 0, so false.
	 */
	private void setHeartbeartInterval(CommuType commuType) {
		Integer interval = HeartbeatManager.getInstance(this).getHeartbeat(
				commuType);
		if (interval != null) {
			// 每天设置一次心跳时间
			String key = "push_heart_sync_date_key_"
					+ commuType.getType();
			long lastSyncDate = PersistManager.getInstance().getLong(this,
					key, 0);
			long now = System.currentTimeMillis();
			boolean needSync = ((now - lastSyncDate) / CHECH_HEARTBEAT_INTERVAL) >= 1;
			if (needSync) {
				PushLog.d(TAG, "network change setHeartbeatInterval true interval:" + interval + "---lastSyncDate:" + lastSyncDate + " now:" + now);
				TCMPushIO.getInstance().setHeartbeatInterval(commuType.getType(), interval, true);
			} else {
				PushLog.d(TAG, "network change setHeartbeatInterval false interval:" + interval + "---lastSyncDate:" + lastSyncDate + " now:" + now);
				TCMPushIO.getInstance().setHeartbeatInterval(commuType.getType(), interval, false);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventTrackManager.uninit();
		LocalHandlerManager.getInstance().quit();
		unregisterReceiver(mServiceReceiver);
		PushLog.d(TAG, "onDestroy,------ userQuit:"+userQuit);
		WakeupAlarmManager.getInstance(this).stopAwake();
		NetworkManager.getInstance().recycle();
		// The push connection and monitor are stopped only after an explicit serviceStop; other
		// teardowns leave them running until the process ends.
		if (userQuit) {
			TCMPushIO.getInstance().stopMonitor();
			TCMPushIO.getInstance().stopPush();
		}

		// The process is ended here, so static state such as sContext does not outlive the
		// service.
		System.exit(0);
	}

	/**
	 * Any exception from command handling is logged by message only and swallowed, so one bad
	 * intent does not propagate further.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			onHandleIntentImpl(intent);
		} catch (Exception e) {
			PushLog.e(TAG, e.getMessage());
		}
	}

	/**
	 * An empty command or an unmatched URI ends silently, and start, stop and user-track are
	 * handled inline. Every other command needs a ResultReceiver, an Action for its code and, when
	 * the Action asks, network and login. Only then does the Action parse the URI query and
	 * process it.
	 */
	private void onHandleIntentImpl(Intent intent) {
		if(intent == null)
			return;

		String command = intent.getStringExtra(LOG_COMMAND);
		PushLog.d(TAG, "onHandleIntent, ------- command="
				+ command);

		if (TextUtils.isEmpty(command)) {
			PushLog.i(TAG, "未取得相关命令");
			return;
		}

		Uri uri = Uri.parse(command);
		int code = sUriMatcher.match(uri);

		if (code == -1) {
			PushLog.i(TAG, "未取得匹配action");
			return;
		}

		// withLogin 1 logs in, or reports success at once if already logged in, and broadcasts the
		// result. Any other value just reports the stored status: 3 or above as connected, 2 as
		// failed, lower values as nothing.
		if (code == SERVICE_START_CODE) {
			Bundle bundle = intent.getExtras();
			int currentCode = bundle.getInt("withLogin", 0);
			String appName = bundle.getString("appName");
			String channelKey = bundle.getString("push_channel_key");
			PushLog.d(TAG, "onHandleIntent, appName:" + appName
					+ "---currentCode:" + currentCode + "---appName:" + appName
					+ "---channelKey:" + channelKey);
			if (currentCode == 1) {
                // 通知上层，重复登录
				if (TCMSStatusManager.getInstance().isLogined()) {
					sendLoginBroadcast(0, appName);
					return;
				}
				int loginCode = doLogin();
				PushLog.d(TAG, "onHandleIntent, loginCode"
						+ loginCode);
				sendLoginBroadcast(loginCode, appName);
			} else {
				int status = TCMSStatusManager.getInstance().getStatus();
				if (status >= 3) {
					sendConnectStatusBroadcast(3, appName, channelKey);
				} else if (2 == status) {
					sendConnectStatusBroadcast(2, appName, channelKey);
				}
			}
			return;
		} else if (code == SERVICE_STOP_CODE) {
			// Marks the stop as user-requested so onDestroy also stops the connection.
			userQuit = true;
			stopSelf();
			return;
		} else if (code == SERVICE_USER_TRACK_CODE) {
			doLogEvent(intent);
			return;
		}

		// Without a receiver there is nowhere to reply, so the command is dropped.
		ResultReceiver receiver = intent
				.getParcelableExtra("receiver");
		if (receiver == null) {
			PushLog.i(TAG, "receiver is null, please check!");
			return;
		}

		String params = uri.getQuery();
		Action processor = processors.get(code);
		// Replies use result code -1 with a "data" string from TCMResult: 4 for an unknown request
		// type, 5 for no network, 8 for a failed login, 99 for an exception in the Action.
		if (processor == null) {
			Bundle bundle = new Bundle();
			bundle.putString("data", new TCMResult<Object>(
					4, "请求类型错误").toString());
			receiver.send(-1, bundle);
			return;
		}
		if (processor.checkLogin()) {
			boolean isConnected = NetworkUtil.isNetworkAvailable(this);
			if (!isConnected) {
				Bundle bundle = new Bundle();
				bundle.putString("data",
						new TCMResult<Object>(5,
								"无网络可用").toString());
				receiver.send(-1, bundle);
				return;
			} else {
				if (!TCMSStatusManager.getInstance().isLogined()) {// 未登录
					int loginCode = doLogin();
					if (loginCode != 0) {
						Bundle bundle = new Bundle();
						bundle.putString("data", new TCMResult<Object>(
								8, "登录失败").toString());
						receiver.send(-1, bundle);
						return;
					}
				}
			}
		}

		try {
			// The context is set on the shared Action before every call; parser gets the raw query
			// string, which is null for a URI without one.
			processor.setContext(this);
			processor.process(processor.parser(params), receiver);
		} catch (Exception e) {
			PushLog.e(TAG, "onHandleIntent crash:", e);
			Bundle bundle = new Bundle();
			bundle.putString("data", new TCMResult<Object>(
					99, e.getMessage()).toString());
			receiver.send(-1, bundle);
		}
	}

	/**
	 * Logs in through TCMPushIO and returns its code, where 0 is treated as success by
	 * sendLoginBroadcast. When the device is reported invalid, a DEVICE_INVALID broadcast is sent
	 * with no package restriction.
	 */
	private int doLogin() {
		int loginCode = TCMPushIO.getInstance().loginWithSyncSeq(this,
				new DeviceInvalidCallback() {
					@Override
					public void callback(int code) {
						Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
						intent.putExtra("xpush_type", "com.alibaba.tcms.DEVICE_INVALID");
						TCMSService.this.sendBroadcast(intent);
					}
				});
		return loginCode;
	}

	/**
	 * 发送登录结果广播
	 *
	 * @param loginCode
	 *            登录Code
	 */
	private void sendLoginBroadcast(int loginCode, String appName) {
		// Success stores status 5 and sends ENABLE; failure stores 4 and sends DISABLE. A null
		// appName leaves the broadcast unrestricted.
		if (loginCode == 0) {
			TCMSStatusManager.getInstance().setStatus(5);
			Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
			intent.putExtra("xpush_type",
					"com.alibaba.tcms.status.ENABLE");
			intent.setPackage(appName);
			this.sendBroadcast(intent);
		} else {
			TCMSStatusManager.getInstance().setStatus(4);
			Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
			intent.putExtra("xpush_type",
					"com.alibaba.tcms.status.DISABLE");
			intent.setPackage(appName);
			this.sendBroadcast(intent);
		}
	}

	/**
	 * 发送连接状态广播
	 *
	 * @param connectStatus
	 *            连接状态
	 */
	private void sendConnectStatusBroadcast(int connectStatus, String appName,
			String channelKey) {
		// Only 3 (connected) and 2 (failed) produce a broadcast; any other value, such as the 4
		// passed on disconnect, sends nothing. An empty appName broadcasts to all receivers, an
		// empty channelKey omits that extra, and onStatus passes "ALL" as the key.
		if (3 == connectStatus) {
			Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
			if (!TextUtils.isEmpty(appName)) {
				intent.setPackage(appName);
			}
			if (!TextUtils.isEmpty(channelKey)) {
				intent.putExtra("push_channel_key", channelKey);
			}

			intent.putExtra("xpush_type",
					"com.alibaba.tcms.channel.CONNECTIONED");
			this.sendBroadcast(intent);
		} else if (2 == connectStatus) {
			Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
			if (!TextUtils.isEmpty(appName)) {
				intent.setPackage(appName);
			}
			if (!TextUtils.isEmpty(channelKey)) {
				intent.putExtra("push_channel_key", channelKey);
			}
			intent.putExtra("xpush_type",
					"com.alibaba.tcms.channel.CONNECTIONFAILS");
			this.sendBroadcast(intent);
		}

	}


	/**
	 * Runs on a new thread for each call. A missing log_type reads as 0 and a missing
	 * log_with_report as false. For example, extras command, log_type 2, log_page and foo="bar"
	 * give properties {foo=bar}.
	 */
	private void doLogEvent(final Intent intent) {
		new Thread(new Runnable() {
			public void run() {
				Bundle bundle = intent.getExtras();
				int logType = bundle.getInt(LOG_TYPE);
				String page = bundle.getString(LOG_PAGE);
				String eventId = bundle.getString(LOG_EVENT_ID);
				String arg1 = bundle.getString(LOG_ARG1);
				String arg2 = bundle.getString(LOG_ARG2);
				String arg3 = bundle.getString(LOG_ARG3);
				String appKey = null;
				if(bundle.containsKey(LOG_APPKEY)){
					appKey = bundle.getString(LOG_APPKEY);
				}
				boolean isNeedFlush = bundle.getBoolean(LOG_WITH_REPORT);

				Properties properties = new Properties();

				Set<String> set = bundle.keySet();
				Iterator<String> iter = set.iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					if (!LOG_ARGS_SET.contains(key)) {
						properties.put(key, bundle.get(key));
					}
				}

				EventTrackManager.getEventTrack().commitEvent(logType, eventId, page, arg1, arg2, arg3, properties,
						isNeedFlush, appKey);
			}
		}).start();
	}
}
