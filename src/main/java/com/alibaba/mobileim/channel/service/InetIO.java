/*
 * Manages a single login session and passes work between Java callers and native networking
 * methods. The login session moves through three states: IDLE, LOGINING and LOGINED. Callers'
 * login and logout requests, and login results reported back through private callbacks, are posted
 * as messages to one Handler. That Handler applies them in order, according to mState. The
 * handlers update the shared current account context (mCurrentCTX) and the per-appId client table
 * (mClients), then notify clients through ChannelStrategy. Each native method is reached through a
 * java_ wrapper that catches every Throwable and logs it, so a failing native call never reaches
 * the caller.
 */
package com.alibaba.mobileim.channel.service;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.LoginParam;
import com.alibaba.mobileim.channel.WxThreadHandler;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.exception.WXRuntimeException;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.SimpleKVStore;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.client.ServiceChooseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录状态管理及与native网络层的交互
 */
public final class InetIO {
    private static final String TAG = "InetIO";
    /**
     * Created once per process when the class loads. launchLogin sends it as the uuid whenever
     * LoginParam supplies an empty one, so every such login in one process run reports the same
     * value.
     */
    private static final String gInstallUUID = UUID.randomUUID().toString();
    /**
     * Every state change runs on this looper's thread, one message at a time. A message posted
     * while another is being handled waits until that one finishes.
     */
    private Handler mHandler = new InetIOHandler(WxThreadHandler.getInstance().getLooper());
    /**
     * launchLogin hands this object the current context, and doAction passes it to ChannelStrategy
     * for incoming commands. It also receives the conversation id and the image packer through the
     * public setters.
     */
    private InetPush inetPush = new InetPush();
    /**
     * Holds IDLE, LOGINING or LOGINED. It changes only through setState, which is called from
     * handleMessage and from reset.
     */
    private Integer mState = InetIO.IDLE;
    /**
     * Holds the account being logged in or already logged in. It is set only by a LOGIN message
     * handled in IDLE and becomes null on logout, on login failure or in handleLogout.
     */
    private WXContextDefault mCurrentCTX;
    /**
     * Holds at most one listener per appId, because adding a second listener for the same appId
     * replaces the first. These listeners hear about account changes and logout.
     */
    private Map<Integer, IWXSysListener> mSysListeners = new ConcurrentHashMap<Integer, IWXSysListener>();
    /**
     * Maps each appId to its single WxBinder. registerWxBinder fills it, quit removes single
     * entries, and handleLogout empties it.
     */
    private Map<Integer, WxBinder> mClients = new ConcurrentHashMap<Integer, WxBinder>(5);
    // InetIO实例
    private static InetIO mInetIO = new InetIO();
    // 登录时真正的appId
    private static Integer mTrueAppId = 0;

    /**
     * Set through setAppId. getWxLogDir creates a dump directory only when this value is 2.
     */
    public static int sAppId;
    /**
     * When true, the null-context check in LOGINING throws. It also makes launchLogin take its
     * settings from LoginParam and makes getWxLogDir return "".
     */
    public static boolean sDebug;
    /**
     * Used as the client version in launchLogin's service branch; the other branch takes the
     * version from LoginParam.
     */
    private static String sImVersion;
    /**
     * Must be set through setContext before getWxLogDir falls back to the files directory or
     * reportException broadcasts. Otherwise the resulting exception is caught and logged.
     */
    private static Context sContext;

    /**
     * The instance is built eagerly when the class initialises, so every caller in the package
     * shares the same state and Handler.
     */
    static InetIO getInstance() {
        return mInetIO;
    }

    /**
     * Returns the appId recorded by the most recent launchLogin, or 0 if no login has been
     * launched yet.
     */
    private static int getTrueAppId() {
        return mTrueAppId;
    }

    private InetIO() {
    }

    /**
     * Handles events according to the current state. IDLE accepts only LOGIN and LOGOUT. LOGINING
     * also accepts the login results, DO_LOGINING and UPDATE_DATA. LOGINED accepts LOGIN, LOGOUT
     * and DO_LOGINING. Any other combination is only logged.
     */
    private class InetIOHandler extends Handler {

        private InetIOHandler(Looper loop) {
            super(loop);
        }

