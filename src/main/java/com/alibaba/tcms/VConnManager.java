/*
 * Keeps a process-wide singleton that starts the push service chosen by ServiceChooseHelper and
 * talks to it. init must run first, because it stores the context every other method uses. In the
 * main process only, init also registers the app, starts the service and installs a wrapping
 * AppInstallListener that re-registers or unregisters clients when packages change. Commands reach
 * the service as an intent that carries a command URI, its params and a ServiceReceiver, and
 * DataFetcher turns the asynchronous reply into a blocking call that waits at most twenty seconds.
 * Status and heartbeat updates are plain broadcasts sent through the stored context.
 */
package com.alibaba.tcms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.client.LocalReceiver;
import com.alibaba.tcms.client.ResultMessage;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.client.ServiceChooseHelper;
import com.alibaba.tcms.client.ServiceReceiver;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.parser.TCMResultParser;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.utils.ProcessUtil;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.tcms.vconn.AppInstallListener;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.tcms.vconn.IVConnManager;
import com.alibaba.tcms.vconn.VConnListenerManager;

/**
 * 常连接的相关管理类
 */
public class VConnManager implements IVConnManager {
	/** 日志标识前缀 */
	private static final String TAG = VConnManager.class.getSimpleName();
	/** 实例化对象 */
	private static VConnManager instance = null;
	/** 上下文 */
	private Context context;

	/**
	 * Bound to the main looper and shared by every ServiceReceiver built in callPushService.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/** 私有构造方法 */
	private VConnManager() {
	}

	/**
	 * 获取单例实例
	 * 
	 * @return
	 */
	public synchronized static VConnManager getInstance() {
		// Created lazily; the method is synchronized so concurrent first calls still get one
		// instance.
		if (instance == null) {
			instance = new VConnManager();
		}
		return instance;
	}

	/**
	 * 是否已经初始化
	 * 
	 * @return
	 */
	public boolean hasInit() {
		// True once init or setContext has stored a non-null context; setContext(null) makes it
		// false again.
		return context != null;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	/**
	 * 初始化
	 * 
	 * @param ctx
	 */
	@Override
	public void init(final Context ctx, final ChannelConnectionListener listener, final AppInstallListener appInstallListener) {
		this.context = ctx;

		// 检查当前进程
		String curProcessName = ProcessUtil.getCurProcessName(ctx);
		String mainProcessName = ProcessUtil.getMainProcessName(ctx);
		Log.i(TAG, "curProcessName:" + curProcessName + "---main Process:" + mainProcessName);
		// Only the main process sets up tracking, registration and the service. Other processes
		// keep the context but do nothing else, and an empty process name counts as not main.
		if (!TextUtils.isEmpty(curProcessName) && curProcessName.equals(mainProcessName)) {
			EventTrackManager.init(ctx);

			String appkey = SDKUtils.getAppMeta(context, "appkey");
			// 检测服务
			ServiceChooseHelper.checkServiceAndReg(context, appkey);

			// The connection listener's class name becomes the channel key given to the service;
			// with no listener the key is null.
			final String channelKey = (listener == null ? null : listener.getClass().getName());
			ServiceChooseHelper.startService(ctx, channelKey);
			PushLog.i(TAG, "start service---");
			if (listener != null) {
				VConnListenerManager.getInstance().addChannelConnectionListener(listener);
			}
			if (appInstallListener != null) {
				// The caller's listener is wrapped rather than registered directly. The SDK reacts
				// to a package change first, and the caller is told only about packages that
				// SDKHelper knows as clients.
				VConnListenerManager.getInstance().addAppInstallListener(new AppInstallListener() {

					@Override
					public void replaceApp(Context ctx, String packageName) {
						// 应用替换后重新注册并启动服务
						if (SDKHelper.getClient(ctx, packageName) != null) {
							ServiceChooseHelper.checkServiceAndReg(ctx, SDKUtils.getAppMeta(ctx, "appkey"));
							ServiceChooseHelper.startService(ctx, channelKey);
							if (appInstallListener != null) {
								appInstallListener.replaceApp(ctx, packageName);
							}
						}
					}

					@Override
					public void removeApp(Context ctx, String packageName) {
						// 应用删除后注销并重新启动服务
						if (SDKHelper.getClient(ctx, packageName) != null) {
							// The package is unregistered before the service is restarted with the
							// same channel key.
							SDKHelper.unRegClient(ctx, packageName);
							ServiceChooseHelper.startService(ctx, channelKey);
							if (appInstallListener != null) {
								appInstallListener.removeApp(ctx, packageName);
							}
						}
					}
				});
			}
		} else {
			PushLog.d(TAG, curProcessName + " is not main process, don't init tcms.");
		}
	}

	public void startService() {
		// Passes a null channel key and needs a context set by init or setContext.
		ServiceChooseHelper.startService(context, null);
	}

	public void stopService() {
		ServiceChooseHelper.stopService(context);
	}

	/**
	 * 进行切换环境
	 * 
	 * @param env
	 */
	public void switchEnv(TcmsEnvType env) {
		// 检查当前进程
		String curProcessName = ProcessUtil.getCurProcessName(context);
		String mainProcessName = ProcessUtil.getMainProcessName(context);
		if (!TextUtils.isEmpty(curProcessName) && curProcessName.equals(mainProcessName)) {
			// The enum's ordinal is the value both sent and stored, so reordering TcmsEnvType
			// changes what a saved value means.
			final int envIndex = env.ordinal();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs on its own thread because callPushService blocks while waiting for the
					// reply; the reply is not read.
					callPushService(envIndex + "", "xpushnative://xpush/switchEnv");
				}
			}).start();

