/*
 * Initializes the IM channel for an Android application and creates accounts once the background
 * service is connected. prepareImpl stores the application, app key and app id in static fields,
 * sets up analytics and security, maps the current TCMS environment onto the IM environment type,
 * prepares IMChannel, registers the singleton's service and network listeners, and binds the
 * service. The service listener sets the volatile mServiceConnected flag and wakes threads waiting
 * on sInstance; createOpenAccount and createWxAccount block on that monitor until then. A prepare
 * overload must run first, or resource lookups return null or 0 and account creation throws
 * IllegalStateException.
 */
package com.alibaba.mobileim;

import android.app.Application;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.ICommuStateListener;
import com.alibaba.mobileim.channel.event.IServiceConnectListener;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.provider.WXProvider;
import com.alibaba.mobileim.lib.model.httpmodel.NetWorkState;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.mobileim.utility.CrashHandler;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.ut.mini.UTAnalytics;
import com.ut.mini.core.sign.UTBaseRequestAuthentication;

import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 类YWChannel的功能描述：建立连接，注册环境服务
 */
public class YWChannel {
    private static final String TAG = "YWChannel";

    /**
     * Eagerly created singleton: its monitor is the lock that account creation waits on and
     * onServiceConnected notifies, and its listener fields are the ones prepareImpl registers with
     * IMChannel.
     */
    private static YWChannel sInstance = new YWChannel();
    /**
     * Shared network state, written by mCommuListener and handed out by getNetWorkState.
     */
    static private NetWorkState mNetWorkState = new NetWorkState();

    /** app全局context接口 */
    private static Application mApp;
    /**
     * 应用设置的APPKey
     */
    private static String mAppKey;

    /**
     * 被设置的prefix 如code_60005:字符串 code_60005 就是prefix
     */
    private static String mPreFix;

    /**
     * 是否和服务连接
     */
    private volatile static boolean mServiceConnected = false;

    /**
     * Set through setOpenAccountAdapter and read by getSessionId, getOpenId and refreshSId.
     */
    private static IOpenAccountAdapter mOpenAccountAdapter;
    /**
     * Optional override for resource lookups; while null, getResources falls back to the
     * application's resources.
     */
    private static Resources mResources;
    /**
     * Optional override package for getIdentifier; while empty, the application's package name is
     * used instead.
     */
    private static String mResourcePackageName;
    /**
     * Only stored and returned by getClassLoader; nothing in this class reads it.
     */
    private static ClassLoader mClassLoader;
    /**
     * Last appId passed to prepareImpl, 0 until prepare runs.
     */
    private static int mAppId;

    /**
     * Returns null before prepare; otherwise the resources set by setResourcesAndPackageName,
     * falling back to the application's own.
     */
    public static Resources getResources() {
        if (mApp == null) {
            WxLog.e(TAG, "should call prepare first");
            return null;
        }
        if (mResources == null && mApp != null) {
            return mApp.getResources();
        }
        return mResources;
    }

    /**
     * Returns an empty string before prepare; otherwise the override package if non-empty, else
     * the application's package name.
     */
    private static String getResourcesPackageName() {
        if (mApp == null) {
            WxLog.e(TAG, "should call prepare first");
            return "";
        }
        if (!TextUtils.isEmpty(mResourcePackageName)) {
            return mResourcePackageName;
        }
        return mApp.getPackageName();
    }

    /**
     * Returns 0 before prepare, the same value getIdentifier gives for a name it cannot find.
     */
    public static int getIdByName(String type, String name) {
        Resources resources = getResources();
        if (resources == null) {
            return 0;
        }
        // getIdentifier takes name before type, the reverse of this method's parameters:
        // getIdByName("drawable", "icon") looks up drawable/icon in the chosen package.
        return resources.getIdentifier(name, type, getResourcesPackageName());
    }

    /**
     * The two overrides fall back independently: null resources restores the app's resources, and
     * an empty package name restores the app's package.
     */
    public static void setResourcesAndPackageName(Resources resources, String packageName) {
        mResources = resources;
        mResourcePackageName = packageName;
    }

    public static void setClassLoader(ClassLoader classLoader) {
        mClassLoader = classLoader;
    }

    public static ClassLoader getClassLoader() {
        return mClassLoader;
    }


    /**
     * Package-private constructor; within this class only sInstance is created.
     */
    YWChannel() {
    }

    public static int getAppId() {
        return mAppId;
    }