        /**
         * The method is synchronized on the handler object, not on InetIO. The synchronized InetIO
         * methods it calls also take the InetIO lock.
         */
        public synchronized void handleMessage(Message msg) {
            Bundle data = msg.getData();
            WxLog.i(TAG, "mState:" + getStateName(mState) + " ,msg.what=" + getEventName(msg.what));
            switch (mState) {
            case IDLE:
                if (msg.what == WHAT_LOGIN) {
                    // 调用登录的事件
                    IEgoAccount ca = (IEgoAccount) msg.obj;
                    LoginParam loginParam = data.getParcelable("param");
                    // The listener is registered first, so it is recorded even when the branch
                    // below returns early. If the listener is null, registerWxBinder throws.
                    registerWxBinder(ca, loginParam);

                    // 如果是万象服务进程且appId不为2，则通知系统监听者账号变更
                    if (InetIOService.isWxService() && loginParam.getAppId() != 2) {
                        try {
                            notifyGingko(ca.getAccount(2), loginParam);
                        } catch (RemoteException e) {
                            WxLog.e("WxException", e.getMessage(), e);
                        }
                        return;
                    }

                    // The context must be set before launchLogin, because launchLogin reads
                    // mCurrentCTX to build the native login arguments. The cast fails if the
                    // account is not a WXContextDefault.
                    setCurrentAccount((WXContextDefault) ca);
                    inetPush.setWXConetxt(mCurrentCTX);
                    launchLogin(loginParam);
                    // LOGINING is set after launchLogin returns. A failure that ssoLogin posts
                    // during launchLogin is therefore queued and handled once this message ends,
                    // so it is processed in LOGINING and moves the state back to IDLE.
                    setState(LOGINING);
                } else if (msg.what == WHAT_LOGOUT) {
                    // 登出的事件
                    IEgoAccount ca = (IEgoAccount) msg.obj;
                    // The logout method packs these fields: arg1 carries the appId, and arg2 equal
                    // to 1 means a strong logout.
                    int appId = msg.arg1;
                    boolean strong = msg.arg2 == 1;
                    handleLogout(ca, appId, strong);
                    // The context is cleared and the state returns to IDLE whichever branch
                    // handleLogout took, including its early return for a different account.
                    setCurrentAccount(null);
                    setState(IDLE);
                } else {
                    WxLog.e(TAG, "idle状态只接受login请求");
                }
                break;
            case LOGINING:
                // A missing context becomes a RuntimeException only in debug mode. Otherwise the
                // message is processed as usual.
                if (mCurrentCTX == null && sDebug) {
                    throw new RuntimeException("state:logining, mCurrentCTX=null.");
                }

                if (msg.what == WHAT_LOGIN) {
                    // 调用登录的事件
                    IEgoAccount ca = (IEgoAccount) msg.obj;
                    LoginParam loginParam = data.getParcelable("param");
                    int appId = loginParam.getAppId();
                    registerWxBinder(ca, loginParam);

                    try {
                        // Accounts are compared for the requested appId. A different account fails
                        // with code 261 and is told which account is current. The same account is
                        // told that a login is in progress.
                        if (!AccountUtils.equalAccount(ca.getAccount(appId), mCurrentCTX.getAccount(appId))) {
                            WxLog.d(TAG, "loginFail LOGIN_FAIL_OTHER_ALREADY_LOGIN");
                            loginParam.getListener().loginFail(ca.getAccount(appId), 261, mCurrentCTX.getAccount(appId), null, null);
                            return;
                        }
                    } catch (RemoteException e) {
                        // If the remote loginFail throws, the exception is only logged. Control
                        // then falls through to the doLogining callback below.
                        WxLog.w(TAG, e);
                    }
                    /*
                     * 同一账号正在登录中，执行doLogining
                     */
                    try {
                        // A failed doLogining callback is ignored without logging.
                        loginParam.getListener().doLogining();
                    } catch (RemoteException e) {
                    }
                } else if (msg.what == WHAT_LOGOUT) {
                    // 登出的事件
                    IEgoAccount ca = (IEgoAccount) msg.obj;
                    int appId = msg.arg1;
                    boolean strong = msg.arg2 == 1;
                    handleLogout(ca, appId, strong);
                    setCurrentAccount(null);
                    setState(IDLE);
                } else if (msg.what == WHAT_DO_LOGINING) {
                    String ca = (String) msg.obj;
                    // The state stays LOGINING. In LOGINED this same event moves the state back to
                    // LOGINING.
                    handleDoLogining(ca);
                } else if (msg.what == WHAT_LOGIN_SUCCESS) {
                    // These bundle keys match the ones that loginSuccess writes.
                    String params[] = data.getStringArray("param");
                    String[] loginsrvs = data.getStringArray("loginsrvs");
                    long srvTime = data.getLong("srvtime");
                    long successTime = data.getLong("successTime");
                    handleLoginSuccess(params, loginsrvs, srvTime, successTime);
                    // The state moves to LOGINED after handleLoginSuccess returns, even when that
                    // method returned early for a null context or a mismatched account.
                    setState(LOGINED);
                } else if (msg.what == WHAT_LOGIN_FAIL) {
                    // These bundle keys match the ones that loginFail writes.
                    String lAccount = data.getString("lAccount");
                    int code = data.getInt("code");
                    String errstr = data.getString("errstr");
                    String pwtoken = data.getString("pwtoken");
                    String newestVer = data.getString("newestVer");
                    String newverUrl = data.getString("newverUrl");
                    String authUrl = data.getString("authUrl");
                    handleLoginFail(lAccount, code, errstr, pwtoken, newestVer, newverUrl, authUrl);
                    setCurrentAccount(null);
                    setState(IDLE);
                } else if (msg.what == WHAT_RELOGIN_SUCCESS) {
                    String ca = (String) msg.obj;
                    // A reconnect success is accepted only while LOGINING, and it moves the state
                    // to LOGINED.
                    handleReconnLoginSuccess(ca);
                    setState(LOGINED);
                } else if (msg.what == WHAT_UPDATE_DATA) {
                    String lAccount = data.getString("lAccount");
                    String userId = data.getString("userId");
                    String key = data.getString("key");
                    String value = data.getString("value");
                    // Data updates do not change the state.
                    handleUpdateData(lAccount, userId, key, value);
                } else {
                    WxLog.e(TAG, "LOGINING unknown msg.what=" + msg.what);
                }
                break;
            case LOGINED:
                // A repeat login while logged in does not reach the native layer. It either fails
                // for a different account or replays the cached success result to this caller's
                // listener.
                if (msg.what == WHAT_LOGIN) {
                    // 已登录时再次调用登录
                    IEgoAccount ca = (IEgoAccount) msg.obj;
                    LoginParam loginParam = data.getParcelable("param");
                    int appId = loginParam.getAppId();
                    registerWxBinder(ca, loginParam);

                    if (mCurrentCTX == null) {
                        WxLog.d(TAG, "loginFail mCurrentCTX = null");
                        TBSWrapper.commitLoginInfoTBSEvent("WxLogin_Error", "mCurrentCTX=null");
                        try {
                            // With no current context, the caller's listener gets code 254 and the
                            // state does not change.
                            loginParam.getListener().loginFail(ca.getAccount(appId), 254, null, null, null);
                        } catch (RemoteException e) {
                            ;
                        }
                        return;
                    }

                    try {
                        if (!AccountUtils.equalAccount(ca.getAccount(appId), mCurrentCTX.getAccount(appId))) {
                            WxLog.d(TAG, "loginFail LOGIN_FAIL_OTHER_ALREADY_LOGIN");
                            loginParam.getListener().loginFail(ca.getAccount(appId), 261, mCurrentCTX.getAccount(appId), null, null);
                            return;
                        }
                    } catch (RemoteException e) {
                        WxLog.w(TAG, e);
                    }

                    // 直接回调
                    if (mParam != null && mParam[0] != null) {
                        mCurrentCTX.setLoginState(WXType.WXLoginState.success.getValue());
                        mCurrentCTX.setLoginToken(mParam[2]);
                        mCurrentCTX.setServerTime(mSrvtime);
                        mCurrentCTX.setClientLocalTime(mLocaltime);
                        try {
                            loginParam.getListener().loginSuccess(mParam[0], mParam[1], mLoginsrvs, mParam[3], mParam[4], mParam[5], mParam[6], mParam[7], mSuccessTime);
                        } catch (RemoteException e) {
                            WxLog.w(TAG, e);
                        }
                        return;
                    } else {
                        // With nothing cached, the caller's listener gets no callback and the
                        // state stays LOGINED.
                        WxLog.e(TAG, "fake login failed.");
                    }
                } else if (msg.what == WHAT_LOGOUT) {
                    // 登出的事件
                    IEgoAccount ca = (IEgoAccount) msg.obj;
                    int appId = msg.arg1;
                    boolean strongly = msg.arg2== 1;
                    handleLogout(ca, appId,strongly);
                    setCurrentAccount(null);
                    // A logout from LOGINED goes through the same teardown as in the other states
                    // and returns to IDLE.
                    setState(IDLE);
                } else if (msg.what == WHAT_DO_LOGINING) {
                    String ca = (String) msg.obj;
                    handleDoLogining(ca);
                    // The state moves back to LOGINING so that the next LOGIN_SUCCESS or
                    // RELOGIN_SUCCESS is accepted, because only LOGINING handles those events.
                    setState(LOGINING);
                } else {
                    WxLog.e(TAG, "LOGINED unknown msg.what=" + msg.what);
                }
                break;
            // Any other mState value drops the message without logging.
            default:
                break;
            }
        }
        
