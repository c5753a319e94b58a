/*
 * Manages one IM user's session. It drives login and logout over the socket channel, tracks a
 * three-value login state, and passes the channel's login events on the main thread to one-shot
 * login callbacks and to long-lived connection listeners. It also builds the per-account contact,
 * tribe, conversation and cloud-message managers, wires them into a message dispatcher, and loads
 * their data once a login proceeds. A timeout task and the isLogin/isTimeOut flags decide whether
 * the server's answer or the timer settles a login attempt first. Login outcomes are reported as
 * analytics events with step timings taken from the dispatcher.
 */
package com.alibaba.mobileim.lib.presenter.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.YWAccount;
import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.MessageDispatcher;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.constant.WXType.WXInitState;
import com.alibaba.mobileim.channel.constant.WXType.WXLoginState;
import com.alibaba.mobileim.channel.constant.WXType.WXOnlineState;
import com.alibaba.mobileim.channel.constant.WXType.WXPwdType;
import com.alibaba.mobileim.channel.event.IContactCallback;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IMessgaeReadedCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.IPluginCallback;
import com.alibaba.mobileim.channel.event.IPublicMessageCallback;
import com.alibaba.mobileim.channel.event.IRoomMessageCallback;
import com.alibaba.mobileim.channel.event.ITradeInfoCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.http.HttpRequestHead;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.AlarmReceiver;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.gingko.presenter.tribe.TribeManager;
import com.alibaba.mobileim.lib.presenter.aop.AdviceBinder;
import com.alibaba.mobileim.lib.presenter.aop.IAccountAdvice;
import com.alibaba.mobileim.lib.presenter.cloud.CloudManagerFactory;
import com.alibaba.mobileim.lib.presenter.cloud.ICloudMessageManager;
import com.alibaba.mobileim.lib.presenter.contact.ContactManager;
import com.alibaba.mobileim.lib.presenter.contact.IContactManager;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationManager;
import com.alibaba.mobileim.lib.presenter.conversation.IConversationManager;
import com.alibaba.mobileim.lib.presenter.message.IMsgReadedHandlerItf;
import com.alibaba.mobileim.lib.presenter.message.MsgReadedHandlerMgr;
import com.alibaba.mobileim.log.LogHelper;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.YWLoginCode;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.mobileim.utility.IMPrefsTools;
import com.alibaba.mobileim.utility.IMUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Callers must construct it, call setYWAccount and then initManager before login, because
 * initManager reads the YWAccount's contact manager and login hands the dispatcher built there to
 * the socket channel.
 */
public class Account implements ILoginCallback, IAccount {
	private static final String TAG = Account.class.getSimpleName();
	/**
	 * onServerAddressNotify never stores these addresses as the last successful login address.
	 */
	private static final String[] DEFAULTADDRESS_LIST = new String[] { "im-server.example:443",
			"im-server.example:80" };
	private ConversationManager mConversationManager;
	private ContactManager mContactManager;
	private TribeManager mTribeManager;
	private ICloudMessageManager mCloudMessageManager;
	private InternalConfig mInternalConfig;
	private EgoAccount mWxContext;
	/**
	 * One-shot callbacks waiting for the current login attempt; guarded by the mLoginState monitor
	 * and emptied after each success or failure.
	 */
	private Set<IWxCallback> mLoginResults = new HashSet<IWxCallback>();
	/**
	 * Long-lived connection listeners; this set is only added to, removed from and iterated inside
	 * tasks posted to the main-thread handler, so the unsynchronized set is touched from one
	 * thread.
	 */
	private Set<IYWConnectionListener> mLoginStateListener = new HashSet<IYWConnectionListener>();
	private MsgReadedHandlerMgr mMsgReadedHandler;
	/**
	 * Lock shared by isTimeOut() and timeoutTask, so that checking and setting isLogin and
	 * isTimeOut happen as one step.
	 */
	private static final Object obj = new Object();
	/**
	 * Limits the account-profile request to the first successful login of this instance.
	 */
	private boolean mIsFirstLogin = true;
	/**
	 * Volatile flags for double-checked initialization in initManager and initManagerData; each
	 * flag has its own lock object below.
	 */
	private volatile boolean mIsManagerInited = false;
	private volatile boolean mIsManagerLoaded = false;
	private Object mMgrInitLock = new Object();
	private Object mMgrLoadedLock = new Object();
	private String mUserName;
	private boolean mEnableMsgReadedCloud = true;
	private String mNewestVersion;
	private String mNewestUrl;
	private String mPrefix;
	private YWAccount mYwAccount;
	private long mAdvTimeStamp;
	/**
	 * -1 until a caller sets a timestamp.
	 */
	private int wwContactTimeStamp = -1;
	private int wwGroupTimeStamp = -1;
	private MessageDispatcher mMsgDispatcher;
	private long latestContactTimeStamp = 0;