    /**
     * Any type not listed, including null, maps to online.
     */
    private static WXType.WXEnvType getWxEnvType(TcmsEnvType type) {
        if (type == TcmsEnvType.DAILY) {
            return WXType.WXEnvType.daily;
        } else if (type == TcmsEnvType.PRE) {
            return WXType.WXEnvType.pre;
        } else if (type == TcmsEnvType.TEST) {
            return WXType.WXEnvType.test;
        } else if (type == TcmsEnvType.SANDBOX) {
            return WXType.WXEnvType.sandbox;
        } else {
            return WXType.WXEnvType.online;
        }
    }

    /** 系统初始化(app应用启动的时候调用一次就行)
     * 注意第一个参数必须是application的context但是不可以是activity的context否则可能会导致context泓露的问题系统定义的
     *
     * @param context
     */
    public static void prepare(Application context, String key, int appId) {
        // Uses the version suffix "OPENIM" with the caller's appId.
        prepareImpl(context, appId, "OPENIM", key);
    }

    public static void prepare(Application context, int appId, String versionSuffix, String key) {
        WxLog.i(TAG, "prepare4");
        prepareImpl(context, appId, versionSuffix, key);
    }

    /**
     * 系统初始化(app应用启动的时候调用一次就行)
     * 注意第一个参数必须是application的context但是不可以是activity的context否则可能会导致context泓露的问题系统定义的
     *
     * @param context
     */
    public static void prepare(Application context, String key) {
        WxLog.i(TAG, "prepare2");
        // Reads APPID_OPENIM at call time, so an earlier prepareImpl with an appId other than 2
        // changes which id is used here.
        prepareImpl(context, WXConstant.APPID.APPID_OPENIM, "OPENIM", key);
    }

    /**
     * 各种初始化的工具
     * @param application
     * @param appId
     * @param versionSuffix
     * @param key
     */
    static void prepareImpl(Application application, int appId, String versionSuffix, String key) {
        // appId 2 is handled differently throughout: it keeps the global APPID_OPENIM unchanged,
        // skips TCMS setup and binds the remote service instead of the local one.
        mAppId = appId;
        if (appId != 2) {
            WXConstant.APPID.APPID_OPENIM = appId;
        }
        // Runs before mApp is assigned, so the SecurityGuard call inside is given the
        // application passed in here; any failure there is only logged.
        otherInit(key, application);
        Log.i(TAG, YWChannel.getSDKVersionInfo());
        WxLog.i(TAG, "prepareImpl appkey=" + key + " appid=" + appId + " versionSuffix=" + versionSuffix);
        // Clearing the cached prefix forces getPreFix to look it up again for the new key.
        mPreFix = "";
        AccountInfoTools.prepareTargetKey(key);
        mApp = application;
        mAppKey = key;
        // The environment is read from EnvManager on each prepare; for example TcmsEnvType.PRE
        // becomes WXEnvType.pre.
        WXType.WXEnvType wxEnvType = getWxEnvType(EnvManager.getInstance().getCurrentEnvType());
        IMChannel.prepare(application, wxEnvType, appId, versionSuffix);
        if (appId != 2) {
            prepareTCMS(application);
        }
        // Listeners are added on every call; calling prepare more than once registers them again.
        IMChannel.addServiceConnectListener(sInstance.mServiceListener);
        IMChannel.addCommuStateListener(sInstance.mCommuListener);
        // appId为2时绑定远程服务，否则直接使用本地服务
        if (appId == 2) {
            IMChannel.getInstance().bindInetService();
        } else {
            IMChannel.getInstance().bindLocalInetService();
        }
        // The crash handler is installed only when IMChannel.DEBUG is set.
        if(IMChannel.DEBUG){
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(application);
            crashHandler.setCrashCallBack(new CrashHandler.WXCrashCallBack() {

                @Override
                public void onCrash(Thread t, Throwable e) {

                }
            });
        }
        WXProvider.initAuthorityUri(application);
        httpDumyInit();
    }


    /**
     * 设置预设的目标appkeys
     * @param keys
     */
    public static void prepareTargetAppKeys(List<String> keys) {
        AccountInfoTools.prepareTargetKeys(keys);
    }

    /**
     * Same delegation as prepareTargetAppKeys.
     */
    public static void prepareTargetKeys(List<String> keys) {
        AccountInfoTools.prepareTargetKeys(keys);
    }


