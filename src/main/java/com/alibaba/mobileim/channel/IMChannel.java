/*
 * Manages the instant-messaging channel for the host app. prepare must be called first: it records
 * the version and environment, loads the native inet library and sets up the socket and HTTP
 * channels, degrade strategy and hot-patch checks. Binding then connects to an IInetIO service,
 * either the in-app InetIOService or the service exported by the external mobileim package. There
 * is one IMServiceConnection per target, guarded by sSync, and sSelector records which target
 * bound last. Connect, disconnect and system events reach the registered listener sets through the
 * main-thread handler or the sSysListener binder stub.
 */
package com.alibaba.mobileim.channel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IAccountChangeListener;
import com.alibaba.mobileim.channel.event.ICommuStateListener;
import com.alibaba.mobileim.channel.event.IDegradeStrategyChangeNotify;
import com.alibaba.mobileim.channel.event.IServiceConnectListener;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.service.IInetIO;
import com.alibaba.mobileim.channel.service.IWXSysListener;
import com.alibaba.mobileim.channel.service.InetIO;
import com.alibaba.mobileim.channel.service.InetIOService;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.SimpleKVStore;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.jnilib.SoInstallMgrSdk;
import com.teldevia.updatecenter.hotpatch.DataFetcher;
import com.teldevia.updatecenter.hotpatch.DefaultUpdateStrategy;
import com.teldevia.updatecenter.hotpatch.HotPatchPackageManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 类说明： im
 */
public final class IMChannel {

	private static final String TAG = "IMChannel";
	/**
	 * APITAG marks logs for calls made through the public API, and TAG marks internal flow, so the
	 * two can be filtered apart.
	 */
	private static final String APITAG = "IMChannel.api";

	/**
	 * Never instantiated from outside; the single instance is sMgr, which owns the handler, the
	 * service intent and the system listener.
	 */
	private IMChannel() {
	}

	/**
	 * im后台的引用
	 */
	private static Application sApp;
	private static String appSecretKey;
	/**
	 * Listener sets are HashSets, so registering the same listener twice keeps one entry. add and
	 * remove lock on the set itself.
	 */
	private static Set<IServiceConnectListener> sServiceListeners = new HashSet<IServiceConnectListener>();
	private static Set<ICommuStateListener> sCommuListeners = new HashSet<ICommuStateListener>();
	private static Set<IAccountChangeListener> sAccountListeners = new HashSet<IAccountChangeListener>();
	/**
	 * 是否是调试模式
	 */
	public static Boolean DEBUG = true;
	/**
	 * inetservice是否已启动
	 */
	private boolean mServiceStarted;
	/**
	 * Bound to the main looper from any thread. Listener notifications, the inbound polling and
	 * the fallback binds are posted here so they run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * 用于通信时，标识哪个应用请求的
	 */
	public static int sAppId;
	/**
	 * IMsdk的版本号
	 */
	private static String sImVersionCode;
	/**
	 * sdk版本号
	 */
	private static String sImVersion;
	/**
	 * 环境类型
	 */
	private static WXType.WXEnvType sEnvType;
	/**
	 * bind哪个service,是接口BIND_AUTO,BIND_LOCAL,BIND_WANGXIN参数中的一个
	 */
	private static int sSelector = 0;
	/**
	 * 绑定到本地
	 */
	private static IMServiceConnection sLocalConn;
	/**
	 * 绑定到旺信
	 */
	private static IMServiceConnection sWxConn;
	/**
	 * Guards sLocalConn, sWxConn and the bind and unbind steps, so getIInetIO and isBoundSuccess
	 * never see a half-switched binding.
	 */
	private static Object sSync = new Object();

	/**
	 * Fallback version name, used for most app ids and when the installed package cannot be read
	 * for app id 2.
	 */
	static String MAIN_VERSION = "3.2.0";
	static String TAE_VERSION = "1.3.0";

	/**
	 * Values for sSelector. The initial value 0 is BIND_AUTO, which isBoundSuccess never reports
	 * as bound.
	 */
	public static final int BIND_AUTO = 0;
	public static final int BIND_LOCAL = 1;
	public static final int BIND_WANGXIN = 2;

	/***
	 * IMChannel "准备" 接口, 初始化so、通道和配置策略
	 * 
	 * @param app
	 *            宿主的App
	 * @param envType
	 *            环境
	 * @param appId
	 *            应用在im平台的标识
	 * @param versionSuffix
	 *            版本后缀.
	 */
	public static void prepare(Application app, WXType.WXEnvType envType, int appId, String versionSuffix) {
		WxLog.d(TAG, "prepare appid=" + appId + " APPID=" + WXConstant.APPID.APPID_OPENIM);
		// Picks the version name passed to prepareInternal: TAE_VERSION for the OpenIM id, the
		// installed package's versionName for app id 2, and MAIN_VERSION otherwise.
		if (appId == WXConstant.APPID.APPID_OPENIM) {
			prepareInternal(app, envType, appId, TAE_VERSION, versionSuffix);
		} else if (appId == 2) {
			String version = MAIN_VERSION;  
			 // Any failure, such as the package not being installed, is swallowed, so version
			 // stays "3.2.0".
			 try {
	                PackageInfo pinfo = null;
	                pinfo = app.getPackageManager().getPackageInfo("com.alibaba.mobileim", PackageManager.GET_CONFIGURATIONS);
	                version = pinfo.versionName;
	            } catch (Exception e) {

	            }
			prepareInternal(app, envType, appId, version, versionSuffix);
		} else {
			prepareInternal(app, envType, appId, MAIN_VERSION, versionSuffix);
		}
	}