        /**
         * Sends the account and the LoginParam's sso parameter to every registered system
         * listener. A RemoteException from one listener is logged, and the remaining listeners are
         * still called.
         */
        private void notifyGingko(String lAccount,LoginParam loginParam){
            if (mSysListeners.size() > 0) {
                WxLog.d(TAG, "mSystemListners : onAccount change");
                final String loginSsoParam = loginParam.getSsoParam();
                for (IWXSysListener systemListener : mSysListeners.values()) {
                    try {
                        systemListener.onWXAccountChangeListener(lAccount, loginSsoParam);
                    } catch (RemoteException e) {
                        WxLog.w(TAG, e);
                    }
                }
            } else {
                WxLog.w(TAG, "mSystemListners : onAccount change listener not exist");
            }
        }
    }

    // ////以下是native接口////////////////

    public native void nsetDevtype(byte devtype);

    /**
     * Each java_ wrapper in this group catches Throwable, so a link error or runtime failure
     * inside the native call is logged instead of propagated. Callers cannot tell whether the call
     * took effect.
     */
    private void java_nsetDevtype(byte devtype) {
        try {
            nsetDevtype(devtype);
        } catch (Throwable e) {
            WxLog.e(TAG, "nsetDevtype err=" + e.getMessage());
        }
    }

    public native void nsetAllotUrl(String allotUrl, byte allotType);

    /**
     * launchLogin passes either a fixed host with WXEnvType.online's value or the allot URL and
     * type from LoginParam.
     */
    private void java_nsetAllotUrl(String allotUrl, byte allotType) {
        try {
            nsetAllotUrl(allotUrl, allotType);
        } catch (Throwable e) {
            WxLog.e(TAG, "nsetAllotUrl err=" + e.getMessage());
        }
    }

    public native void nsetOstype(String ostype);

    private void java_nsetOstype(String ostype) {
        try {
            nsetOstype(ostype);
        } catch (Throwable e) {
            WxLog.e(TAG, "nsetOstype err=" + e.getMessage());
        }
    }

    public native void nsetOsver(String osver);

    private void java_nsetOsver(String osver) {
        try {
            nsetOsver(osver);
        } catch (Throwable e) {
            WxLog.e(TAG, "nsetOsver err=" + e.getMessage());
        }
    }

    public native void nsetCliVersion(String cliVersion);

    /**
     * The version comes either from sImVersion or from LoginParam.getWxVersion, depending on
     * launchLogin's branch.
     */
    private void java_nsetCliVersion(String cliVersion) {
        try {
            nsetCliVersion(cliVersion);
        } catch (Throwable e) {
            WxLog.e(TAG, "nsetCliVersion err=" + e.getMessage());
        }
    }

    private native void nlogin(String extraId, String nId, String pass, int pwdtype, String sessionid, String secret, String lastip, String authcode,
            String authurl, String uuid, String extraData, int appId, int loginType, int tcpChannelType);

    /**
     * Called from launchLogin and ssoLogin, the only two places in this class that start a native
     * login.
     */
    private void java_nlogin(String extraId, String nId, String pass, int pwdtype, String sessionid, String secret, String lastip, String authcode,
            String authurl, String uuid, String extraData, int appId, int loginType, int tcpChannelType) {
        try {
            // The channel is recorded before the native call, so getDataNetworkType uses the new
            // channel even if nlogin throws.
            mCurrentChannel = tcpChannelType;

            nlogin(extraId, nId, pass, pwdtype, sessionid, secret, lastip, authcode, authurl, uuid, extraData, appId, loginType, tcpChannelType);
        } catch (Throwable e) {
            WxLog.e(TAG, "nlogin err=" + e.getMessage());
        }
    }

    private native void nlogout();

    /**
     * Called by handleLogout and by destroyInetIO.
     */
    private void java_nlogout() {
        try {
            nlogout();
        } catch (Throwable e) {
            WxLog.e(TAG, "nlogout err=" + e.getMessage());
        }
    }

    private native void nrelogin(int appId);

    /**
     * Wraps nrelogin with the same catch-all logging as the other wrappers.
     */
    private void java_nrelogin(int appId) {
        try {
            nrelogin(appId);
        } catch (Throwable e) {
            WxLog.e(TAG, "nrelogin err=" + e.getMessage());
        }
    }

    /**
     * This native method has no wrapper, so any linkage error reaches its caller directly.
     */
    public static native void nTestLoadSo();

    public static native void nsetDebugFlag(boolean debugFlag);

    /**
     * A static wrapper, so it can be called without the instance; it logs any failure instead of
     * throwing.
     */
    public static void java_nsetDebugFlag(boolean debugFlag) {
        try {
            nsetDebugFlag(debugFlag);
        } catch (Throwable e) {
            WxLog.e(TAG, "nsetDebugFlag err=" + e.getMessage());
        }

    }

    // /////////////////////////////////////////////////
    private static final int IDLE = 0;
    /**
     * The state constants are compared with mState in handleMessage and the wrappers and are
     * printed by getStateName.
     */
    private static final int LOGINING = 1;
    private static final int LOGINED = 2;

    private boolean mRelogining;