    private static void prepareTCMS(Application app) {
        // Both connection callbacks are empty, so this class does not react to the TCMS channel
        // connecting or failing; the third argument is passed as null.
        VConnManager.getInstance().init(app, new ChannelConnectionListener() {
            @Override
            public void channelConnectSuccess() {
            }

            @Override
            public void channelConnectFails() {
            }
        }, null);
    }

    /**
     * Returns the same instance whose monitor and listener fields the static methods use.
     */
    @Deprecated
    public static YWChannel getInstance() {
        return sInstance;
    }

    /**
     * 服务连接状态变化时回调
     */
    private IServiceConnectListener mServiceListener = new IServiceConnectListener() {
        @Override
        public void onServiceDisConnected(int reason) {
            if(IMChannel.DEBUG){
                WxLog.d(TAG, "onServiceDisConnected");
            }
            // Records a tracking event with the new state before the flag changes.
            TBSWrapper.commitTBSEvent(65144, "YWChannel.IServiceConnectListener", "mServiceConnected = false");
            // There is no notify on disconnect; account creation started after this blocks until
            // the next onServiceConnected.
            mServiceConnected = false;
        }

        @Override
        public void onServiceConnected() {
            if(IMChannel.DEBUG){
                WxLog.d(TAG, "onServiceConnected");
            }
            TBSWrapper.commitTBSEvent(65144, "YWChannel.IServiceConnectListener", "mServiceConnected = true");
            mServiceConnected = true;
            //通知等待创建账号的线程
            synchronized (sInstance) {
                // The flag is set before notifying, so woken threads and later callers of the
                // account methods see true without waiting.
                sInstance.notifyAll();
            }
        }
    };

    /**
     * 预先创建一个HttpClient实例
     */
    private static void httpDumyInit() {
        // Creating one client at startup loads the HTTP classes early; the instance itself is
        // discarded.
        new DefaultHttpClient();
    }

    private static void otherInit(String key, Application application) {
        //UTWRaper
        try {
            UTAnalytics.getInstance().setContext(application);
            UTAnalytics.getInstance().setAppApplicationInstance(application);
            UTAnalytics.getInstance().setRequestAuthentication(new UTBaseRequestAuthentication(key, "secret"));
            UTWrapper.setUTType(UTWrapper.UT_MINI);
        } catch (Throwable e) {
            WxLog.e(TAG, "ut init fail e=" + e.getMessage());
        }
        try {
            SecurityGuardManager.getInitializer().initialize(application);
        } catch (Throwable e) {
            WxLog.e(TAG, "SecurityGuardManager init fail e=" + e.getMessage());
        }
    }

    /**
     * 添加一个网络状态的监听接口
     *
     * @param listener
     */
    public void addCommuListener(ICommuStateListener listener) {
        // Adds the caller's listener next to mCommuListener; both receive the same IMChannel
        // events.
        IMChannel.addCommuStateListener(listener);
    }

    private ICommuStateListener mCommuListener = new ICommuStateListener() {
        @Override
        public void onCommuTypeChange(WXType.WXCommuType type) {
            mNetWorkState.setCommuType(type);
            WxLog.i(TAG, "commu state change" + type.getValue());
        }

        @Override
        public void onCommuStrengthChange(int level) {
            // Only stores the level; unlike a type change, nothing is logged.
            mNetWorkState.setCommuStrength(level);
        }
    };