	/**
	 * Mutable holder, so the state can change while the same object serves as the monitor; it
	 * holds IDLE, LOGINING or LOGINED.
	 */
	private class LoginState {
		public int mLoginState = IDLE;

	}

	private LoginState mLoginState = new LoginState();
	static final int IDLE = 0;
	static final int LOGINING = 1;
	static final int LOGINED = 2;

	public void setYWAccount(YWAccount ywAccount) {
		mYwAccount = ywAccount;
	}

	/**
	 * Every callback and listener notification is posted through this handler to the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Remembers the login address the server reports, so the next login call passes it to the
     * socket channel. Empty values and the default addresses are ignored, and the preference is
     * written only when the value changes.
     */
    @Override
    public void onServerAddressNotify(String loginAddress) {
    	if(!TextUtils.isEmpty(loginAddress)){
    		
    		boolean needSaveAddress = true;
    		for(String address : DEFAULTADDRESS_LIST){
    			if(address.equals(loginAddress)){
    				needSaveAddress = false;
    				break;
    			}
    		}
    		if(needSaveAddress && !loginAddress.equals(IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "login_success_address"))){
    			IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "login_success_address", loginAddress);
    		}
    	}
    }
    
	/**
	 * Reports a failed login. When the network looks reachable it first commits an analytics event
	 * with timings. Then, unless the timeout already settled this attempt, it fails every pending
	 * callback and tells each listener.
	 */
	@Override
	public void onFail(final int code) {
		WxLog.d(TAG, "onFail" + code);
		LogHelper.d("im@login", "[Login-onFail]onFail" + code);
		
		if(mWxContext != null && mWxContext.getLoginParam() != null && mWxContext.getLoginParam().getPwdType() != null){
			
			// Codes 1 to 128 keep successCode at 200 without a probe. Any other code calls
			// HttpRequestHead, and only a result of 200 counts the network as reachable.
			if(WXUtil.checkNetAvailable()){
				int successCode = 200;
				if(code >=1 && code <=128){
				}else{
					successCode = new HttpRequestHead("http://www.taobao.com").doHttpRequestHead();
				}
				
				Map<String, List<String>> useTimeMap = mMsgDispatcher.getLoginTimeMap();
				
				// Only a reachable network leads to the failure event; result "0" marks failure
				// here and "1" marks success in onLoginSuccess.
				if(successCode == 200){

					WXPwdType pwdType = mWxContext.getLoginParam().getPwdType();
					List<String> failList = useTimeMap.get("consume_login_allstep");
					String key = null;
					if(failList != null && failList.size() > 0){
						key = failList.get(0);
					}
					// The timing string is parsed as comma-separated key=value pairs, so
					// "a=12,b=30" gives {a=12, b=30}. A piece like "c" or "d=1=2" does not split
					// into exactly two parts and is dropped.
					String tbsArray = mMsgDispatcher.getTBSTimeArray(code);
					Map<String, String> timeMap = new HashMap<String, String>();
					if (!TextUtils.isEmpty(tbsArray)) {
						String[] s = tbsArray.split(",");
						if (s != null) {
							for (String param : s) {
								if (!TextUtils.isEmpty(param)) {
									String[] value = param.split("=");
									if (value != null && value.length == 2) {
										timeMap.put(value[0], value[1]);
									}
								}
							}
						}
					}
					UTWrapper.commitCustomUTEvent("Page_Login", 65101, false, String.valueOf(pwdType.getValue()), "0", key, timeMap);
					// Clearing the dispatcher's timing map keeps these timings out of the next
					// attempt's report.
					useTimeMap.clear();
					
					LogHelper.i("im@login", "[Login-onFail]登录失败，请确认当前连接的wifi能否连上互联网");
					LogHelper.d("im@login", "[Login-onFail]network 200");
					
				}else{
					LogHelper.i("im@login", "[Login-onFail]登录失败，当前网络不可用，请确认当前网络连接正常！");
					LogHelper.d("im@login", "[Login-onFail]network error");
				}
				
			}else{
				LogHelper.i("im@login", "[Login-onFail]登录失败，当前无网络信号！");
				LogHelper.d("im@login", "[Login-onFail]no network");
			}
		}
		
		// Code -2 comes from timeoutTask itself, so it skips this check. For any other code,
		// isTimeOut() drops a result that arrives after the timer fired; otherwise it cancels the
		// timer, so onFail(-2) cannot follow.
		if (code != -2) {
			if (isTimeOut()) {
				return;
			}
		}
		// Saved even on failure when an ID is already known.
		if (!TextUtils.isEmpty(mWxContext.getID())) {
			AccountInfoTools.saveAccount(Account.this);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				String failReson = "";
                // Resetting to IDLE lets the next login call start a fresh attempt instead of only
                // queuing its callback.
                synchronized(mLoginState){
                    mLoginState.mLoginState = IDLE;
                    if (mLoginResults.size() > 0) {
                        Iterator<IWxCallback> iterator = mLoginResults.iterator();
                        while (iterator.hasNext()) {
                            IWxCallback callback = iterator.next();
                            callback.onError(code, YWLoginCode.getErrorDescription(code));
                        }
                        mLoginResults.clear();
                    }
                }
				Iterator<IYWConnectionListener> iterator = mLoginStateListener.iterator();
				while (iterator.hasNext()) {
					IYWConnectionListener listener = iterator.next();
					// Codes other than 1, 3, 34 and -2 are remapped: 2 becomes -253 with a
					// wrong-password message, and every other code becomes -255 with a generic
					// retry message. Codes 1, 3, 34 and -2 keep their own value, and -2 uses the
					// generic message. For example, code 2 reaches listeners as -253, and code 3
					// arrives as 3.
					if(code != 34 && code != 1 && code != 3 && code != -2){
						if(code == 2){
		                    listener.onDisconnect(-253, "登录失败：密码错误");
						}else{
							listener.onDisconnect(-255, "登录失败，请稍后重试。");
						}
						continue;
					}
					if(code == 3) {
	                    failReson = "登录失败：该帐号被系统禁止";
					} else if(code == 34) {
	                    failReson = "登录失败：当前版本已过期，请升级后使用。";
					} else if(code == 1) {
	                    failReson = "登录失败：帐号不存在。";
					} else {
	                    failReson = "登录失败：请稍后重试。";
					}
					listener.onDisconnect(code, failReson);
				}
			}
		});
	}

	/**
	 * Claims the attempt for the server's answer. It returns true if timeoutTask already fired;
	 * otherwise it sets isLogin and removes the pending timer, so the timer cannot fire afterward.
	 */
	private boolean isTimeOut() {
		synchronized (obj) {
			WxLog.d(TAG, "isTimeOut = " + isTimeOut + ", isLogin = " + isLogin);
			LogHelper.d("im@login", "[Login-isTimeOut]" + "isTimeOut = "
					+ isTimeOut + ", isLogin = " + isLogin);
			if (isTimeOut) {
				return true;
			}
			isLogin = true;
			handler.removeCallbacks(timeoutTask);
			return false;
		}
	}

	/**
	 * Completes a login unless the timeout already failed it. It persists state, starts the
	 * keep-alive alarm, loads manager data, publishes the success state, releases pending
	 * callbacks on the main thread and reports a success event.
	 */
	@Override
	public void onLoginSuccess(String id, String shortId) {
		LogHelper.i("im@login", "[Login-onLoginSuccess]" + id + " 登录成功！");
		WxLog.d(TAG, "onLoginSuccess");
		if (isTimeOut()) {
			return;
		}
        IMPrefsTools.setBooleanPrefs(IMChannel.getApplication(), "hasLoginOut", false);//成功登录
        IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "account", mWxContext.getAccount());
		// A TCP channel type of 1 skips the keep-alive alarm.
		if(mWxContext.getLoginParam().getTCPChannelType() != 1){
			//开启保活。
			AlarmReceiver.startAwake(IMChannel.getApplication());
		}
		// Manager data is loaded before the init state turns to success, because threads waiting
		// on that state are released right after.
		initManagerData();
		WXInitState initState = mWxContext.getInitState();
		mWxContext.getLoginParam().setToken(mWxContext.getToken());
		// The monitor is the state object read before the change, so threads waiting on it wake
		// after the new state is set.
		synchronized (initState) {
			mWxContext.setInitState(WXInitState.success);
			initState.notifyAll();
		}
		
		mWxContext.setID(id);
		handler.post(new Runnable() {
			@Override
			public void run() {
                synchronized (mLoginState) {
    				mLoginState.mLoginState = LOGINED;
                    if (mLoginResults.size() > 0) {
                        WxLog.d(TAG, "当前已有的notify**********************************");
                        Iterator<IWxCallback> iterator = mLoginResults.iterator();
                        while (iterator.hasNext()) {
                            IWxCallback callback = iterator.next();
                            WxLog.d(TAG, "notify = " + callback.hashCode());
                        }
                        WxLog.d(TAG, "当前已有的notify**********************************");
                        iterator = mLoginResults.iterator();
                        while (iterator.hasNext()) {
                            IWxCallback callback = iterator.next();
                            WxLog.d(TAG, "login success notifying : notify = " + callback.hashCode());
                            callback.onSuccess();
                        }
                        mLoginResults.clear();
                    }else{
                    	WxLog.d(TAG, "onLoginSuccess, notify == null");
                    }
                }
			}
		});
		
		// A name set through setUserName wins. Otherwise the short ID from the server is used,
		// falling back to one derived from the full ID.
		if(TextUtils.isEmpty(mUserName)){
			if(!TextUtils.isEmpty(shortId)){
				mUserName = shortId;
			}else{
				mUserName = AccountUtils.getShortUserID(id);
			}
		}
		if (mIsFirstLogin) {
			mIsFirstLogin = false;
			HttpChannel httpChannel = HttpChannel.getInstance();
			httpChannel.asyncGetAccountProfile(mWxContext, null);
		}
		AccountInfoTools.saveAccount(Account.this);
		mMsgReadedHandler.reInit();
		
		// Success is reported the same way as failure, with result "1" and the timings from
		// getTBSTimeArray(0).
		Map<String, List<String>> useTimeMap = mMsgDispatcher.getLoginTimeMap();
		if(mWxContext.getLoginParam() != null && mWxContext.getLoginParam().getPwdType() != null){

			WXPwdType pwdType = mWxContext.getLoginParam().getPwdType();
			List<String> consume_login_allstep = useTimeMap.get("consume_login_allstep");
			String key = null;
			if(consume_login_allstep != null && consume_login_allstep.size() > 0){
				key = consume_login_allstep.get(0);
			}

			String tbsArray = mMsgDispatcher.getTBSTimeArray(0);
			Map<String, String> timeMap = new HashMap<String, String>();
			if (!TextUtils.isEmpty(tbsArray)) {
				String[] s = tbsArray.split(",");
				if (s != null) {
					for (String param : s) {
						if (!TextUtils.isEmpty(param)) {
							String[] value = param.split("=");
							if (value != null && value.length == 2) {
								timeMap.put(value[0], value[1]);
							}
						}
					}
				}
			}
			UTWrapper.commitCustomUTEvent("Page_Login", 65101, false, String.valueOf(pwdType.getValue()), "1", key, timeMap);
			useTimeMap.clear();
		}
		
	}

	/**
	 * Stores the newest version and URL and forwards them to the account advice registered for
	 * this user's short ID, if one exists.
	 */
	@Override
	public void onVersionNotify(String newestVersion, String builtInUrl) {
		mNewestVersion = newestVersion;
		mNewestUrl = builtInUrl;
		
		IAccountAdvice accountAdvice= AdviceBinder.getAccountAdvice(AccountUtils.getShortUserID(mWxContext.getAccount()));
		if(accountAdvice != null){
			accountAdvice.setNewestUrl(builtInUrl);
			accountAdvice.setNewestVersion(newestVersion);
		}
	}

	/**
	 * Handles the server pushing this session off. It flags the logout in preferences, resets the
	 * login and init states, and passes the server's remark to every listener with code -3.
	 */
	@Override
	public void onForceDisconnect(byte reason, String ip, final String remark) {
		WxLog.d(TAG, "onForceDisconnect");
		IMPrefsTools.setBooleanPrefs(IMChannel.getApplication(), "hasLoginOut", true);//被挤了
		synchronized (mLoginState) {
			mLoginState.mLoginState = IDLE;
		}
		mWxContext.setInitState(WXInitState.idle);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Iterator<IYWConnectionListener> iterator = mLoginStateListener.iterator();
				while(iterator.hasNext()){
					IYWConnectionListener listener = iterator.next();
					listener.onDisconnect(-3, remark);
				}
			}
		});
		
	}

    @Override
    public void onOtherPlatformLoginStateChange(int platformType, int state,int reason) {

    }

    /**
     * Marks a reconnection in progress and tells the listeners; a login call made meanwhile only
     * queues its callback.
     */
    @Override
	public void onLogining() {
        synchronized(mLoginState){
            mLoginState.mLoginState = LOGINING;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<IYWConnectionListener> iterator = mLoginStateListener.iterator();
                while(iterator.hasNext()){
                    IYWConnectionListener listener = iterator.next();
                    listener.onReConnecting();
                }
            }
        });
    }

    @Override
	public void onEServiceStatusUpdate(byte onoffline) {
	}

	/**
	 * After an automatic relogin, it completes any queued login callbacks with success and tells
	 * the listeners the connection is back.
	 */
	@Override
	public void onReLoginSuccess() {
		handler.post(new Runnable() {
			@Override
			public void run() {
                synchronized(mLoginState){
                    mLoginState.mLoginState = LOGINED;
                    Iterator<IWxCallback> iterator = mLoginResults.iterator();
                    while (iterator.hasNext()) {
                        IWxCallback callback = iterator.next();
                        callback.onSuccess();
                    }
                    mLoginResults.clear();
                }
                Iterator<IYWConnectionListener> iterator = mLoginStateListener.iterator();
				while(iterator.hasNext()){
					IYWConnectionListener listener = iterator.next();
					listener.onReConnected();
				}
			}
		});
	}

	/**
	 * Runs the callback stored by loginOut once, then clears it so that a later logout event does
	 * not repeat it. It also reports a normal disconnect with code 0.
	 */
	@Override
	public void onLogout() {
		WxLog.d(TAG, "onLogout");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(mLoginOutCallback != null)
					mLoginOutCallback.onSuccess();
				mLoginOutCallback = null;
				
				Iterator<IYWConnectionListener> iterator = mLoginStateListener.iterator();
				while(iterator.hasNext()){
					IYWConnectionListener listener = iterator.next();
					listener.onDisconnect(0, "正常登出");
				}
			}
		});
	}
	@Override
	public IIMConfig getInternalConfig() {
		return mInternalConfig;
	}

	/**
	 * Starts or joins a login attempt. When already logged in, the callback succeeds at once.
	 * While a login is in progress, the callback is queued and the call returns, so concurrent
	 * calls share one attempt. Otherwise the state becomes LOGINING under the lock, and only this
	 * caller goes on to contact the server.
	 */
	@Override
	public void login(IWxCallback notify, long timeOut) {
        synchronized(mLoginState){
            WxLog.d(TAG, "mLoginState"+mLoginState.mLoginState+" this:"+this);
    		if (mLoginState.mLoginState == LOGINED) {
    			if (notify != null)
    				notify.onSuccess();
    			return;
    		}
    		if (notify != null) {
                WxLog.d(TAG, "start login : new notify = " + notify);
    			mLoginResults.add(notify);
    		}
            WxLog.d(TAG, "当前已有的notify+++++++++++++++++++");
            for (IWxCallback iWxCallback : mLoginResults) {
                WxLog.d(TAG, "notify = " + iWxCallback);
            }
            WxLog.d(TAG, "当前已有的notify+++++++++++++++++++");
    		if (mLoginState.mLoginState == LOGINING)
    			return;
            mLoginState.mLoginState = LOGINING;
        }
		// Both flags are reset for the new attempt before any timer is posted.
		isLogin = false;
		isTimeOut = false;
		
		// A random UUID without dashes is created once and persisted, so every later login sends
		// the same value.
		String uuid = IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "login_uuid");
		if(TextUtils.isEmpty(uuid)){
			uuid = UUID.randomUUID().toString().toLowerCase().replace("-", "");
			IMPrefsTools.setStringPrefs(IMChannel.getApplication(), "login_uuid", uuid);
		}
		LogHelper.d("im@login", "[Login-login]"+"set uuId " + uuid);
		mWxContext.getLoginParam().setUuid(uuid);
		
		// A stored token switches any password type other than auth and token to openimToken
		// login.
		if(mWxContext.getLoginParam().getPwdType() != WXPwdType.auth
				&& mWxContext.getLoginParam().getPwdType() != WXPwdType.token
				&& !TextUtils.isEmpty(mWxContext.getToken())){
			mWxContext.getLoginParam().setPwdType(WXPwdType.openimToken);
			mWxContext.getLoginParam().setToken(mWxContext.getToken());
		}
		final WXPwdType loginType = mWxContext.getLoginParam().getPwdType();
		if (loginType == WXPwdType.ssoToken
				|| loginType == WXPwdType.token
				|| loginType == WXPwdType.openimToken) {
			// When called on the main thread, tokenLogin runs on the thread pool, so manager
			// loading and the socket login do not run on the main thread.
			if (IMUtil.isMainThread()) {
				LogHelper.d("im@login", "[Login-login]loginType = "+loginType + " start tokenLogin");
				final long time = timeOut;
				final IWxCallback callback = notify;
				WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
					@Override
					public void run() {
						tokenLogin(loginType, callback , time);
					}
				});
			}else{
				tokenLogin(loginType, notify , timeOut);
			}
		} 
		else {
			// A timeOut of 0 or less arms no timer, and only the server's answer ends the attempt.
			if (timeOut > 0) {
				handler.removeCallbacks(timeoutTask);
				handler.postDelayed(timeoutTask, timeOut);
			}
			SocketChannel.getInstance().login(mWxContext, mMsgDispatcher, IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "login_success_address"));
		}
	}
	
	/**
	 * Loads manager data and marks initialization successful before logging in, and arms the
	 * timeout only when timeOut is positive.
	 */
	private void tokenLogin(WXPwdType type, IWxCallback callback, long timeOut){
		initManagerData();

		WXInitState initState = mWxContext.getInitState();
		synchronized (initState) {
			mWxContext.setInitState(WXInitState.success);
			initState.notifyAll();
		}
		if (timeOut > 0) {
			// isTimeOut() removes a timer still pending and stops here if one already fired.
			// isLogin is then cleared, so the new timer can still fail this attempt.
			if (isTimeOut()){
				return;
			}
			isLogin = false;
			handler.postDelayed(timeoutTask, timeOut);
		}
		SocketChannel.getInstance().login(mWxContext, mMsgDispatcher, IMPrefsTools.getStringPrefs(IMChannel.getApplication(), "login_success_address"));
	}

	/**
	 * Keeps the callback for onLogout to complete and resets the state to IDLE. It also cancels
	 * the login timer, so the timer cannot report a failure during logout, and then closes the
	 * socket session.
	 */
	@Override
	public void loginOut( IWxCallback callback) {
		mLoginOutCallback = callback;
		WxLog.d(TAG, "quit");
		synchronized(mLoginState){
			mLoginState.mLoginState = IDLE;
		}
		handler.removeCallbacks(timeoutTask);
		SocketChannel.getInstance().logout(mWxContext);
		mWxContext.setInitState(WXInitState.idle);
	}

	@Override
	public IConversationManager getConversationManager() {
		return mConversationManager;
	}

	@Override
	public IContactManager getContactManager() {
		return mContactManager;
	}

	@Override
	public ICloudMessageManager getCloudMessageManager() {
		return mCloudMessageManager;
	}

	@Override
	public EgoAccount getWXContext() {
		return mWxContext;
	}

	/**
	 * Prefers a name set explicitly or learned at login; otherwise it returns the short form of
	 * the login ID.
	 */
	@Override
	public String getShowName() {
		if(!TextUtils.isEmpty(mUserName))
			return mUserName;
		return AccountUtils.getShortUserID(mWxContext.getID());
	}

	@Override
	public WXLoginState getLoginState() {
		return mWxContext.getLoginState();
	}

	@Override
	public WXOnlineState getOnLineState() {
		return mWxContext.getOnlineState();
	}

	@Override
	public void setOnLineState(WXOnlineState onlineState){
		mWxContext.setOnlineState(onlineState);
	}
	/**
	 * Short form of getLid().
	 */
	@Override
	public String getSid(){
		return AccountUtils.getShortUserID(getLid());
	}
	@Override
	public String getLid() {
		return mWxContext.getID();
	}

	@Override
	public String getLoginAuthUrl() {
		return mWxContext.getAuthUrl();
	}
	@Override
	public WXType.WXInitState getInitState() {
		return mWxContext.getInitState();
	}
	public boolean isInvalidate() {
		return false;
	}

	/**
	 * Builds the managers and the message dispatcher once, using double-checked locking on the
	 * volatile flag. When an account advice is registered for the short user ID, it seeds the
	 * online state and the notify flag, and each callback list it provides is added to the
	 * dispatcher. Without an advice, an analytics event is recorded and only the built-in managers
	 * are wired.
	 */
	public void initManager() {
		if(mIsManagerInited) return;
		synchronized (mMgrInitLock) {
			if(!mIsManagerInited){
			IAccountAdvice accountAdvice= AdviceBinder.getAccountAdvice(AccountUtils.getShortUserID(mWxContext.getAccount()));
			WxLog.d("xqtest", "account = " + mWxContext.getAccount() + ", accountAdvice = " + accountAdvice);
			if(accountAdvice != null){
				accountAdvice.setEgoAccount(mWxContext);
				//加载在线状态
				mWxContext.setOnlineState(accountAdvice.getOnlineState());
                boolean notifyFlag= accountAdvice.notifyMsgWhenPCWWOnline();
                mWxContext.setNotifyMsgWhenPCWWOnline(notifyFlag);
			}
			else{
					TBSWrapper.commitTBSEvent(65144, "SERVICE_BIND_CASH", "Account.accountAdvice is = "+mWxContext.getAccount());
				}
			mInternalConfig = new InternalConfig(mWxContext);
			mContactManager = new ContactManager(this, IMChannel.getApplication());
			mTribeManager = new TribeManager(getWXContext(), IMChannel.getApplication());
			mCloudMessageManager = CloudManagerFactory.createCloudMessageManager(IMChannel.getApplication(), this);
			mConversationManager =  new ConversationManager(this, IMChannel.getApplication(), mContactManager);
		    // mYwAccount must have been set through setYWAccount before this point.
		    mConversationManager.setYWContactMgr(mYwAccount.getContactManager());
			mMsgReadedHandler = new MsgReadedHandlerMgr(this);
			mMsgDispatcher = new MessageDispatcher(mWxContext,IMChannel.getApplication());
			// Registering this account as a login notify is how onLoginSuccess, onFail and the
			// other login events reach it.
			mMsgDispatcher.addLoginNotify(this);
			mMsgDispatcher.addMessageCallback(mConversationManager);
			mMsgDispatcher.addTribeMsgCallback(mConversationManager);
			mMsgDispatcher.addLoginNotify(mConversationManager);
			mMsgDispatcher.addLoginNotify(mContactManager);
			mMsgDispatcher.addMessageReadCallback(mMsgReadedHandler);
			mMsgDispatcher.addTribeMsgCallback(mTribeManager);
			if(accountAdvice != null){
				if(accountAdvice.getContactCallback() != null){
					for(IContactCallback callback : accountAdvice.getContactCallback())
						mMsgDispatcher.addContactCallback(callback);
				}
				if(accountAdvice.getMessagereadedCallback() != null){
					for(IMessgaeReadedCallback callback : accountAdvice.getMessagereadedCallback())
						mMsgDispatcher.addMessageReadCallback(callback);
					
				}
				if(accountAdvice.getP2PMessageCallback() != null){
					for(IP2PMessageCallback callback : accountAdvice.getP2PMessageCallback()){
						mMsgDispatcher.addMessageCallback(callback);

					}
				}
				if(accountAdvice.getPluginCallback() != null){
					for(IPluginCallback callback : accountAdvice.getPluginCallback())
						mMsgDispatcher.addPluginCallback(callback);
				}
				if(accountAdvice.getPublicMessageCallback() != null){
					for(IPublicMessageCallback callback : accountAdvice.getPublicMessageCallback())
						mMsgDispatcher.addPublicCallback(callback);
				}
				if(accountAdvice.getRoomMessageCallback() != null){
					for(IRoomMessageCallback callback : accountAdvice.getRoomMessageCallback())
						mMsgDispatcher.addRoomMsgCallback(callback);
				}
				if(accountAdvice.getTradeInfoCallback() != null){
					for(ITradeInfoCallback callback : accountAdvice.getTradeInfoCallback())
						mMsgDispatcher.addTradeInfoCallback(callback);
				}
				if(accountAdvice.getTribeMessageCallback() != null){
					for(ITribeMessageCallback callback : accountAdvice.getTribeMessageCallback())
						mMsgDispatcher.addTribeMsgCallback(callback);
				}
				if(accountAdvice.getLoginCallback() != null){
					for(ILoginCallback callback : accountAdvice.getLoginCallback())
						mMsgDispatcher.addLoginNotify(callback);
				}
				
			}
			mIsManagerInited = true;
			}
		}
	}
	/**
	 * Loads contacts, tribes, conversations and config once. It needs initManager to have created
	 * the managers, and both onLoginSuccess and tokenLogin reach it.
	 */
	private void initManagerData(){
		if(mIsManagerLoaded) return;
		synchronized (mMgrLoadedLock) {
			if(!mIsManagerLoaded){
				mContactManager.initContacts();
				mTribeManager.initTribe();
				mConversationManager.init();
				mInternalConfig.init(IMChannel.getApplication());
				mIsManagerLoaded = true;
			}
		}

	}


	/**
	 * Records an analytics event and throws WXRuntimeException when the context is null.
	 */
	public Account(EgoAccount wxContext) {
		if (wxContext == null) {
			TBSWrapper.commitTBSEvent(65144, "SERVICE_BIND_CASH", "Account.Account() EgoAccount is null");
			throw new WXRuntimeException("WXContext object is null in MySelf.");
		}
		mWxContext = wxContext;
	}
	public long getAdvTimeStamp() {
		return mAdvTimeStamp;
	}
	public void setAdvTimeStamp(long advTimeStamp) {
		mAdvTimeStamp = advTimeStamp;
	}

	@Override
	public long getServerTime() {
		return mWxContext.getServerTime();
	}
	
	public int getWwContactTimeStamp() {
		return wwContactTimeStamp;
	}
	public void setWwContactTimeStamp(int wwContactTimeStamp) {
		this.wwContactTimeStamp = wwContactTimeStamp;
	}
	public int getWwGroupTimeStamp() {
		return wwGroupTimeStamp;
	}
	public void setWwGroupTimeStamp(int wwGroupTimeStamp) {
		this.wwGroupTimeStamp = wwGroupTimeStamp;
	}
	public long getLatestContactTimeStamp() {
		return latestContactTimeStamp;
	}
	public void setLatestContactTimeStamp(long latestContactTimeStamp) {
		this.latestContactTimeStamp = latestContactTimeStamp;
	}
	
	/**
	 * Returns null when cloud read-receipt handling is disabled.
	 */
	@Override
	public IMsgReadedHandlerItf getMsgReadedHandlerItf() {
		return mEnableMsgReadedCloud ? mMsgReadedHandler : null;
	}
	
	@Override
	public boolean isEnableMsgReadedCloud(){
		return mEnableMsgReadedCloud;
	}
	/**
	 * Runs on the main thread after timeOut milliseconds. If no answer has claimed the attempt, it
	 * marks the timeout, logs out, resets the init state and reports code -2. onFail runs on the
	 * thread pool because for -2 it calls HttpRequestHead.
	 */
	private Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			synchronized (obj) {
				if (!isLogin) {
					isTimeOut = true;
					SocketChannel.getInstance().logout(mWxContext);
					mWxContext.setInitState(WXInitState.idle);
					WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
						@Override
						public void run() {
							onFail(-2);
						}
					});
				}
			}
		}
	};

	
	@Override
	public boolean IsDataLoaded() {
		return mIsManagerLoaded;
	}
	@Override
	public String getNewestVersion() {
		return mNewestVersion;
	}
	@Override
	public String getNewestUrl() {
		return mNewestUrl;
	}

    /**
     * Both adding and removing are posted to the main thread, so every access to the listener set
     * happens there. A change takes effect after notifications that were already posted.
     */
    public void addLoginStateListener(final IYWConnectionListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mLoginStateListener.add(stateListener);
            }
        });
    }

    public void removeLoginStateListener(final IYWConnectionListener stateListener){
        handler.post(new Runnable() {
            @Override
            public void run() {
                mLoginStateListener.remove(stateListener);
            }
        });
    }
    
	public void setUserName(String userName) {
		mUserName = userName;
		
	}
    /**
     * Set by loginOut and consumed by onLogout.
     */
    private IWxCallback mLoginOutCallback;
	/**
	 * Changed under obj by isTimeOut() and timeoutTask, and reset by login and tokenLogin;
	 * volatile so that reads outside the lock see current values.
	 */
	private volatile boolean isTimeOut;
	private volatile boolean isLogin;
	
	public String getPrefix() {
		return mPrefix;
	}
	public void setPrefix(String prefix) {
		this.mPrefix = prefix;
	}
	@Override
	public ITribeManager getTribeManager() {
		return mTribeManager;
	}
	/**
	 * Returns false when no context is set.
	 */
	public boolean isPCOnline(){
		if(mWxContext != null){
			return mWxContext.isPCWWOnline();
		}
		return false;
	}
	
}