	/**
	 * 阿里旺旺用这个方法prepare, 不要其它应用调用
	 * 
	 * @param app
	 * @param envType
	 * @param appId
	 * @param versionName
	 * @param versionSuffix
	 */
	public static void prepareWx(Application app, WXType.WXEnvType envType, int appId, String versionName, String versionSuffix) {
		// Same as prepare, but the caller supplies the version name. Any app id other than 2
		// throws IllegalArgumentException.
		if (appId == 2) {
			prepareInternal(app, envType, appId, versionName, versionSuffix);
		} else {
			throw new IllegalArgumentException("\u8be5\u63a5\u53e3\u4e0d\u662f\u7ed9\u975e\u65fa\u4fe1\u5e94\u7528\u8c03\u7528, \u8bf7\u8c03\u7528prepare\u63a5\u53e3");
		}
	}

	/**
	 * The order matters. DEBUG must be known before the native debug flag is set, and the native
	 * library must load before InetIO or the channels are touched. sApp is assigned before the
	 * null check, so a null app leaves sApp null when the exception is thrown.
	 */
	private static void prepareInternal(Application app, WXType.WXEnvType envType, int appId, String versionName,
			String versionSuffix) {
		sApp = app;
		if (sApp == null) {
			throw new IllegalArgumentException("application is null");
		}
		if (TextUtils.isEmpty(versionSuffix)) {
			throw new IllegalArgumentException("version suffix is empty");
		}
		DEBUG = ifDebug();
		sAppId = appId;
		// Example: versionName "3.2.0" and suffix "beta" give sImVersion "3.2.0_ANDROID_beta" and
		// sImVersionCode "3.2.0".
		sImVersion = versionName + "_" + "ANDROID" + "_" + versionSuffix;
		sImVersionCode = versionName;
		sEnvType = envType;

		SoInstallMgrSdk.init(getApplication());
		// Loads the native library with one retry after a 1 s pause. A second UnsatisfiedLinkError
		// propagates to the caller. An interrupted sleep and a NoClassDefFoundError are both
		// rethrown as UnsatisfiedLinkError.
		try {
			SoInstallMgrSdk.initSo("inet.1.6.1", 14403237);
		} catch (UnsatisfiedLinkError ex) {
			WxLog.e(TAG, "load inet so err.");
			try {
				Thread.sleep(1000);
				SoInstallMgrSdk.initSo("inet.1.6.1", 14403237);
			} catch (InterruptedException e) {
				WxLog.w(TAG, e);
				throw new UnsatisfiedLinkError("InterruptedException");
			}
		} catch (NoClassDefFoundError ex) {
			WxLog.w(TAG, ex);
			throw new UnsatisfiedLinkError("cert check error.");
		}
		// Runs only after the library has loaded, because java_nsetDebugFlag is a native call.
		InetIO.java_nsetDebugFlag(DEBUG);

		byte devType = WXType.WXDevType.androidphone.getValue();

		// Static setup that both channels need before any request. Each gets the combined version
		// string, the environment and the app id.
		SocketChannel.initStatic(sImVersion, envType, devType, appId);
		HttpChannel.initStatic(sImVersion, envType, appId);
		// For app id 2 the service runs in-process, so system events are taken straight from
		// InetIOService rather than through a binding.
		if (sAppId == 2) {
			InetIOService.registerListener(sMgr.sSysListener);
		}
		if (!DEBUG) {// 非调试模式
			SoInstallMgrSdk.init(sApp);
		}

		/* 初始化配置策略 */
		DegradeStrategyMgr.getInstance().init(appId, envType);

		// Sends any stored crash information tagged with this app id.
		WxLog.uploadCrashInfo(app, sAppId);

		// Hot-patch setup runs only in the main process. Any exception is swallowed, so a patch
		// failure never aborts prepare.
		if (WXUtil.isMainProcess(sApp)) {
			try {
				HotPatchPackageManager.getInstance().setDataFetcher(new DataFetcher() {

					@Override
					public byte[] fetchData(String url, Map<String, String> headers) {
						// The fetcher ignores the supplied headers and performs a blocking HTTP
						// GET through HttpChannel.
						byte[] data = HttpChannel.getInstance().syncGetRequest(url, null);
						return data;
					}
				});
				// The check interval is 24*60*60*1000 = 86,400,000 ms, one day.
				HotPatchPackageManager.getInstance().setUpdateStrategy(
						new DefaultUpdateStrategy(getApplication(), 24 * 60 * 60 * 1000L));

				// 启动检查补丁任务
				StringBuilder paramsBuilder = new StringBuilder();
				paramsBuilder.append(HttpChannel.getHotpatchUrl());

				// The last applied patch version comes from default shared preferences and
				// defaults to 0 when none is stored.
				int oldPatchVersion = PreferenceManager.getDefaultSharedPreferences(getApplication()).getInt(
						"im_package_patch_version", 0);

				String version = sImVersionCode + "_ANDROID_OPENIM";

				// Example query with version code "3.2.0", no stored patch and app id 5:
				// "<hotpatch url>version=3.2.0_ANDROID_OPENIM&patchver=0&platform=<Android
				// release>&appId=5".
				paramsBuilder.append("version=").append(version).append("&patchver=").append(oldPatchVersion)
						.append("&platform=").append(Build.VERSION.RELEASE);

				paramsBuilder.append("&appId=").append(appId);

				HotPatchPackageManager.getInstance().startHotPatch(getApplication(), paramsBuilder.toString(), null,
						sImVersionCode);
				Log.i(TAG, "im-hotpatch init finish!");
			} catch (Exception e) {
			}
		}

		// Every app except id 2 listens for the quit broadcast, so it can drop its binding when
		// stopWxInetService runs elsewhere.
		if (sAppId != 2) {
			regWxquitReceiver();
		}
		if (sAppId == 2 || appId == WXConstant.APPID.APPID_OPENIM) {
			// When not debugging the level is 255, which is above every android.util.Log priority.
			WxLog.initLogLevel(DEBUG ? Log.DEBUG : 255);
		}
		WxLog.i(APITAG, "prepare devType:" + devType + " envType:" + envType.getValue() + " id:" + appId);
	}
	/**
	 * 修改消息来源的appId
	 * 
	 * @param appId
	 */
	public static void changeAppIdForIMMsg(int appId) {
		SocketChannel.changeAppIdForIMMsg(appId);
		WxLog.i(TAG, "changeAppId:" + appId);
	}