    /**
     * 获得一个账号
     *
     * @param id   账号id 可见的大众知道的唯一的字符串id
     * @param ywAccount
     * @return
     */
    protected Account createOpenAccount(String id, YWAccount ywAccount) {
        if (mApp == null) {
            throw new IllegalStateException("必须先调用prepare方法");
        }

        // Target app keys are initialized on every call, before the prefix lookup and before any
        // wait for the service.
        AccountInfoTools.initTargetAppKeys();

        // An empty prefix returns null straight away, without waiting for the service connection.
        String prefix = getPreFix();
        Account account;
        if (TextUtils.isEmpty(prefix)) {
            WxLog.w(TAG, "旺信前缀服务器出错，暂时无法创建账号, 请确认appkey：" + mAppKey + " 是你正式申请的appkey");
            return null;
        }
        // The flag is checked again under the lock so a connect that happens between the first
        // check and wait cannot be missed.
        if (mServiceConnected) {
            // The account name is the prefix followed directly by the id: prefix "code_60005" and
            // id "alice" give "code_60005alice".
            account = new Account(IMChannel.createEgoAccount(prefix + id));
        } else {
            synchronized (YWChannel.sInstance) {
                if (mServiceConnected) {
                    account = new Account(IMChannel.createEgoAccount(prefix + id));
                } else {
                    try {
                        // After an interrupt the account is still created, even though the service
                        // may not be connected.
                        sInstance.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    account = new Account(IMChannel.createEgoAccount(prefix + id));
                }
            }
        }
        // The prefix and caller's YWAccount are attached before initManager, which runs last on
        // the new account.
        account.setPrefix(prefix);
        account.setYWAccount(ywAccount);
        account.initManager();
        return account;
    }

    /**
     * 获得一个账号
     *
     * @param wxprefix 账号前缀
     * @param id   账号id 可见的大众知道的唯一的字符串id
     * @param ywAccount
     * @return
     */
    protected Account createWxAccount(String wxprefix, String id, YWAccount ywAccount) {
        // Follows createOpenAccount, but the prefix comes from the caller, so there is no lookup
        // and an empty wxprefix is not rejected.
        if (mApp == null) {
            throw new IllegalStateException("必须先调用prepare方法");
        }
        AccountInfoTools.initTargetAppKeys();
        Account account;
        if (mServiceConnected) {
            account = new Account(IMChannel.createEgoAccount(wxprefix + id));
        } else {
            synchronized (sInstance) {
                if (mServiceConnected) {
                    account = new Account(IMChannel.createEgoAccount(wxprefix + id));
                } else {
                    try {
                        // Same wait as createOpenAccount; after an interrupt the account is still
                        // created.
                        sInstance.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    account = new Account(IMChannel.createEgoAccount(wxprefix + id));
                }
            }
        }
        account.setPrefix(wxprefix);
        account.setYWAccount(ywAccount);
        account.initManager();
        return account;
    }

    /**
     * Returns the shared object that mCommuListener keeps updating, not a snapshot.
     */
    public NetWorkState getNetWorkState() {
        return mNetWorkState;
    }

    public static Application getApplication() {
        return mApp;
    }

    /**
     * 获取当前appkey对应的账号前缀
     *
     * @return
     */
    private String getPreFix() {
        // A non-empty cached prefix is reused; an empty lookup result is stored too, but the
        // emptiness check makes the next call look it up again.
        if (!TextUtils.isEmpty(mPreFix)) {
            return mPreFix;
        }
        mPreFix = AccountInfoTools.getPrefix(mAppKey);
        if (!TextUtils.isEmpty(mPreFix)) {
            return mPreFix;
        }
        return mPreFix;
    }

    public String getAppKey() {
        return mAppKey;
    }

    @Deprecated
    public static YWAccount createOpenAccount() {
        return new YWAccount();
    }

    @Deprecated
    public static YWAccount createTBAccount() {
        // Passes "cntaobao" to the YWAccount constructor; the no-argument form is used by
        // createOpenAccount.
        return new YWAccount("cntaobao");
    }

    protected static IOpenAccountAdapter getOpenAccountAdapter() {
        return mOpenAccountAdapter;
    }

    public static void setOpenAccountAdapter(IOpenAccountAdapter mOpenAccountAdapter) {
        WxLog.d(TAG, "YWChannel setOpenAccountAdapter");
        YWChannel.mOpenAccountAdapter = mOpenAccountAdapter;
    }

    /**
     * Without an adapter the session id and open id are empty strings and refresh does nothing.
     */
    protected static String getSessionId() {
        if(mOpenAccountAdapter == null){
            WxLog.d(TAG, "YWChannel getSessionId mOpenAccountAdapter is null");
            return "";
        }
        return mOpenAccountAdapter.getSessionId();
    }

    protected static String getOpenId() {
        if(mOpenAccountAdapter == null){
            WxLog.d(TAG, "YWChannel getOpenId mOpenAccountAdapter is null");
            return "";
        }
        return mOpenAccountAdapter.getOpenId();
    }

    protected static void refreshSId() {
        if(mOpenAccountAdapter == null){
            WxLog.d(TAG, "YWChannel refreshSId mOpenAccountAdapter is null");
            return;
        }
        mOpenAccountAdapter.refresh();
    }

    /**
     * 上传日志到服务器
     */
    public static void uploadLog(){
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Delegates to the crash handler's upload with false as the argument.
        crashHandler.uploadLog(false);
    }

    public static String getSDKVersionInfo(){
        // Combines a fixed build-time value with IMChannel's version; prepareImpl logs this string
        // on each prepare.
        return "sdkInfo: buildTime=1440323800"
                + " version=" + IMChannel.getIMVersion();
    }
}