    /**
     * Message codes for mHandler. The public entry points post LOGIN and LOGOUT, and the private
     * result callbacks post the others. The values must stay distinct because handleMessage tells
     * events apart by them.
     */
    private static final int WHAT_LOGIN = 1;
    private static final int WHAT_LOGOUT = 2;
    private static final int WHAT_LOGIN_SUCCESS = 3;
    private static final int WHAT_LOGIN_FAIL = 4;
    private static final int WHAT_RELOGIN_SUCCESS = 5;
    private static final int WHAT_DO_LOGINING = 6;
    private static final int WHAT_UPDATE_DATA = 7;
    /**
     * Holds the parameter array of the last accepted login success; null means no cached success.
     * It is cleared on login failure and logout.
     */
    private String[] mParam;
    /**
     * The server list and times stored here sit beside mParam so the LOGINED state can replay a
     * success without a new native login.
     */
    private String[] mLoginsrvs;
    private long mSrvtime;
    private long mLocaltime;
    private long mSuccessTime;

    /**
     * Used only to build log lines; values outside the three states print as "UNKNOWN STATE".
     */
    private String getStateName(int state) {
        switch (state) {
        case IDLE:
            return "IDLE";
        case LOGINING:
            return "LOGINING";
        case LOGINED:
            return "LOGINED";
        }
        return "UNKNOWN STATE";
    }

    /**
     * Used only in log lines. Codes it does not list print as "UNKNOWN EVENT"; for example,
     * WHAT_UPDATE_DATA (7) logs that way.
     */
    private String getEventName(int what) {
        switch (what) {
        case WHAT_LOGIN:
            return "LOGIN";
        case WHAT_LOGOUT:
            return "LOGOUT";
        case WHAT_RELOGIN_SUCCESS:
            return "RELOGIN SUCCESS";
        case WHAT_LOGIN_FAIL:
            return "LOGIN FAIL";
        case WHAT_LOGIN_SUCCESS:
            return "LOGIN SUCCESS";
        case WHAT_DO_LOGINING:
            return "DO LOGINING";
        }
        return "UNKNOWN EVENT";
    }

    /**
     * Synchronized on InetIO, like the other synchronized methods of this class, so the write
     * happens under the same lock they hold.
     */
    private synchronized void setCurrentAccount(WXContextDefault ca) {
        mCurrentCTX = ca;
        WxLog.i(TAG, "set mCurrentCTX " + mCurrentCTX);
    }

    /**
     * Not synchronized; it is called from the handler thread and from reset, which holds the
     * InetIO lock.
     */
    private void setState(int state) {
        WxLog.i(TAG, "switch state from " + getStateName(mState) + " to " + getStateName(state));
        mState = state;
    }

