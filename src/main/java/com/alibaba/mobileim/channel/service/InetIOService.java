/*
 * Runs an Android bound service that hands every client the same IInetIO binder and forwards its
 * calls to the InetIO singleton. Most binder methods first check the caller's uid against
 * mAllowUids, which only introduceMe fills: the service's own uid is admitted at once, and any
 * other uid must pass a certificate check. onBind takes the app id, debug flag and IM version from
 * the bind intent, and it loads the native library when IMChannel has no application set. onCreate
 * connects the network manager, the image packer and activity lifecycle hooks that report
 * foreground state, and onDestroy undoes the receiver and the alarm. Account contexts live in a
 * static map keyed by ego id and are shared by every instance.
 */
package com.alibaba.mobileim.channel.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.WxSecurity;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.AlarmReceiver;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.WakeupAlarmManager;
import com.alibaba.wxlib.jnilib.SoInstallMgrSdk;
import com.alibaba.wxlib.util.SysUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InetIOService extends Service {
	
	
	private static final String TAG = "InetIOService";
	
	/**
	 * Set to true by setWxInBound and cleared only by quit(2).
	 */
	private boolean mWxInBound = false;
	
	/**
	 * Keyed by appId, so a second listener for the same appId replaces the first. The entry is
	 * removed when that listener's process dies.
	 */
	private Map<Integer, IWXSysListener> mListeners = new ConcurrentHashMap<Integer, IWXSysListener>();
	private DataNetworkManager mDataNetworkManager;
	private IImageMsgPacker mPacker;
	
	
	/**
	 * Static, so it can be registered before the service exists. onCreate notifies it once with
	 * the service_state event.
	 */
	private static IWXSysListener sListener;
	
	/**
	 * Each onBind overwrites this flag, so it reflects only the most recent bind intent's action.
	 */
	private static boolean sIsWxService = false;
	
	static boolean isWxService() {
		return sIsWxService;
	}
	
	private static void setWxService(boolean sWxService) {
		InetIOService.sIsWxService = sWxService;
	}
	
	/**
	 * Uids admitted by introduceMe, guarded by the list's own monitor. introduceMe adds without
	 * checking, so a uid can appear more than once.
	 */
	private List<Integer> mAllowUids = new ArrayList<Integer>(5);
	/**
	 * An unknown uid triggers one in-process introduceMe before the second contains check. That
	 * call runs inside the same incoming transaction, so getCallingUid still yields the client's
	 * uid and its certificate is checked again. The result is false when the check fails again, or
	 * when impl is still null during field initialisation.
	 */
	private boolean isAllowUid(int uid) {
		boolean isAllowed = false;
		synchronized (mAllowUids) {
			if(!mAllowUids.contains(uid)) { // 非法、非服务本身、首次、retry introduce me
				if (impl != null) {
					try {
						impl.introduceMe("");
						WxLog.w(TAG, "retry introduceMe");
					} catch (RemoteException e) {
						WxLog.e("WxException", e.getMessage(), e);
					}
				}
			}
			isAllowed = mAllowUids.contains(uid);
		}
		WxLog.i(TAG, uid + "is allow? "+isAllowed);
		return isAllowed ;
	} 
	/**
	 * Builds the uid list for error messages, with a trailing comma: uids 10123 and 10200 give
	 * "10123,10200,", and an empty list gives "".
	 */
	private String printAllowUids() {
		StringBuilder sb = new StringBuilder();
		for(Integer uid : mAllowUids){
			sb.append(uid).append(",");
		}
		return sb.toString();
	}
	
	/**
	 * Filled only by getEgoAccount, which always stores a WXContextDefault, so the cast in
	 * searchEgo holds.
	 */
	private static Map<String, IEgoAccount> sCTXMap = new ConcurrentHashMap<String, IEgoAccount>(1);
	
	/**
	 * Returns the first context whose id at index 0, or else whose account at index 0, matches
	 * ordinaryAccount by AccountUtils.equalAccount, or null when none matches. A null
	 * ordinaryAccount skips the id test but still reaches the account test.
	 */
	static WXContextDefault searchEgo(String ordinaryAccount) {
		for (IEgoAccount ctx : sCTXMap.values()) {
            WXContextDefault wxcd = (WXContextDefault)ctx;
            
            String liteAccount = wxcd.getId(0);
            if(liteAccount != null) {
                if(ordinaryAccount != null) {
                    if(AccountUtils.equalAccount(liteAccount, ordinaryAccount)){
                        return wxcd;
                    }
                }
            }
            
            if(AccountUtils.equalAccount(wxcd.getAccount(0), ordinaryAccount)) {
                return wxcd;
            }
        }
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The system recreates the service after it is killed, without redelivering an intent. The
		// intent is ignored here.
		return START_STICKY;
	}
	
	
	/**
	 * 对特定命令的callback进行包装
	 * 
	 */
	private IIChannelCallback getStubCallback(WXContextDefault context, int cmd, int callbackId, int conversation, IIChannelCallback cb) {
        // Only these five commands get a wrapper, which carries the context, the callbackId
        // (asyncCall's int_1), the conversation (int_2) and the packer current at wrap time. Every
        // other command keeps the caller's callback unchanged.
        if(cmd == 16777245
                || cmd == 16777745
                || cmd == 67108865
                || cmd == 16777332
                || cmd == 16777345) {
            WXIMAsycCallbackWrapper cbw = new WXIMAsycCallbackWrapper(cb , context, InetIO.getInstance(), 
                    callbackId, conversation);
            cbw.setImageMsgPacker(mPacker);
            return cbw;
        }
        
        return cb;
    }
	
	
	/**
	 * Each guarded method rejects a caller by throwing WXRuntimeException with errInfo, the
	 * allowed uids and the caller's uid. The synchronized methods serialize on this single
	 * instance, and the rest can run concurrently.
	 */
	private class IInetIOImpl extends IInetIO.Stub {
		private String errInfo = "";
		{
			// errInfo stays empty unless IMChannel.DEBUG is set, so release messages carry only
			// the uid details.
			if(IMChannel.DEBUG) {
				errInfo = "你hack旺信了吗? 签名证书不对吧？";
			}
		}

		@Override
		public synchronized void asyncCall(IEgoAccount ctx, int cmd, byte[] param, int len, int int_1, int int_2, int int_3, IIChannelCallback callback)
				throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			// int_1 and int_2 go both to InetIO and into the wrapper as callback id and
			// conversation. int_3 goes only to InetIO.
			InetIO.getInstance().asyncCall(cmd, param, len, int_1, int_2, int_3, getStubCallback((WXContextDefault)ctx, cmd, int_1, int_2, callback));
		}

		@Override
		public synchronized void login(IEgoAccount ctx, LoginParam param) {
			if(!isAllowUid(getCallingUid())){
				// A rejected login is also reported as a TBS event before the exception is thrown.
				TBSWrapper.commitLoginInfoTBSEvent("WxLogin", "introduceMe failed");
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			InetIO.getInstance().login(ctx, param);
		}


		@Override
        public synchronized void logout(IEgoAccount ctx, int type) throws RemoteException {
		    if(!isAllowUid(getCallingUid())){
                throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
            }
            InetIO.getInstance().logout(ctx, type, false);
        }


		@Override
		public void quit(int type) throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			// Type 2 clears the in-bound flag whatever InetIO.quit returns.
			if(type == 2) {
				mWxInBound = false;
			}
			
			if(InetIO.getInstance().quit(type) == 0) {
			    // Called only when InetIO.quit returns 0. While clients stay bound, Android keeps
			    // the service alive until they unbind.
			    stopSelf();
			}
		}

		@Override
		public IEgoAccount getEgoAccount(String egoId) throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			// Locking the map makes the get-then-put atomic, so concurrent callers with the same
			// egoId receive one shared context.
			synchronized (sCTXMap) {
				IEgoAccount ctx = sCTXMap.get(egoId);
				if (ctx == null) {
					ctx = new WXContextDefault(egoId);
					sCTXMap.put(egoId, ctx);
				}
				return ctx;
			}
		}

		@Override
		public void addWXSysListener(IWXSysListener listener, final int appId)
				throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			WxLog.d(TAG, "addWXSysListener" + listener.hashCode());
			// The death hook is linked before registration. If the binder is already dead,
			// linkToDeath throws RemoteException and the listener is never added. Later death
			// removes it from all three registries.
			listener.asBinder().linkToDeath(new IBinder.DeathRecipient() {
				public void binderDied() {
					mListeners.remove(appId);
					InetIO.getInstance().removeAccountChangeListener(appId);
					mDataNetworkManager.removeDataNetworkListener(appId);
				}
			}, 0);
			mListeners.put(appId, listener);
			// Only appId 2 receives account change events. Every appId receives network events.
			if(appId == 2){
				InetIO.getInstance().addAccountChangeListener(listener, appId);
			}
			mDataNetworkManager.addDataNetworkListener(listener, appId);
		}

		@Override
		public synchronized void setImageMsgPacker(IImageMsgPacker packer)
				throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			InetIO.getInstance().setImageMsgPacker(packer);
			// Kept here as well so that getStubCallback wraps new callbacks with this packer.
			mPacker = packer;
		}

		@Override
		public IEgoAccount getLoginEgoAccount() throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			return InetIO.getInstance().getLoginAccount();
		}

		@Override
		public void introduceMe(String userId) throws RemoteException {
			int uid = getCallingUid();
			// A caller in the service's own process is admitted without a certificate check.
			if(android.os.Process.myUid()==uid){
				synchronized (mAllowUids) {
					mAllowUids.add(uid);
				}
				WxLog.i(TAG, "uid:"+uid+" is same as service, introduceMe ok");
				return;
			}
			// A failed check only logs, so the caller's next guarded call runs the check again and
			// then throws.
			boolean isSuccess = WxSecurity.getInstance().checkCertificateByUID(IMChannel.getAppId(), uid);
			if(isSuccess) {
				synchronized (mAllowUids) {
					mAllowUids.add(uid);
				}
				WxLog.i(TAG, "uid:"+uid+" has introduceMe ok");
			} else {
				WxLog.e(TAG, "uid:"+uid+" has introduceMe fail");
			}
		}

		@Override
		public List<String> getBoundAppIds() throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
			return InetIO.getInstance().getBoundAppIds();
		}


		@Override
		public void destryoInetIO() throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
		    InetIO.getInstance().destroyInetIO();
		}


		@Override
		public void setWxInBound() throws RemoteException {
			WxLog.d(TAG, "setWxInBound true");
			mWxInBound = true;
		}


		@Override
		public boolean isWxInBound() throws RemoteException {
			WxLog.d(TAG, "isWxInBound" + mWxInBound);
			return mWxInBound;
		}


		@Override
		public synchronized void logoutCurrentAccount(int type) throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
	        InetIO.getInstance().logoutCurrentAccount(type);
		}


		@Override
		public void setCurrentConversationId(String conversationId) throws RemoteException {
			if(!isAllowUid(getCallingUid())){
				throw new WXRuntimeException(errInfo + printAllowUids()+" uid:"+getCallingUid());
			}
	        InetIO.getInstance().setCurrentConversationId(conversationId);
		}
		
	}

	/**
	 * Incremented in onBind and onRebind and decremented in onUnbind. It is only logged.
	 */
	private int mBoundCount;
	
	/**
	 * Every bind returns this same stub.
	 */
	private IInetIOImpl impl = new IInetIOImpl();
	
	@Override
	public void onRebind(Intent intent) {
		// Reached only because onUnbind returns true.
		mBoundCount++;
		WxLog.i(TAG, "onRebind, mBoundCount:" + mBoundCount);
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		if(action != null && action.equals("com.alibaba.mobileim.ACTION_WXSERVICE")) {
			setWxService(true);
		}else {
			setWxService(false);
		}
		
		mBoundCount++;
		// The intent value is used only when IMChannel has no app id. A missing extra gives 0.
		if(IMChannel.getAppId() == 0) {
			InetIO.setAppId(intent.getIntExtra(EXTRA_APPID, 0));
		}
		
		boolean isDebug = IMChannel.DEBUG;
		// With IMChannel.DEBUG off, the intent decides the debug flag. With it on, isDebug stays
		// true for the native flag and setDebug is skipped.
		if(!isDebug) {
			isDebug = intent.getBooleanExtra(EXTRA_DEBUG, false);
			InetIO.setDebug(isDebug);
		}
		
		// With no application in IMChannel, the service sets up the context and native library
		// itself.
		if(IMChannel.getApplication() == null){
			InetIO.setContext(this);
			SoInstallMgrSdk.init(this);
			
			try {
				SoInstallMgrSdk.initSo("inet.1.6.1", 14403237);
			} catch (java.lang.UnsatisfiedLinkError e) {
				/**
				 * 加载失败时sleep 1秒钟后再试一次。
				 */
				WxLog.e(TAG, "load inet so err.");
				// One retry after one second. If the second load throws UnsatisfiedLinkError, it
				// propagates out of onBind, and an interrupt during the sleep becomes
				// UnsatisfiedLinkError too.
				try {
					Thread.sleep(1000);
					SoInstallMgrSdk.initSo("inet.1.6.1", 14403237);
				} catch (InterruptedException ie) {
					WxLog.w(TAG, ie);
					throw new java.lang.UnsatisfiedLinkError("InterruptedException");
				}
			}catch (java.lang.NoClassDefFoundError e) {	
				WxLog.w(TAG, e);
				// A NoClassDefFoundError during load is rethrown as UnsatisfiedLinkError.
				throw new java.lang.UnsatisfiedLinkError("cert check error.");
			}
			// Set only in this branch, after the library init.
			InetIO.java_nsetDebugFlag(isDebug);
		}
		// IMChannel's version wins. Otherwise the intent extra is used, which may be null.
		if(IMChannel.getIMVersion() == null) {
			InetIO.setImVersion(intent.getStringExtra(EXTRA_IMVERSION));
		} else {
			InetIO.setImVersion(IMChannel.getIMVersion());
		}
		
		WxLog.i(TAG, "onBind, It's wx service?" + isWxService());
		return impl;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mBoundCount--;
		WxLog.i(TAG, "onUnbind, mBoundCount" + mBoundCount);
		// Returning true makes later binds arrive through onRebind instead of onBind.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WxLog.i(TAG, "Service_oncreate");
		SysUtil.setApplication(IMChannel.getApplication());
		final InetIOService ref = this;
		// Logcat capture runs only for debug builds with app id 2, on a pool thread so onCreate is
		// not blocked.
		if(IMChannel.DEBUG && IMChannel.getAppId() == 2){
			WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
				@Override
				public void run() {
					WxLog.runLogcat(ref);
				}
			});
		}
		
		InetIO inetIO = InetIO.getInstance();
		mDataNetworkManager = DataNetworkManager.getInstance();
		mDataNetworkManager.registerNetBroadCastReceiver(this);
		
		// A default packer that a client can later replace through setImageMsgPacker.
		mPacker = new ImageMsgPacker(this);
		inetIO.setImageMsgPacker(mPacker);
		
		if(sListener != null){
			try {
				sListener.onWXSysListener(WXType.WXSysEventType.service_state.getValue(), 0);
			} catch (RemoteException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
		
		registerActivityLife();
		WakeupAlarmManager.getInstance(this);
	}
	
	/**
	 * registerActivityLifecycleCallbacks needs API level 14.
	 */
	@TargetApi(14)
	void registerActivityLife() {
		Log.e("InetIOService", "registerActivityLife");
		getApplication().registerActivityLifecycleCallbacks(new
				 Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity arg0, Bundle arg1) {
                        WxLog.d(TAG, "onActivityCreated:"+arg0.getLocalClassName());
                    }
                    
                    @Override
                    public void onActivityStarted(Activity arg0) {
                        WxLog.d(TAG, "onActivityStarted:"+arg0.getLocalClassName());
                    }
                    
                    @Override
                    public void onActivityResumed(Activity arg0) {
                        WxLog.d(TAG, "onActivityResumed:"+arg0.getLocalClassName());
                        // Any resumed activity marks the app as foreground for the native layer.
                        InetIO.getInstance().java_nSetForeground(1);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        WxLog.d(TAG, "onActivityPaused:"+activity.getLocalClassName());
                        
                    }
                    
                    @Override
                    public void onActivityStopped(Activity activity) {
                        WxLog.d(TAG, "onActivityStopped:"+activity.getLocalClassName());
                        // Background is reported only when SysUtil sees no foreground state, so
                        // moving between activities does not flip the flag.
                        if(!SysUtil.isForeground()) {
                            InetIO.getInstance().java_nSetForeground(0);
                        }
                    }
                    
                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }
                    
                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        WxLog.d(TAG, "onActivityDestroyed:"+activity.getLocalClassName());
                        
                    }
                 });
         
    }

	@Override
	public void onDestroy() {
		WxLog.i(TAG, "onDestroy");
		// Stops the wake alarm and the network receiver that onCreate started.
		AlarmReceiver.stopAwake(getApplicationContext());
		mDataNetworkManager.unRegisterNetBroadCastReceiver(this);
		super.onDestroy();
	}
	
	public static void unRegisterListener(){
		sListener =null;
	}
	/**
	 * Must be called before onCreate for the listener to receive the service_state event.
	 */
	public static void registerListener(IWXSysListener listener){
		sListener = listener;
	}

	public static final String EXTRA_DEBUG = "extra_debug";
	public static final String EXTRA_APPID = "extra_appid";
	public static final String EXTRA_IMVERSION = "extra_imversion";
}