	public static String getIMVersion() {
		return sImVersion;
	}

	public static String getIMVersionCode() {
		return sImVersionCode;
	}

	/**
	 * 取当前是否能用im
	 * 
	 * @return
	 */
	public static int getSdkEnableStatus() {
		int enable = DegradeStrategyMgr.getInstance().getSDKEnableStatus();
		WxLog.i(APITAG, "getSdkEnableStatus enable=" + enable);
		return enable;
	}

	/**
	 * 当启用状态可能发生改变时调用
	 * 
	 * @param cb
	 */
	public static void setDegradeChangeNotify(IDegradeStrategyChangeNotify cb) {
		DegradeStrategyMgr.getInstance().setDegradeChangeNotify(cb);
	}

	/**
	 * 取当前旺信是否存在
	 * 
	 * @return
	 */
	public static int getWXEnableStatus() {
		int enable = DegradeStrategyMgr.getInstance().getWangXinApkEnableStatus();
		WxLog.i(APITAG, "getWXEnableStatus enable=" + enable);
		return enable;
	}

	/**
	 * 判断指定的id是否能正常登录im
	 * 
	 * @param userId
	 * @return
	 */
	public static boolean canLoginImmediately(String userId) {
		// A non-empty id that fails isSupportP2PImAccount is checked with the "cnhhupan" prefix,
		// so "abc" becomes "cnhhupanabc". Null or empty ids are passed through unchanged.
		if (!TextUtils.isEmpty(userId) && !AccountUtils.isSupportP2PImAccount(userId)) {
			userId = "cnhhupan" + userId; // sdk+ 则当前应用域帐号当作旺信帐号处理
		}
		boolean can = DegradeStrategyMgr.getInstance().canLoginImmediately(userId);
		WxLog.i(APITAG, "canLoginImmediately enable=" + can);
		return can;
	}

	/**
	 * 宿主应用通知im crash异常
	 * 
	 * @param args
	 */
	public static void onCrash(String[] args) {
		DegradeStrategyMgr.getInstance().onCrash(args);
		WxLog.d(TAG, "onCrash");
	}

	/**
	 * 取出im的application
	 * 
	 * @return
	 */
	public static Application getApplication() {
		return sApp;
	}

	/**
	 * Created during class initialisation. Its instance fields (mHandler, sSysListener,
	 * mWxServiceIntent) live on this one object.
	 */
	private final static IMChannel sMgr = new IMChannel();

	/**
	 * 取出IMChannel实例
	 * 
	 * @return
	 */
	public static IMChannel getInstance() {
		return sMgr;
	}

	public static SocketChannel getSocketApi() {
		return SocketChannel.getInstance();
	}

	public static HttpChannel getHttpApi() {
		return HttpChannel.getInstance();
	}

	/**
	 * Prefers the external connection only when sSelector is BIND_WANGXIN, and otherwise falls
	 * back to the local one. A connection can exist while its IInetIO is still null, because mIo
	 * is published asynchronously in onServiceConnected, so callers must handle null in both
	 * cases.
	 */
	static IInetIO getIInetIO() {
		synchronized (sSync) {
			if (isBoundWXService() && sWxConn != null) {
				return sWxConn.getIo();
			}
			if (sLocalConn != null) {
				return sLocalConn.getIo();
			}
		}
		// Built outside the lock for the diagnostic event, so the values may differ from the ones
		// seen inside.
		String msg = ""+isBoundWXService()+sWxConn+" "+sLocalConn;
		TBSWrapper.commitTBSEvent(65144,"getIInetIO", "\u672a\u6210\u529f\u7ed1\u5b9a\u5230\u4efb\u4f55service,"+msg);
		WxLog.w(TAG, "\u672a\u6210\u529f\u7ed1\u5b9a\u5230\u4efb\u4f55service.");
		return null;
	}
	
	/**
	 * 停止旺信的inetService
	 */
	public synchronized void stopWxInetService() {
		// The quit broadcast goes out first so other apps unbind. Then both connections are told
		// to quit. The service is stopped only if startInetServiceWithData started it, and
		// mServiceStarted is reset so a later start is not skipped.
		WxLog.i(APITAG, "stopInetService");
		TBSWrapper.commitTBSEvent(65144,"stopWxInetService", "stopWxInetService");
		broadWxQuit();

		synchronized (sSync) {
			if (sLocalConn != null) {
				WXServiceProxy.getInstance().quitConnection(sLocalConn.getIo(), sAppId);
			}
			if (sWxConn != null) {
				WXServiceProxy.getInstance().quitConnection(sWxConn.getIo(), sAppId);
			}
		}
		if (mWxServiceIntent != null) {
			getApplication().stopService(mWxServiceIntent);
			mWxServiceIntent = null;
		}
		mServiceStarted = false;
	}

