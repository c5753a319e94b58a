package com.alibaba.mobileim;

import android.app.Application;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class YWAPI extends YWChannel {

    private static final String TAG = "YWAPI";

    /**
     * Runs the channel preparation with the OpenIM app id first, then attaches the optional log
     * monitor.
     */
    public static void init(Application context, String _appKey) {
        WxLog.i(TAG, "prepare2");
        prepareImpl(context, WXConstant.APPID.APPID_OPENIM, "OPENIM", _appKey);
        initLogMonitor(context);
    }

    /**
     * Loads the monitor by reflection so the app builds and runs without that class; any failure
     * is only logged and init goes on.
     */
    private static void initLogMonitor(Application context){
        WxLog.i(TAG,"initLogMonitor");
        Class c = null;
        try {
            c = Class.forName("com.alibaba.mobileim.appmonitor.MonitorReceiver");
        } catch (ClassNotFoundException e) {
            WxLog.w(TAG,"cant found com.alibaba.mobileim.appmonitor.MonitorReceiver "+e.getMessage());
        }
        // When the monitor class is absent there is nothing to attach.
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
        // Only the wx type gets a prefix, taken from the app id; any other type gets none, which
        // later picks open-account creation over wx-account creation.
        if (YWAccountType.wx == type) {
            YWIMCore imCore = new YWIMCore(AccountUtils.getPrefixFromAppid(getAppId()));
            return imCore;
        }

        YWIMCore imCore = new YWIMCore();
        return imCore;
    }

    /**
     * Holds one kit per account type; the map itself is the lock for reads and writes.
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
		// Builds the kit through its YWAccountType constructor, made accessible first. On any
		// failure null is returned and nothing is cached, so the next call tries again.
		try{
			synchronized (mIMKitMap) {
				if (mIMKitMap.containsKey(type)) {
					return (T) mIMKitMap.get(type);
				}else{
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