    // native层请求成功的回调，未登录时不回传响应数据
    private synchronized void responseSuccessWrapper(int cmdid, byte[] data, byte[] rspData, IIChannelCallback callback) {
        if (mState != LOGINED) {
            rspData = null;
        }
        try {
            WxLog.i(TAG, "ResponseSuccess, cmdid:" + cmdid);
            callback.ResponseSuccess(cmdid, rspData);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    // native层请求失败的回调
    private synchronized void responseFailWrapper(int cmdid, int errCode, byte[] data, IIChannelCallback callback) {
        try {
            WxLog.i(TAG, "responseFailWrapper, errcode:" + errCode);
            callback.ResponseFail(cmdid, errCode, data);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题" + WXUtil.getErrorInfoFromException(e));
        }
    }

    /**
     * The record for one client appId: the account it logged in with, its listener, and the
     * message types it has marked hot.
     */
    class WxBinder {
        private int mAppId;
        private String mLaccount;
        private IIChannelListener mChannelListener;
        /**
         * The list may hold the same type more than once, because setHot(true) adds without
         * checking. For example, two setHot(5, true) calls followed by one setHot(5, false) leave
         * isHot(5) true.
         */
        private List<Integer> mHotOfMsgCollectionType = new ArrayList<Integer>(5);

        private WxBinder(int appId, String lAccount, IIChannelListener channelListener) {
            mAppId = appId;
            mChannelListener = channelListener;
            mLaccount = lAccount;
        }

        /**
         * registerWxBinder uses this to swap in a fresh listener when the same account logs in
         * again for this appId, which keeps the hot types.
         */
        private void setChannelListener(IIChannelListener l) {
            mChannelListener = l;
        }

        int getAppId() {
            return mAppId;
        }

        boolean isHot(int msgType) {
            return mHotOfMsgCollectionType.contains(msgType);
        }

        void setHot(int msgType, boolean hot) {
            if (hot) {
                mHotOfMsgCollectionType.add(msgType);
            } else {
                // Boxing with Integer.valueOf makes the compiler choose List.remove(Object), which
                // removes the value, instead of remove(int), which would remove by index.
                mHotOfMsgCollectionType.remove(Integer.valueOf(msgType));
            }
        }

        public IIChannelListener getChannelListener() {
            return mChannelListener;
        }

        public String getLaccount() {
            return mLaccount;
        }

        public void setLaccount(String account) {
            this.mLaccount = account;
        }
    }

    /**
     * Dispatches an incoming command to the clients even when not LOGINED; that case is only
     * logged. A msgtime of 0 is replaced with the current wall-clock time. Every Throwable is
     * caught and logged.
     */
    private synchronized void doAction(String sender, String receiver, int cmdid, byte[] data, int appId, int notifyAppId, long msgtime) {
        try {
            WxLog.d(TAG, "doAction，  cmdid：" + cmdid + " NotifyAppId:" + notifyAppId + " bizId:" + appId + " uuid:" + msgtime);
            if (mState != LOGINED) {
                WxLog.w(TAG, "收到push消息，当此时mState!=LOGINED.");
            }
            if (msgtime == 0) {
                msgtime = System.currentTimeMillis();
            }
            // The literal 2 is passed to dispatchCommand unchanged.
            ChannelStrategy.dispatchCommand(inetPush, mClients, sender, cmdid, data, 2, appId, msgtime, notifyAppId);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    /**
     * Stores the references, not copies. Changes later made to the param array therefore also show
     * up in the cache.
     */
    private void saveLoginSuccessInfo(String param[], String[] loginsrvs, long srvtime, long localtime, long successTime) {
        mParam = param; // pass back to java caller
        mLoginsrvs = loginsrvs;
        mSrvtime = srvtime;
        mLocaltime = localtime;
        mSuccessTime = successTime;
    }

    // 登录成功
    private void loginSuccess(String param[], String[] loginsrvs, long srvtime, long successTime) {
        try {
            TBSWrapper.commitLoginInfoTBSEvent("WxLogin_InetIO", "loginSuccess");
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_LOGIN_SUCCESS;

            Bundle data = new Bundle();
            data.putStringArray("param", param);
            data.putStringArray("loginsrvs", loginsrvs);
            data.putLong("srvtime", srvtime);
            data.putLong("successTime", successTime);

            msg.setData(data);
            mHandler.sendMessage(msg);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    // c层更新某个数据
    private void updateData(String lAccount, String userId, String key, String value) {
        try {
            TBSWrapper.commitLoginInfoTBSEvent("WxLogin_InetIO", "updateData");
            Message msg = mHandler.obtainMessage();
            msg.what = WHAT_UPDATE_DATA;

            Bundle data = new Bundle();
            data.putString("lAccount", lAccount);
            data.putString("userId", userId);
            data.putString("key", key);
            data.putString("value", value);
            msg.setData(data);
            mHandler.sendMessage(msg);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    // 登录成功
    private synchronized void handleLoginSuccess(String param[], String[] loginsrvs, long srvtime, long successTime) {
        WxLog.i(TAG, "loginSuccess");
        if (mCurrentCTX == null) {
            return;
        }
        // A null or different account is dropped without logging or notifying anyone.
        if (param[0] == null || !AccountUtils.equalAccount(mCurrentCTX.getAccount(0), param[0])) {
            String mismatch = "param 0=" + param[0] + " currentAccount=" + mCurrentCTX.getAccount(0);
            return;
        }
        // An empty or null token becomes "", so neither the context token nor the cached array
        // holds null at index 2.
        if (TextUtils.isEmpty(param[2])) {
            param[2] = "";
            WxLog.w(TAG, "param[2] is empty");
        }

        checkId(mCurrentCTX, param);
        // The id is stored under mTrueAppId, the appId of the last launched login, not under appId
        // 0 used in the check above.
        mCurrentCTX.setId(param[1], mTrueAppId);
        mCurrentCTX.setLoginState(WXType.WXLoginState.success.getValue());
        mCurrentCTX.setLoginToken(param[2]);
        mRelogining = false;
        // elapsedRealtime counts from boot and ignores wall-clock changes. It is stored beside the
        // server time so both describe the same moment.
        mLocaltime = SystemClock.elapsedRealtime();
        // The same array, including the "" written above, is what the LOGINED branch later
        // replays.
        saveLoginSuccessInfo(param, loginsrvs, srvtime, mLocaltime, successTime);
        mCurrentCTX.setServerTime(srvtime);
        mCurrentCTX.setClientLocalTime(mLocaltime);
        ChannelStrategy.dispatchLoginSuccess(mClients, param[0], param[1], loginsrvs, param[3], param[4], param[5], param[6], param[7], successTime, param[8], param[9]);
    }

    private void checkId(WXContextDefault wxcd, String param[]) {

    }

    // java层处理更新某个数据
    private synchronized void handleUpdateData(String lAccount, String userId, String key, String value) {
        WxLog.i(TAG, "handleUpdateData");
        if (mCurrentCTX == null) {
            return;
        }
        ChannelStrategy.dispatchUpdateData(mClients, lAccount, userId, key, value);
    }

    // 登录失败
    private void loginFail(String lAccount, int code, String errstr, String pwtoken, String newestVer, String newverUrl, String authUrl) {
        try {
            TBSWrapper.commitLoginInfoTBSEvent("WxLogin_InetIO", "loginFail, code=" + code);
            Message msg = mHandler.obtainMessage(WHAT_LOGIN_FAIL);
            Bundle data = new Bundle();
            data.putString("lAccount", lAccount);
            data.putInt("code", code);
            data.putString("errstr", errstr);
            data.putString("pwtoken", pwtoken);
            data.putString("newestVer", newestVer);
            data.putString("newverUrl", newverUrl);
            data.putString("authUrl", authUrl);
            msg.setData(data);
            mHandler.sendMessage(msg);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    // 登录失败
    private void handleLoginFail(String lAccount, int code, String errstr, String pwtoken, String newestVer, String newverUrl, String authUrl) {
        WxLog.i(TAG, "loginFail");
        if (mCurrentCTX == null) {
            return;
        }
        if (lAccount == null || !AccountUtils.equalAccount(mCurrentCTX.getAccount(0), lAccount)) {
            return;
        }
        mCurrentCTX.setLoginState(WXType.WXLoginState.fail.getValue());
        mCurrentCTX.setAuthUrl(authUrl);
        mRelogining = false;
        mParam = null;

        // 这些错误码需要清除登录token
        if (code == 1 || code == 2 || code == 35 || code == 37 || code == 3 || code == 254 || code == 38 || code == 32) {
            mCurrentCTX.setLoginToken(null);
        }

        ChannelStrategy.dispatchLoginFail(mClients, lAccount, code, errstr, newestVer, newverUrl);
    }

    // 被踢下线
    private void logonKickedOff(String lAccount, byte result, String msg, String opdev) {
    }

    // 无网络重登录成功
    private void reconnLoginSuccess(String lAccount, String sessionid, long strongtime) {
        try {
            TBSWrapper.commitLoginInfoTBSEvent("WxLogin_InetIO", "reconnLoginSuccess");
            Message msg = mHandler.obtainMessage(WHAT_RELOGIN_SUCCESS);
            msg.obj = lAccount;
            mHandler.sendMessage(msg);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    // 无网络重登录成功
    private void handleReconnLoginSuccess(String lAccount) {
        WxLog.i(TAG, "reconnLoginSuccess");
        if (mCurrentCTX == null) {
            return;
        }
        if (lAccount == null || !AccountUtils.equalAccount(mCurrentCTX.getAccount(0), lAccount)) {
            return;
        }
        mCurrentCTX.setLoginState(WXType.WXLoginState.success.getValue());
        mRelogining = false;

        ChannelStrategy.dispatchReconnLoginSuccess(mClients, lAccount);
    }

    // 正在登录
    private void doLogining(String lAccount) {
        try {
            Message msg = mHandler.obtainMessage(WHAT_DO_LOGINING);
            msg.obj = lAccount;
            mHandler.sendMessage(msg);
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    // 正在登录
    private void handleDoLogining(String lAccount) {
        WxLog.i(TAG, "doLogining");
        if (mCurrentCTX == null) {
            return;
        }
        mCurrentCTX.setLoginState(WXType.WXLoginState.logining.getValue());

        ChannelStrategy.dispatchDoLogining(mClients, lAccount);
        ServiceChooseHelper.startService(IMChannel.getApplication(), "");
    }

    /**
     * Channel 1, as recorded by java_nlogin, reports the status from getTcmsStatus; any other
     * channel reports the data network type. On any error it returns commu_null's value.
     */
    private static int getDataNetworkType() {
        try {
            if (mCurrentChannel == 1) {
                return getTcmsStatus();
            } else {
                return _getDataNetworkType();
            }
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
            return WXType.WXCommuType.commu_null.getValue();
        }
    }

    private static int _getDataNetworkType() {
        return DataNetworkManager.getInstance().getDataNetworkType().getValue();
    }

    private static int getTcmsStatus() {
        int status = DataNetworkManager.getInstance().getTcmsStatus();
        return status;
    }

    /**
     * Only type 2 is reported, under a fixed event id; other types are ignored.
     */
    private static void commitTBSEvent(int type, String key, String value) {
        try {
            if (type == 2) {
                TBSWrapper.commitTBSEvent(24224, key, value);
            }
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    /**
     * 获取万象崩溃dump目录
     */
    private static String getWxLogDir() {
        try {
            // 仅在appId为2且非调试模式时才生成崩溃dump目录
            if(sAppId != 2 || sDebug){
                return "";
            }
            
            File f = null;
            String path = "";

            /* 取sdcard */
            String state = Environment.getExternalStorageState();
            // "mounted" is the string that Environment.MEDIA_MOUNTED holds.
            if (state != null && state.equals("mounted")) {
                /* sdcard存在 */
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wangxin/breakpad/" + UUID.randomUUID().toString();
                f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }
            } else {
                // sd cards not mounted
                f = sContext.getFilesDir();
            }

            String logDir = f.getAbsolutePath();
            // If the chosen directory's path is empty, this retries with a directory under
            // external storage.
            if (TextUtils.isEmpty(logDir)) {
                path = Environment.getExternalStorageDirectory().getPath() + "/wangxin/breakpad/" + UUID.randomUUID().toString();
                f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }
                logDir = path;
            }
            return logDir;
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
        return "";
    }

    // native层崩溃时，将崩溃信息存入sharedpreference并发送广播
    private static void reportException(int signalValue, String crashFileName) {
        try {
            WxLog.e(TAG, "report Exception from native signal:" + signalValue + " crashFileName=" + crashFileName);
            WxLog.e(TAG, WxLog.getExtraLogInfo());

            SimpleKVStore.setLongPrefs("NativeCrashTime", System.currentTimeMillis());
            SimpleKVStore.setLongPrefs("signalvalue", signalValue);
            SimpleKVStore.setStringPrefs("crash_dump_name", crashFileName);

            IMChannel.broadCastWangXingCrashInfo(sContext, "WXInetIO JNI exception, signal:");
        } catch (Throwable e) {
            WxLog.e(TAG, "捕获Java异常避免抛给native层导致不可预测的问题:" + WXUtil.getErrorInfoFromException(e));
        }
    }

    /**
     * One listener per appId; a second call for the same appId replaces the first.
     */
    synchronized void addAccountChangeListener(IWXSysListener systemListener, int appId) {
        WxLog.i(TAG, "addAccountChangeListener appId:" + appId);
        mSysListeners.put(appId, systemListener);
    }

    synchronized void removeAccountChangeListener(int appId) {
        WxLog.i(TAG, "removeAccountChangeListener appId: " + appId);
        mSysListeners.remove(appId);
    }

    /**
     * Only posts the request; all checks and the state change happen in handleMessage on the
     * handler thread.
     */
    void login(IEgoAccount egoAccount, LoginParam loginParam) {
        TBSWrapper.commitLoginInfoTBSEvent("WxLogin", "enter InetIo.login");
        Message msg = mHandler.obtainMessage(WHAT_LOGIN);
        msg.obj = egoAccount;

        Bundle data = new Bundle();
        data.putParcelable("param", loginParam);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /** 登录，根据不同的pwdType传入不同的登录参数 */
    private void launchLogin(LoginParam loginParam) {
        int appId = loginParam.getAppId();
        mTrueAppId = appId;
        TBSWrapper.commitLoginInfoTBSEvent("WxLogin_InetIO", "launchLogin");

        String authCode = null;
        String authUrl = null;
        WXType.WXPwdType pwdType = loginParam.getPwdType();
        // Only password and auth logins carry an auth code and URL; every other type sends null
        // for both.
        if (pwdType == WXType.WXPwdType.password || pwdType == WXType.WXPwdType.auth) {
            authCode = loginParam.getAuthCode();
            authUrl = loginParam.getAuthUrl();
        }

        String lastip = loginParam.getLastIp();
        // An empty last IP is sent as null.
        if (TextUtils.isEmpty(lastip)) {
            lastip = null;
        }

        String sessionid = null;
        String secret = null;
        String uuid = loginParam.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            uuid = gInstallUUID;
        }

        // 如果为万象服务则使用万象的版本号
        if (InetIOService.isWxService() && !sDebug) {
            java_nsetAllotUrl("allot.im.example", (byte) WXType.WXEnvType.online.getValue());
            java_nsetCliVersion(sImVersion);
            java_nsetDevtype((byte) 8);
            java_nsetOstype("android");
            java_nsetOsver(Build.VERSION.SDK);
            WxLog.d(TAG, "nlogin, allorUrl=allot.im.example wxver=" + sImVersion);
        } else {
            WxLog.d(TAG, "nlogin, allorUrl=" + loginParam.getAllotUrl() + " allotType=" + loginParam.getAllotType() + " wxver=" + loginParam.getWxVersion());
            java_nsetAllotUrl(loginParam.getAllotUrl(), loginParam.getAllotType());
            java_nsetCliVersion(loginParam.getWxVersion());
            java_nsetDevtype(loginParam.getDevType());
            java_nsetOstype(loginParam.getOsType());
            java_nsetOsver(loginParam.getOsVer());
        }

        String nId = "";
        String pass = "";
        String extraData = "";
        if (!TextUtils.isEmpty(loginParam.getExtraData())) {
            extraData = loginParam.getExtraData();
        }
        // These types send the account for appId as the id and the password as the secret.
        if (pwdType == WXType.WXPwdType.password || pwdType == WXType.WXPwdType.auth || pwdType == WXType.WXPwdType.openimid) {
            nId = mCurrentCTX.getAccount(appId);
            pass = loginParam.getPassword();
        } else if (pwdType == WXType.WXPwdType.ssoToken) { // 使用SSO时只要操作sso相关参数即可
            TBSWrapper.commitLoginInfoTBSEvent("WxLogin", "start ssologin");
            TBSWrapper.commitTBSEvent(24215, "WxLogin", "start ssologin");
            // The native login is started inside ssoLogin, so this method returns here.
            ssoLogin(loginParam.getSsoParam(), mTrueAppId, lastip, authCode, authUrl, uuid, loginParam);
            return;
        } else if (pwdType == WXType.WXPwdType.token || pwdType == WXType.WXPwdType.openimToken) {
            // Token types send the id stored for mTrueAppId, which handleLoginSuccess recorded
            // after an earlier success.
            nId = mCurrentCTX.getId(mTrueAppId);
            pass = loginParam.getToken();
        } else if (pwdType == WXType.WXPwdType.trust_token) {
            nId = mCurrentCTX.getId(mTrueAppId);
            // If no id is stored yet, the account for appId is sent instead. The extra data is
            // replaced by the sso parameter.
            if (TextUtils.isEmpty(nId)) {
                nId = mCurrentCTX.getAccount(appId);
            }
            pass = loginParam.getToken();
            extraData = loginParam.getSsoParam();
        } else {
            // Any other pwdType sends the account and password, with the sso parameter as extra
            // data.
            nId = mCurrentCTX.getAccount(appId);
            pass = loginParam.getPassword();
            extraData = loginParam.getSsoParam();
        }

        WxLog.d(TAG, "nlogin, pwdType:" + pwdType + " appId:" + mTrueAppId + " tcpChannelType=" + loginParam.getTCPChannelType() + " accountType=" + loginParam.getAccountType()
                + "extraData=" + extraData);

        sessionid = loginParam.getSessionId();
        secret = loginParam.getSecret();
        // Session and secret are sent only together. For example, a session "abc" with a null
        // secret becomes "" and "".
        if (TextUtils.isEmpty(sessionid) || TextUtils.isEmpty(secret)) {
            sessionid = "";
            secret = "";
        }

        TBSWrapper.commitLoginInfoTBSEvent("WxLogin", "start nlogin pwdType=" + pwdType);
        // The first argument is the account for the requested appId, and the pwdType is sent as
        // its numeric value.
        java_nlogin(mCurrentCTX.getAccount(appId), nId, pass, pwdType.getValue(), (sessionid), (secret), lastip, authCode,
                authUrl, uuid, extraData, mTrueAppId, loginParam.getAccountType(), loginParam.getTCPChannelType());
    }

    /**
     * 存储wxBinder对象的mClients集合中没有该账号，则添加进该集合中； 若集合中有该账号，则将存储在wxBinder对象中的IIChannelListener对象更新为最新的对象；
     * 在WxBinder构造方法中，对appId和laccount进行赋值，将loginParam的listener赋值给WxBinder中 binder.setChannelListener(channelListener);
     * 检查调用线程的IIChannelListener 是否为null，若该listener已死，则通过listener将该appId回收
     */
    private void registerWxBinder(IEgoAccount ca, final LoginParam loginParam) {
        IIChannelListener channelListener = loginParam.getListener();
        final int appId = loginParam.getAppId();
        // For the same account the existing binder keeps its hot types and only gets the new
        // listener. For a different account, or no binder yet, a new binder replaces the old one
        // and joins the default message collection.
        if (channelListener != null) {
            WxBinder binder = mClients.get(appId);

            try {
                if (binder != null && AccountUtils.equalAccount(binder.getLaccount(), ca.getAccount(appId))) {
                    binder.setChannelListener(channelListener);
                    WxLog.d(TAG, "setChannelListener :" + binder);
                } else {
                    WxBinder newBinder = new WxBinder(appId, ca.getAccount(appId), channelListener);
                    mClients.put(appId, newBinder);
                    ChannelStrategy.defaultJoin2MsgCollection(newBinder);
                    if (binder != null) {
                        if (sDebug) {
                            WxLog.d(TAG, "binder account :" + binder.getLaccount() + " egoAccount : " + ca.getAccount(appId));
                        }
                    } else {
                        WxLog.d(TAG, "defaultJoin2MsgCollection :" + newBinder);
                    }
                }
            } catch (RemoteException e) {
                WxLog.w(TAG, e);
            }

            WxLog.i(TAG, "add appId:" + appId);
            try {
                // A new death recipient is linked on every call, even when the binder is reused.
                // When the listener's process dies, quit removes that appId.
                channelListener.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        WxLog.d(TAG, "binder died, remove appId:" + appId);
                        quit(appId);
                    }
                }, 0);
            } catch (RemoteException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        } else {
            // Thrown on the handler thread from inside handleMessage, which does not catch it.
            throw new WXRuntimeException("调用login时未设置ChannelListener(=null).");
        }
    }

    /**
     * Sends the sso parameter as extra data only if it parses as a JSON object; the password,
     * session and secret are always "". If it is empty or does not parse, for example "abc", a
     * failure with code -3 is posted and no native login starts.
     */
    private void ssoLogin(String ssoParam, int appId, String lastip, String authCode, String authUrl, String uuid, LoginParam loginParam) {
        String nId = mCurrentCTX.getId(mTrueAppId);
        String extraData = "";

        if (!TextUtils.isEmpty(ssoParam)) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(ssoParam);
            } catch (JSONException e) {
                WxLog.w(TAG, e);
            }
            if (jsonObj != null)
                extraData = ssoParam;
        }

        if (sDebug)
            WxLog.d(TAG, "sso param : " + extraData);

        if (TextUtils.isEmpty(extraData)) {
            // The posted failure is handled after the current LOGIN message sets LOGINING, so it
            // takes the state back to IDLE.
            loginFail(mCurrentCTX.getAccount(mTrueAppId), -3, null, null, null, null, null);
            return;
        } else {
            TBSWrapper.commitLoginInfoTBSEvent("WxLogin", "start nlogin ssologin");
            java_nlogin(mCurrentCTX.getAccount(mTrueAppId), nId, "", WXType.WXPwdType.ssoToken.getValue(), "", "", (lastip), authCode, authUrl,
                    uuid, extraData, appId, loginParam.getAccountType(), loginParam.getTCPChannelType());
        }
    }

    /**
     * 内部登出当前的账号，登出之后，mCurrentCTX会被置为空
     * 
     * @param appId
     */
    synchronized void logoutCurrentAccount(int appId) {
        WxLog.i(TAG, "logoutCurrentAccount appId:" + appId);
        if (mCurrentCTX == null) {
            return;
        }
        logout(mCurrentCTX, appId, true);
    }

    /**
     * A null account is ignored. Otherwise the request is queued, with the appId in arg1 and the
     * strong flag in arg2.
     */
    void logout(IEgoAccount ca, int appId, boolean strong) {
        if (ca == null) {
            return;
        }
        Message msg = mHandler.obtainMessage(WHAT_LOGOUT);
        msg.obj = ca;
        msg.arg1 = appId;
        msg.arg2 = strong ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    /**
     * 登出之后账号的登录状态会被置为idle
     * @param strong 是否强制登出，false登出前会检查是否当前账号，若不等于当前账号则只通知该appId的监听者
     */
    private void handleLogout(IEgoAccount ca, int appId, boolean strong) {
        WxLog.i(TAG, "logout appId :" + appId);

        WXContextDefault wxcd = (WXContextDefault) ca;
        // The passed account is read for appId, while the current account is read for mTrueAppId.
        if (!strong && mCurrentCTX != null && !AccountUtils.equalAccount(wxcd.getAccount(appId), mCurrentCTX.getAccount(mTrueAppId))) {
            try {
                WxBinder binder = mClients.get(appId);
                if (binder != null && binder.getChannelListener() != null) {
                    // For a different account only that appId's listener is told; the session and
                    // the other clients are left as they are.
                    binder.getChannelListener().logout();
                }
                WxLog.i(TAG, wxcd.getAccount(appId) + " has already logout!");
            } catch (RemoteException e) {
                WxLog.w(TAG, e);
                WxLog.e("WxException", e.getMessage(), e);
            }
            return;
        }

        ChannelStrategy.cleanStrategy();
        mRelogining = false;
        mParam = null;
        wxcd.setLoginState(WXType.WXLoginState.idle.getValue());
        java_nlogout();

        if (mCurrentCTX != null) {
            // Clients are notified before mClients is cleared at the end; reversing the order
            // would leave no clients to notify.
            ChannelStrategy.dispatchLogout(mClients, mCurrentCTX.getAccount(mTrueAppId));
            // A logout for appId 2 does not notify the system listeners.
            if (appId != 2) {
                if (mSysListeners.size() > 0) {
                    for (IWXSysListener systemListener : mSysListeners.values()) {
                        try {
                            systemListener.onWXInfoSysListener(WXType.WXSysEventType.account_logout.getValue(), "");
                        } catch (RemoteException e) {
                            WxLog.w(TAG, e);
                            WxLog.e("WxException", e.getMessage(), e);
                        }
                    }
                } else {
                    WxLog.d(TAG, "mSysListeners logout not exist");
                }
            }
        }

        setCurrentAccount(null);
        mClients.clear();
    }

    /**
     * Resets only the state; the context and clients are left as they are.
     */
    synchronized void reset() {
        setState(IDLE);
    }

    /**
     * Returns null when no client is registered for appId.
     */
    WxBinder getBindChannel(int appId) {
        return mClients.get(appId);
    }

    /**
     * Iterates the concurrent map, so registrations made during the loop may or may not be
     * included.
     */
    public List<String> getBoundAppIds() {
        List<String> ids = new ArrayList<String>();
        for (WxBinder binder : mClients.values()) {
            ids.add(String.valueOf(binder.getAppId()));
        }
        return ids;
    }

    /**
     * Tells that appId it was logged out, removes its binder and leaves the message collection. It
     * returns how many clients remain. When there is no context it returns 0 without removing the
     * binder.
     */
    synchronized int quit(int appId) {
        WxLog.d(TAG, "quit, remove appId:" + appId);
        if (mCurrentCTX == null) {
            return 0;
        }
        ChannelStrategy.dispatchLogoutToAppId(mClients, mCurrentCTX.getAccount(appId), appId);

        WxBinder binder = mClients.get(appId);
        mClients.remove(appId);
        ChannelStrategy.leaveFromMsgCollection(binder);

        int size = mClients.size();
        if (size <= 0) {
            // When the last client leaves, a non-strong logout is queued for the handler thread.
            logout(mCurrentCTX, appId, false);
        }
        WxLog.d(TAG, appId + " quit service, appId remain size:" + size);
        return size;
    }

    // 清理c资源
    void destroyInetIO() {
        java_nlogout();
    }

    /**
     * May return null, and it returns the context during LOGINING as well as LOGINED.
     */
    public IEgoAccount getLoginAccount() {
        return mCurrentCTX;
    }
    
    public void setCurrentConversationId(String conversationId){
        inetPush.setCurrentConversationId(conversationId);
    }
    
    public void setImageMsgPacker(IImageMsgPacker imgPacker){
        inetPush.setImagePacker(imgPacker);
    }

    /**
     * These static setters must run before login or crash handling needs the values.
     */
    public static void setAppId(int appId) {
        sAppId = appId;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void setImVersion(String imVersion) {
        sImVersion = imVersion;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    private native void nSetForeground(int appId);

    public void java_nSetForeground(int appId) {
        try {
            nSetForeground(appId);
        } catch (Throwable e) {
            WxLog.e(TAG, "nasyncCall", e);
        }
    }

    /**
     * Static because the static getDataNetworkType reads it. java_nlogin writes it, and the value
     * 1 selects getTcmsStatus.
     */
    private static int mCurrentChannel;

    private native void nasyncCall(final int cmdid, final byte[] bodyData, final int bodyDatalen, IIChannelCallback icallback, int appId, int commuTime);

    private void java_nasyncCall(final int cmdid, final byte[] bodyData, final int bodyDatalen, IIChannelCallback icallback, int appId, int commuTime) {
        try {
            nasyncCall(cmdid, bodyData, bodyDatalen, icallback, appId, commuTime);
        } catch (Throwable e) {
            WxLog.e(TAG, "nasyncCall err=" + e.getMessage());
        }
    }

    /**
     * Only channel type 0 updates the recent channel for this cmdid and appId. The native call
     * runs for every channel type, under the InetIO lock.
     */
    public synchronized void asyncCall(final int cmdid, final byte[] bodyData, final int bodyDatalen, int appId, int userId, int channelType, IIChannelCallback icallback) {
        WxLog.d(TAG, "asyncCall， " + " cmdid：" + cmdid + " appId:" + appId + " bizId:" + userId);
        if (channelType == 0) {
            ChannelStrategy.updateRecentChannel(mClients, cmdid, appId, userId);
        }
        java_nasyncCall(cmdid, bodyData, bodyDatalen, icallback, appId, userId);
    }
}