			// The preference is written right away, without waiting for the service to confirm the
			// switch.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("TCMS_ENV", envIndex);
			edit.commit();
		} else {
			PushLog.d(TAG, curProcessName + " is not main process, don't init tcms.");
		}
	}

	/**
	 * 获取tcms的连接状态
	 * 
	 * @return
	 */
	public synchronized Integer getTcmsStatus() {
		// Refused on the main thread because the call below blocks for up to twenty seconds.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("VConnManager must be invoked not in the main thread.");
		}

		TCMResult<Integer> result = new TCMResult();
		ResultMessage msg = callPushService("", "xpushnative://xpush/getConnectStatus");

		// No reply, a timeout or an empty result all read as status 0.
		if (msg == null) {
			return Integer.valueOf(0);
		}
		String res = msg.getResult();
		if (TextUtils.isEmpty(res)) {
			return Integer.valueOf(0);
		}
		TCMResultParser<Integer> reult_parser = new TCMResultParser<Integer>() {

			@Override
			protected Integer convertData(Object obj) {
				return obj != null ? (Integer) obj : null;
			}
		};
		result = reult_parser.unPackData(res);
		// Only result code 0 together with data 1 returns 1; any other code or status returns 0.
		if (result.getCode() == 0) {
			int status = result.getData();
			PushLog.i(TAG, "getTcmsConnectStatus:" + status);
			if (status == 1) {
				return Integer.valueOf(1);
			}
		}
		return Integer.valueOf(0);
	}

	public ResultMessage callPushService(final String params, final String command) {
		return new DataFetcher().fetch(params, command);
	}

	/**
	 * Each call builds a new DataFetcher, so its lock and result serve exactly one request.
	 */
	class DataFetcher {

		private byte[] lock = new byte[0];
		private ResultMessage result = null;

		public ResultMessage fetch(final String params, final String command) {
			// The lock is held while the worker starts. wait releases it, so the callback can take
			// the same monitor to store the result and notify.
			synchronized (lock) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						callPushService(params, command, new LocalReceiver() {

							@Override
							public void onReceiveResult(int resultCode, Bundle extras) {
								// A reply without extras still produces a message, with null data,
								// so the caller sees the result code.
								if (extras == null) {
									result = new ResultMessage(resultCode, null);
									synchronized (lock) {
										lock.notify();
									}
									return;
								}
								String data = extras.getString("data");
								result = new ResultMessage(resultCode, data);
								synchronized (lock) {
									lock.notify();
								}
							}
						});
					}
				}).start();
				try {
					// Waits at most 20000 ms; if no reply has arrived by then, result is still
					// null and null is returned.
					lock.wait(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupted wait also returns null, which callers treat like no reply.
					return null;
				}
				return result;
			}
		}

	}

	/**
	 * 调用tcms.service提供的服务
	 * 
	 * @param command
	 */
	private void callPushService(String params, String command, LocalReceiver l) {
		ServiceReceiver r = new ServiceReceiver(handler);
		r.setReceiver(l);

		Intent intent = new Intent();
		intent.putExtra("receiver", r);
		intent.putExtra("command", command + "?" + params);
		String app = ServiceChooseHelper.chooseService(context, false).appname;
		// The target is the TCMSService class inside whichever package chooseService picked.
		intent.setComponent(new ComponentName(app, TCMSService.class.getName()));
		context.startService(intent);
	}

	public void sendHeartbeat() {
		Intent intent = new Intent("com.alibaba.tcms.TCMSHEARTBEATACTION");
		// The intent is built before the check, but nothing is sent when no context is set.
		if (context == null) {
			PushLog.d(TAG, "sendHeartbeat, ctx == null, return.");
			return;
		}
		context.sendBroadcast(intent);
		PushLog.d(TAG, "sendHeartbeat ok.");
	}

	/**
	 * Action name and extra key of the network status broadcast sent by sendTcmsStatus.
	 */
	public static String TCMS_NETWORK_ACTION = "com.alibaba.mobileim.TCMSNETWORKACTION";
	public static String TCMS_NETSTATUS = "tcms_netstatus";

	public void sendTcmsStatus(int status) {
		Intent intent = new Intent(TCMS_NETWORK_ACTION);
		// The status is forwarded unchecked as an int extra.
		intent.putExtra(TCMS_NETSTATUS, status);
		if (context == null) {
			PushLog.d(TAG, "sendTcmsStatus, ctx == null, return.");
			return;
		}
		context.sendBroadcast(intent);
		PushLog.d(TAG, "sendTcmsStatus ok. stauts:" + status);
	}
}
