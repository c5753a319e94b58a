/*
 * Starts the messaging SDK and hands out YWIMCore objects and UI-kit instances. init prepares the
 * channel under the fixed OpenIM app id with the caller's app key, then starts an optional monitor
 * class if it is on the classpath. The cores made for kits through createIMCore(userId, appKey)
 * are kept in one shared list, so the kit lookups can find the logged-in cores later. Kits are
 * built by reflection, at most one per account type, and cached in a map; both collections are
 * guarded by locking on themselves.
 */
package com.alibaba.mobileim;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.login.YWLoginState;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YWAPI extends YWChannel {

    private static final String TAG = "YWAPI";

    /**
     * Prepares the channel first, with the fixed OpenIM app id, the "OPENIM" label and the given
     * key, and only then looks for the monitor.
     */
    public static void init(Application context, String _appKey) {
        WxLog.i(TAG, "prepare2");
        prepareImpl(context, WXConstant.APPID.APPID_OPENIM, "OPENIM", _appKey);
        initLogMonitor(context);
    }

    /**
     * The monitor is optional: if its class is absent this logs a warning and returns, and
     * reflection failures are logged, not thrown. The init(Application) method is invoked with a
     * null receiver, that is, as a static method.
     */
    private static void initLogMonitor(Application context){
        WxLog.i(TAG,"initLogMonitor");
        Class c = null;
        try {
            c = Class.forName("com.alibaba.mobileim.appmonitor.MonitorReceiver");
        } catch (ClassNotFoundException e) {
            WxLog.w(TAG,"cant found com.alibaba.mobileim.appmonitor.MonitorReceiver "+e.getMessage());
        }
        if(null == c) return;
        try {
            Method m = c.getDeclaredMethod("init", Application.class);
            m.invoke(null,context);
        } catch (NoSuchMethodException e) {
            WxLog.w(TAG,e.getMessage());
        } catch (IllegalAccessException e) {
            WxLog.w(TAG,e.getMessage());
        } catch (IllegalArgumentException e) {
            WxLog.w(TAG,e.getMessage());
        } catch (InvocationTargetException e) {
            WxLog.w(TAG,e.getMessage());
        }
    }

    /**
     * 创建YWIMCore对象,每个登录账号对应一个YWIMCore对象
     *
     * @return YWIMCore
     */
    public static YWIMCore createIMCore() {
        YWIMCore imCore = new YWIMCore();
        return imCore;
    }

    /**
     * 创建YWIMCore对象,每个登录账号对应一个YWIMCore对象
     *
     * @param type 帐号类型 @link #YWAccountType
     * @return YWIMCore
     */
    public static YWIMCore createIMCore(YWAccountType type) {
        // Only the wx type gets a core with an account prefix, taken from the current app id.
        // Every other type, null included, gets a core with no prefix.
        if (YWAccountType.wx == type) {
            YWIMCore imCore = new YWIMCore(AccountUtils.getPrefixFromAppid(getAppId()));
            return imCore;
        }

        YWIMCore imCore = new YWIMCore();
        return imCore;
    }

    /**
     * The cores made for the UI kits, one per kit account; see getMultiAccountIMKitMap.
     */
    private static List<YWIMCore> sIMKitCores = new ArrayList<YWIMCore>();

    /**
     * 创建YWIMCore对象给IMKit使用：appKey为空时是wx帐号，否则是open帐号
     *
     * @param userId 登录用户id
     * @param appKey 应用的appKey
     * @return YWIMCore
     */
    public static YWIMCore createIMCore(String userId, String appKey) {
        // A null or empty appKey selects a wx core, for example ("u1", ""), and any other key
        // selects an open core. Each core is also recorded for the kit lookups, and nothing here
        // removes it.
        YWIMCore imCore = createIMCore(TextUtils.isEmpty(appKey) ? YWAccountType.wx : YWAccountType.open);
        synchronized (sIMKitCores) {
            sIMKitCores.add(imCore);
        }
        return imCore;
    }

    /**
     * The IMKit accounts that are logged in now, by long user id, each with its core.
     */
    public static Map<String, YWIMCore> getMultiAccountIMKitMap() {
        // Builds a fresh map on each call, so callers may change it. If two logged-in cores share
        // one long id, the later one in the list replaces the earlier.
        Map<String, YWIMCore> map = new HashMap<String, YWIMCore>();
        synchronized (sIMKitCores) {
            for (YWIMCore imCore : sIMKitCores) {
                if (imCore.getLoginState() == YWLoginState.success) {
                    map.put(imCore.getLongLoginUserId(), imCore);
                }
            }
        }
        return map;
    }

    /**
     * The core of the IMKit account in use: the first logged-in one, else the last one made.
     */
    static YWIMCore getIMKitCore() {
        // Example: with three recorded cores and none logged in, the third is returned. With no
        // cores at all, the result is null.
        synchronized (sIMKitCores) {
            for (YWIMCore imCore : sIMKitCores) {
                if (imCore.getLoginState() == YWLoginState.success) {
                    return imCore;
                }
            }
            return sIMKitCores.isEmpty() ? null : sIMKitCores.get(sIMKitCores.size() - 1);
        }
    }

    private static YWSDKGlobalConfig sYWSDKGlobalConfig = new YWSDKGlobalConfig();

    public static YWSDKGlobalConfig getYWSDKGlobalConfig() {
        return sYWSDKGlobalConfig;
    }

    /**
     * One kit per account type, created on first request and then reused.
     */
    private static HashMap<YWAccountType,Object> mIMKitMap = new HashMap<YWAccountType,Object>();

    /**
     * 获取IMKit实例
     */
	public static<T> T getIMKitInstance() {
		return getIMKitInstance(YWAccountType.open);
	}

	/**
	 * 获取IMKit实例
	 * @param type 帐号类型
	 * @return IMKit实例，失败时返回null
	 */
	public static<T> T getIMKitInstance(YWAccountType type) {
		try{
			// Checking and creating under one lock means two threads cannot build two kits for the
			// same type.
			synchronized (mIMKitMap) {
				if (mIMKitMap.containsKey(type)) {
					return (T) mIMKitMap.get(type);
				}else{
					// The constructor that takes an account type is made accessible, so it need
					// not be public. On any failure the error is logged, null is returned and
					// nothing is cached, so a later call tries again. A wrong T fails with
					// ClassCastException at the caller's assignment.
					Class<?> clzz =  Class.forName("com.alibaba.mobileim.YWIMKit");
					Constructor<?> constructor = clzz.getDeclaredConstructor(new Class[]{YWAccountType.class});
					constructor.setAccessible(true);
					Object kit = constructor.newInstance(type);
					mIMKitMap.put(type,kit);
					return (T) kit;
				}
			}
		}catch (Exception e){
			WxLog.e(TAG,"getIMKitInstance failed exception="+e.getMessage());
		}
		return null;
	}

}