	/**
	 * 启动旺信的InetService
	 */
	public synchronized void startWxService() {
		startInetServiceWithData(null);
	}

	/**
	 * 启动inetservice, 已启动时不重复启动
	 * 
	 * @param uri
	 *            启动的数据
	 */
	public void startInetServiceWithData(final Uri uri) {
		// Throws before prepare. Calls after a successful start return early until
		// stopWxInetService clears mServiceStarted.
		if (sApp == null) {
			throw new IllegalStateException("must call prepare first");
		}
		if (mServiceStarted) {
			return;
		}
		// Removes the in-process listener that prepareInternal registered for app id 2.
		InetIOService.unRegisterListener();

		mServiceStarted = true;

		mWxServiceIntent = new Intent("com.alibaba.mobileim.ACTION_WXSERVICE");
		// An explicit package makes the implicit action resolve only to the external package's
		// service.
		mWxServiceIntent.setPackage("com.alibaba.mobileim");
		initService(mWxServiceIntent, uri);
		sApp.startService(mWxServiceIntent);
		WxLog.d(TAG, "startWxInetServiceWithData");
	}

	/**
	 * With no uri, the intent still carries a bare "inetsvr" scheme uri, the same data that
	 * initBindService sets for binding.
	 */
	private void initService(Intent in, Uri uri) {
		if (uri != null) {
			in.setData(uri);
			WxLog.i(TAG, "star inetservice." + uri.toString());
		} else {
			Uri.Builder b = new Uri.Builder();
			b.scheme("inetsvr");
			in.setData(b.build());
		}
	}

	/**
	 * Kept so stopWxInetService can stop the same service it started; null while no start is
	 * outstanding.
	 */
	private Intent mWxServiceIntent;

	/**
	 * One connection object per target. mBindWx records which target it serves. mConnected turns
	 * true as soon as the binder arrives, but mIo is set only after introduceMe completes on a
	 * worker thread.
	 */
	class IMServiceConnection implements ServiceConnection {
		private boolean mConnected = false;
		private IInetIO mIo;
		private boolean mBindWx;

		private IMServiceConnection(boolean bindWx) {
			this.mBindWx = bindWx;
		}

		private boolean isBindToWxService() {
			return mBindWx;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			WxLog.i(TAG, "onServiceDisconnected bindWxService:" + isBoundWXService());
			setConnected(false);
			try {
				IInetIO io = getIo();
				if (io != null) {
					io.asBinder().unlinkToDeath(deathHandler, 0);
				}
			} catch (Exception ex) {
				WxLog.w(TAG, ex);
				WxLog.e("WxException", ex.getMessage(), ex);
			}
			TBSWrapper.commitTBSEvent(65144,"onServiceDisconnected", "mIo=null");
			mIo = null;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (IServiceConnectListener lis : sServiceListeners) {
						WxLog.i(APITAG, "onServiceDisconnected appId:" + sAppId);
						lis.onServiceDisConnected(1);
					}
				}
			});
		};

		/**
		 * Only reports and logs. Clearing mIo and notifying listeners is left to
		 * onServiceDisconnected.
		 */
		private IBinder.DeathRecipient deathHandler = new IBinder.DeathRecipient() {
			public void binderDied() {
				synchronized (IMChannel.this) {
					TBSWrapper.commitTBSEvent(65144,"DeathRecipient", "deathHandler");
					WxLog.d(TAG, "service link to death");
				}
			}
		};

		@Override
		public void onServiceConnected(ComponentName name, final IBinder service) {
			WxLog.i(TAG, "onServiceConnected bindWxService:" + isBoundWXService());
			setConnected(true);
			try {
				service.linkToDeath(deathHandler, 0);
			} catch (RemoteException ex) {
				WxLog.w(TAG, ex);
			}
			final IInetIO inetIO = IInetIO.Stub.asInterface(service);
			WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
				@Override
				public void run() {
					try {
						inetIO.introduceMe("");
					} catch (RemoteException e1) {
						WxLog.e("WxException", e1.getMessage(), e1);
					}
					TBSWrapper.commitTBSEvent(65144,"onServiceConnected", "inetIO="+inetIO);
					mIo = inetIO;
					if (sAppId != 2 && isBindToWxService()) {
						mHandler.post(new Runnable() {
							int count = 0;

							@Override
							public void run() {
								if (!isWxInbound(inetIO)) {
									if (count < 20) {
										mHandler.postDelayed(this, 500);
										count++;
									} else {
										onBindServiceUnAvail();
									}
								} else {
									onServiceConnect(inetIO);
								}
							}
						});
					} else {
						onServiceConnect(inetIO);
					}
				}
			});
		}

		public boolean isConnected() {
			return mConnected;
		}

		public void setConnected(boolean connected) {
			this.mConnected = connected;
		}

		/**
		 * Reports each null read, which happens before the async introduceMe step finishes or
		 * after a disconnect.
		 */
		public IInetIO getIo() {
			if(mIo == null){
				TBSWrapper.commitTBSEvent(65144, "getIo", "getIo is null");
			}
			return mIo;
		}

		public void setIo(IInetIO io) {
			this.mIo = io;
		}
	}

	/**
	 * A RemoteException counts as not inbound, so the polling loop keeps retrying rather than
	 * failing at once.
	 */
	private boolean isWxInbound(IInetIO inetIo) {
		try {
			return inetIo.isWxInBound();
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Runs on the main thread. Listeners are notified first, then sSysListener is registered with
	 * the service through the proxy. App id 2 marks the service inbound, which is the state the
	 * other apps' polling waits for.
	 */
	private void onServiceConnect(final IInetIO inetIO) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TBSWrapper.commitTBSEvent(65144, "onServiceConnect", "onServiceConnect");
				WxLog.i(APITAG, "notify serviceConnected appId:" + sAppId);
				Iterator<IServiceConnectListener> it = sServiceListeners.iterator();
				while (it.hasNext()) {
					IServiceConnectListener lis = it.next();
					lis.onServiceConnected();
				}
				WXServiceProxy.getInstance().addWxSysListener(sSysListener, inetIO, sAppId);
				if (sAppId == 2) {
					try {
						inetIO.setWxInBound();
					} catch (RemoteException e) {
						WxLog.w(TAG, e);
						WxLog.e("WxException", e.getMessage(), e);
					}
				}
			}
		});
	}

	/**
	 * The extras tell the service which app id, debug flag and version string the binder serves.
	 */
	private void initBindService(Intent in, boolean bindWx) {
		Uri.Builder b = new Uri.Builder();
		b.scheme("inetsvr");
		in.setData(b.build());
		in.putExtra("extra_appid", sAppId);
		in.putExtra("extra_debug", DEBUG);
		in.putExtra("extra_imversion", sImVersion);
	}

	/**
	 * Holding sSync, drops any external binding first so at most one connection is active. The
	 * existing local connection object is reused. sSelector changes only when bindService
	 * succeeds; otherwise WXRuntimeException is thrown.
	 */
	private void bindLocalService() {
		WxLog.i(APITAG, "\u7ed1\u5b9a\u672c\u5730\u670d\u52a1");
		synchronized (sSync) {
			if (sWxConn != null) {
				WxLog.w(TAG, "\u65fa\u4fe1service\u5df2\u7ecf\u7ed1\u5b9a\uff0c\u6ca1\u6709unbind\u5417?");
				TBSWrapper.commitTBSEvent(65144,"bindLocalService", "bindLocalService");
				unbindWxService();
			}
			if (sLocalConn != null) {
				if (sLocalConn.isConnected()) {
					WxLog.w(TAG, "\u4e4b\u524d\u5df2\u7ecf\u8fde\u63a5\u672c\u5730\u670d\u52a1\u6210\u529f,\u4e0d\u518d\u56de\u8c03onServiceConnected");
				} else {
					WxLog.w(TAG, "\u5df2\u7ecf\u8c03\u8fc7bindlocalservice, service\u8fd8\u6ca1\u6709\u8fd4\u56de\u8fde\u63a5\u72b6\u6001.");
				}
			}

			if (DEBUG && sAppId == 2) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplication(), WXConstant.APPID.getName(sAppId) + " \u7ed1\u5b9a\u672c\u5730\u670d\u52a1"
								, Toast.LENGTH_SHORT).show();
					}
				});
			}
			Intent in = new Intent(sApp, InetIOService.class);
			initBindService(in, false);
			// Reusing the existing connection avoids leaving a second ServiceConnection registered
			// for the same service.
			IMServiceConnection conn = sLocalConn;
			if (conn == null) {
				conn = new IMServiceConnection(false);
			}
			if (sApp.bindService(in, conn, Context.BIND_AUTO_CREATE)) {
				sSelector = BIND_LOCAL;
				sLocalConn = conn;
			} else {
				TBSWrapper.commitTBSEvent(24215,"bindService", "bindService ret=false");
				throw new WXRuntimeException("\u672c\u5730\u670d\u52a1\u4e0d\u5b58\u5728!");
			}
		}
		TBSWrapper.commitTBSEvent(24215,"\u5408\u4f53","\u7ed1\u5b9a\u65fa\u4fe1sdk");
	}

	/**
	 * Drops the local binding first, then binds only if the certificate check on the external
	 * package passes. Either a failed check or a false result from bindService falls through to
	 * bindLocalService, which can itself throw.
	 */
	private void bindWxService() {
		boolean actl = false;
		WxLog.i(APITAG, "\u8c03\u7528\u7ed1\u5b9a\u5230\u65fa\u4fe1");
		synchronized (sSync) {
			if (sLocalConn != null) {
				WxLog.w(TAG, "\u5df2\u7ecf\u7ed1\u5b9a\u672c\u5730\u670d\u52a1\uff0c\u6ca1\u6709unbind\u5417?");
				TBSWrapper.commitTBSEvent(65144,"unbindLocalService", "unbindLocalService");
				unbindLocalService();
			}
			if (sWxConn != null) {
				if (sWxConn.isConnected()) {
					WxLog.w(TAG, "\u4e4b\u524d\u5df2\u7ecf\u8fde\u63a5\u65fa\u4fe1\u6210\u529f,\u4e0d\u518d\u56de\u8c03onServiceConnected");
				} else {
					WxLog.w(TAG, "\u5df2\u7ecf\u8c03\u8fc7\u7ed1\u5b9a\u65fa\u4fe1, service\u8fd8\u6ca1\u6709\u8fd4\u56de\u8fde\u63a5\u72b6\u6001.");
				}
			}
			if (DEBUG && sAppId == 2) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplication(), WXConstant.APPID.getName(sAppId) + " \u7ed1\u5b9a\u5230\u65fa\u4fe1"
								, Toast.LENGTH_SHORT).show();
					}
				});
			}

			if (WxSecurity.getInstance().checkCertificate("com.alibaba.mobileim")) {
				Intent in = new Intent("com.alibaba.mobileim.ACTION_WXSERVICE");
				in.setPackage("com.alibaba.mobileim");
				initBindService(in, true);
				IMServiceConnection conn = sWxConn;
				if (conn == null) {
					conn = new IMServiceConnection(true);
				}
				actl = sApp.bindService(in, conn, Context.BIND_AUTO_CREATE);
				if (actl) {
					sSelector = BIND_WANGXIN;
					sWxConn = conn;
				} else {
					WxLog.w(TAG, "\u672a\u53d1\u73b0\u53ef\u4ee5\u7ed1\u5b9a\u7684\u65fa\u4fe1");
					TBSWrapper.commitTBSEvent(65144, "bindWxService", "BIND_WANGXIN\u5931\u8d25");
				}
			} else {
				WxLog.w(TAG, "proxy\u68c0\u67e5\u65fa\u4fe1\uff0c\u65fa\u4fe1\u53ef\u80fd\u88ab\u7be1\u6539\uff0c\u56e0\u6b64bindWxService\u5931\u8d25.");
				TBSWrapper.commitTBSEvent(65144, "bindWxService", "proxy \u68c0\u67e5\u65fa\u4fe1 \u5931\u8d25");
			}
			if (actl == false) {
				TBSWrapper.commitTBSEvent(65144, "bindWxService", "bindLocalService");
				bindLocalService();
			} else {
				TBSWrapper.commitTBSEvent(65144, "bindWxService", "\u7ed1\u5b9a\u542f\u7528\u65fa\u4fe1");
			}
		}
	}

	/**
	 * The enable status is read on a worker thread and the bind is posted to the main thread. A
	 * status of 0 selects the external service, and any other value selects the local one.
	 */
	private void autoBindInetService() {
		WxLog.d(TAG, "auto bind Service");
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				final boolean wxEnable = getWXEnableStatus() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (wxEnable) {
							bindWxService();
						} else {
							bindLocalService();
						}
					}
				});
			}
		});
	}

	/**
	 * selector 为 BIND_AUTO, BIND_LOCAL, BIND_WANGXIN 之一
	 */
	public synchronized void bindInetService(int selector) {
		TBSWrapper.commitTBSEvent(65144,"bindInetService", "selector="+selector);
		WxLog.i(APITAG, "bindInetService:" + selector);
		if (sApp == null) {
			throw new IllegalStateException("must call prepare first");
		}
		if (sSelector != BIND_WANGXIN && selector == BIND_WANGXIN) {
			try {
				if (getIInetIO() != null) {
					WxLog.i(TAG, "destroyInetIO, old selector:" + sSelector + " now selector:" + selector);
					getIInetIO().destryoInetIO();
				}
			} catch (Exception e) {
				WxLog.e("WxException", e.getMessage(), e);
				WxLog.w(TAG, e);
			}
		}
		switch (selector) {
		case BIND_AUTO:
			autoBindInetService();
			break;
		case BIND_LOCAL:
			bindLocalService();
			break;
		case BIND_WANGXIN:
			bindWxService();
			break;
		default:
			throw new WXRuntimeException("selector\u4e0d\u5bf9.");
		}
	}

	public synchronized void bindInetService() {
		if (sApp == null) {
			throw new IllegalStateException("must call prepare first");
		}
		bindInetService(BIND_AUTO);
	}

	public synchronized void bindLocalInetService() {
		if (sApp == null) {
			throw new IllegalStateException("must call prepare first");
		}
		bindInetService(BIND_LOCAL);
	}

	/**
	 * Tells the service to quit before unbinding, then nulls the field so getIInetIO stops
	 * returning it. Android's unbindService throws IllegalArgumentException for a connection it
	 * does not know, which unbindInetService catches.
	 */
	private void unbindLocalService() {
		synchronized (sSync) {
			if (sLocalConn != null) {
				WXServiceProxy.getInstance().quitConnection(sLocalConn.getIo(),sAppId);
				sApp.unbindService(sLocalConn);
				sLocalConn = null;
				WxLog.i(TAG, "unbind localconn");
			}
		}
	}

	private void unbindWxService() {
		synchronized (sSync) {
			if (sWxConn != null) {
				WXServiceProxy.getInstance().quitConnection(sWxConn.getIo(),sAppId);
				sApp.unbindService(sWxConn);
				sWxConn = null;
				WxLog.i(TAG, "unbind wxservice");
			}
		}
	}

	/**
	 * 解除绑定
	 */
	public synchronized void unbindInetService() {
		WxLog.i(APITAG, "unbindInetService");
		try {
			unbindLocalService();
			unbindWxService();
		} catch (IllegalArgumentException iae) {
			WxLog.w(TAG, "unbindInetService:IlleagalArgumentException");
		}
	}

	/**
	 * 取出保存的环境类型
	 * 
	 * @param c
	 * @return
	 */
	public static WXType.WXEnvType getDomain(Context c) {
		// Reads the int stored under "domain", defaulting to 0, and maps it through
		// WXEnvType.valueOf.
		WXType.WXEnvType domain = WXType.WXEnvType.valueOf(SimpleKVStore.getIntPrefs(c, "domain", 0));
		return domain;
	}

	/**
	 * 获取环境类型
	 */
	public static WXType.WXEnvType getEnvType() {
		return sEnvType;
	}

	private static final String DOMAIN = "domain";

	/**
	 * 设置调试环境, 只能在调试模式下调用
	 * 
	 * @param c
	 * @param domain
	 */
	public static void setDebugDomain(Context c, WXType.WXEnvType domain) {
		// Only allowed when DEBUG is true; otherwise the exception is logged and thrown. The value
		// is persisted only from a process whose name has no ':', but both channels are switched
		// in every process.
		if (!DEBUG) {
			RuntimeException ex = new RuntimeException("just for DEBUG = true");
			WxLog.e(TAG, "setDebugDomain", ex);
			throw ex;
		}
		String procName = WXUtil.getCurProcessName(c);
		if (procName != null) {
			if (procName.indexOf(":") == -1) {
				SimpleKVStore.setIntPrefs(DOMAIN, domain.getValue());
			}
		}
		HttpChannel.initDomain(domain);
		SocketChannel.initDomain(domain);
	}

	/**
	 * 添加service连接监听
	 * 
	 * @param listener
	 */
	public static void addServiceConnectListener(IServiceConnectListener listener) {
		WxLog.i(APITAG, "addServiceConnectListener");
		synchronized (sServiceListeners) {
			sServiceListeners.add(listener);
		}
	}

	/**
	 * 当不再需要时移除service监听,避免内存泄露
	 * 
	 * @param listener
	 */
	public static void removeServiceConnectListener(IServiceConnectListener listener) {
		WxLog.i(APITAG, "removeServiceConnectListener");
		synchronized (sServiceListeners) {
			sServiceListeners.remove(listener);
		}
	}

	/**
	 * 添加网络状态监听
	 * 
	 * @param listener
	 */
	public static void addCommuStateListener(ICommuStateListener listener) {
		WxLog.i(APITAG, "addCommuStateListener");
		synchronized (sCommuListeners) {
			sCommuListeners.add(listener);
		}
	}

	/**
	 * 当不再需要时移除网络监听,避免内存泄露
	 * 
	 * @param listener
	 */
	public static void removeCommuStateListener(ICommuStateListener listener) {
		WxLog.i(APITAG, "removeCommuStateListener");
		synchronized (sCommuListeners) {
			sCommuListeners.remove(listener);
		}
	}

	/**
	 * 添加账号登录/登出监听
	 * 
	 * @param listener
	 */
	public static void addAccountChangeListener(IAccountChangeListener listener) {
		WxLog.i(APITAG, "addAccountChangeListener");
		synchronized (sAccountListeners) {
			sAccountListeners.add(listener);
		}
	}

	/**
	 * 当不再需要时移除账号登录/登出监听,避免内存泄露
	 * 
	 * @param listener
	 */
	public static void removeAccountChangeListener(IAccountChangeListener listener) {
		WxLog.i(APITAG, "removeAccountChangeListener");
		synchronized (sAccountListeners) {
			sAccountListeners.remove(listener);
		}
	}

	/**
	 * 返回旺信中对应的account对象, 是同步的
	 * 
	 * @param id
	 * @return
	 */
	public static EgoAccount createEgoAccount(String id) {
		WxLog.i(APITAG, "createEgoAccount:" + id);
		// Records the id with the degrade strategy before any lookup. When bound to the external
		// service the id is converted with tbIdToHupanId, then trimmed and looked up synchronously
		// through the current IInetIO.
		DegradeStrategyMgr.getInstance().setCurrentUserId(id);
		String strid = id;
		if (isBoundWXService()) {
			strid = AccountUtils.tbIdToHupanId(id);
		}
		EgoAccount act = WXServiceProxy.getInstance().getEgoAccount(getIInetIO(), strid.trim());
		return act;
	}

	/**
	 * 返回当前登录账号, 是同步的
	 * 
	 * @return
	 */
	public static String getCurrentAccount() {
		WxLog.i(APITAG, "getCurrentAccount");
		return WXServiceProxy.getInstance().getCurrentAccount(getIInetIO());
	}

	/**
	 * 设置当前会话id
	 * 
	 * @param conversationId
	 */
	public static void setCurrentConversationId(String conversationId) {
		// Apps other than 2 only record the id with the degrade strategy and make no service call.
		if (sAppId != 2) {
			DegradeStrategyMgr.getInstance().setCurrentUserId(conversationId);
			return;
		}

		WXServiceProxy.getInstance().setCurrentConversationId(getIInetIO(), conversationId);
	}

	private static boolean ifDebug() {
		boolean ifdebug = WXUtil.isDebug(sApp);
		WxLog.i(TAG, "ifDebug() = " + ifdebug);
		return ifdebug;
	}

	protected static String getAppSecretKey() {
		return appSecretKey;
	}

	/**
	 * 当前选择的service是否已连接
	 * 
	 * @return
	 */
	public static boolean isBoundSuccess() {
		// True only when the selected connection has received onServiceConnected. sSelector
		// changes only on a successful bind, so before the first bind it is BIND_AUTO and the
		// result is false.
		synchronized (sSync) {
			if (sLocalConn == null && sWxConn == null) {
				WxLog.w(TAG, "\u672a\u7ed1\u5b9a\u5230\u4efb\u4f55\u670d\u52a1.");
				return false;
			}
			boolean ok = false;
			switch (sSelector) {
			case BIND_AUTO:
				break;
			case BIND_LOCAL:
				ok = sLocalConn != null ? sLocalConn.isConnected() : false;
				break;
			case BIND_WANGXIN:
				ok = sWxConn != null ? sWxConn.isConnected() : false;
				break;
			default:
				break;
			}
			WxLog.i(APITAG, sSelector + " isBoundSuccess:" + ok);
			return ok;
		}
	}

	/**
	 * 是否绑定到旺信的service, 是否使用旺信的inetService.
	 * 
	 * @return
	 */
	public static boolean isBoundWXService() {
		// Reflects only the last successful bind choice, not whether that connection is still
		// alive.
		WxLog.i(APITAG, "isBoundWXService:" + (sSelector == BIND_WANGXIN));
		return sSelector == BIND_WANGXIN;
	}

	/**
	 * Binder stub that receives service events. net_state updates the HTTP channel's communication
	 * type and informs listeners. net_strength forwards the raw code. service_state restarts the
	 * external service and rebinds to it.
	 */
	private IWXSysListener sSysListener = new IWXSysListener.Stub() {

		@Override
		public void onWXSysListener(int type, int code) throws RemoteException {
			WxLog.v(APITAG, "onWXInfoSysListener type:" + type + " code:" + code);
			if (WXType.WXSysEventType.net_state.getValue() == type) {
				getHttpApi().setCommuType(WXType.WXCommuType.valueOf(code));
				Iterator<ICommuStateListener> it = sCommuListeners.iterator();
				while (it.hasNext()) {
					ICommuStateListener lis = it.next();
					lis.onCommuTypeChange(WXType.WXCommuType.valueOf(code));
				}
			} else if (WXType.WXSysEventType.net_strength.getValue() == type) {
				Iterator<ICommuStateListener> it = sCommuListeners.iterator();
				while (it.hasNext()) {
					ICommuStateListener lis = it.next();
					lis.onCommuStrengthChange(code);
				}
			} else if (WXType.WXSysEventType.service_state.getValue() == type) {
				IMChannel.getInstance().startWxService();
				IMChannel.getInstance().bindInetService(BIND_WANGXIN);
			}
		}

		@Override
		public void onWXInfoSysListener(int type, String arg) throws RemoteException {

			WxLog.v(APITAG, "onWXInfoSysListener type:" + type + " info:" + arg);
			// Login is deliberately ignored here, because onWXAccountChangeListener delivers it
			// together with the true id.
			if (WXType.WXSysEventType.account_login.getValue() == type) {
				// 登录由onWXAccountChangeListener通知
			} else if (WXType.WXSysEventType.account_logout.getValue() == type) {
				Iterator<IAccountChangeListener> it = sAccountListeners.iterator();
				while (it.hasNext()) {
					IAccountChangeListener lis = it.next();
					lis.onAccountLogOut();
				}
			}

		}

		@Override
		public void onWXAccountChangeListener(String account,String trueId) throws RemoteException {
			Iterator<IAccountChangeListener> it = sAccountListeners.iterator();
			while (it.hasNext()) {
				IAccountChangeListener lis = it.next();
				lis.onAccountLogIn(account,trueId);
			}
		}

	};

	private static final String WANGXIN_QUIT_BROADCAST_ACTION = "com.alibaba.mobileim.action.wangxinquit";

	// 绑定旺信后发现不可用时降级到本地服务
	private void onBindServiceUnAvail() {
		WxLog.d(TAG, "onBindServiceUnAvail");
		if (isBoundWXService()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					bindLocalService();
				}
			});
		} else {
			// 通知sdk断开.
			for (IServiceConnectListener sc : sServiceListeners) {
				sc.onServiceDisConnected(3);
			}
		}
		unbindInetService();
	}

	/**
	 * 将crash信息和appid以广播方式发送
	 */
	public static void broadCastWangXingCrashInfo(Context context, String info) {
		// The crash text is attached only when non-empty, but the app id is always included.
		Intent intent = new Intent("com.alibaba.mobileim.crash_info");
		if (!TextUtils.isEmpty(info)) {
			intent.putExtra("crashInfo", info);
		}
		intent.putExtra("appid", sAppId);
		context.sendBroadcast(intent);
	}

	/**
	 * 广播旺信退出
	 */
	private static void broadWxQuit() {
		Intent intent2 = new Intent(WANGXIN_QUIT_BROADCAST_ACTION);
		IMChannel.getApplication().sendBroadcast(intent2);
		WxLog.d(TAG, "broadWxQuit.");
	}

	/**
	 * 接收旺信退出广播并unbind 旺信
	 */
	private static void regWxquitReceiver() {
		// The receiver is registered on the application context. It unbinds only when the current
		// selector is BIND_WANGXIN.
		IntentFilter filter = new IntentFilter();
		filter.addAction(WANGXIN_QUIT_BROADCAST_ACTION);
		WxLog.d(TAG, "regwxquitreceiver.");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isBoundWXService()) {
					WxLog.d(TAG, "receive wxquit & unbindWxService.");
					getInstance().unbindWxService();
				}
			}
		};
		getApplication().registerReceiver(receiver, filter);
	}

	/**
	 * 值就是appid
	 * 
	 * @return
	 */
	public static int getAppId() {
		// Returns the id stored by the last prepare call, 0 before any call.
		return sAppId;
	}

}
