/*
 * Routes page tracking and custom events to whichever of two analytics libraries is on the
 * classpath, UT mini or TBS, detected once by reflection. Page enter and leave prefer UT mini, the
 * simple event overloads prefer TBS, and page creation and destruction go only to TBS. The
 * network-checked custom event path uses a 60-second cached HEAD probe before handing off to
 * doCommitEvent.
 */
package com.alibaba.mobileim.channel.util;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.http.HttpRequestHead;
import com.taobao.statistic.TBS;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;
import com.ut.mini.UTPageHitHelper;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class UTWrapper {
	
	/**
	 * isInited makes detection run once; sUTEnable and sUTMiniEnable record whether the TBS and UT
	 * mini classes loaded.
	 */
	private static boolean isInited = false;
	private static long lastTBSCheckNetTime =0;
	private static volatile long lastHttpCode =200;
	private static Object lastTBSCheckLockObject = new Object();
	private static boolean sUTEnable = false;
	private static boolean sUTMiniEnable;
	private static final String TAG = "UTWrapper";
	public static int UT_DISABLE = 0;
	public static int UT_MINI = 1;
	public static int UT_TBS = 2;

	@Deprecated
	public static void setUTEnable(boolean enable) {

	}

	/**
	 * Synchronized so that concurrent first calls detect only once; catching Throwable means that
	 * a class which fails to load simply marks that library unavailable.
	 */
	private synchronized static void checkInit() {
		if (!isInited) {
			try{
				Class.forName("com.ut.mini.UTAnalytics");
				sUTMiniEnable = true;
			}catch(Throwable e){
				WxLog.i(TAG, "UTAnalytics not found e="+e.getMessage());
				sUTMiniEnable = false;
			}
			
			try{
				Class.forName("com.taobao.statistic.TBS");
				sUTEnable = true;
			}catch(Throwable e){
				WxLog.i(TAG, "TBS not found e="+e.getMessage());
				sUTEnable = false;
			}
			
			isInited = true;
		}
	}

	/**
	 * Ignores its argument, as setUTEnable does; which library is used depends only on what
	 * checkInit found.
	 */
	public static void setUTType(int type) {
	}

	public static void enterPage(Activity activity) {
		checkInit();
		// UT mini is preferred on enter, and leavePage prefers it too. When both libraries exist, the
		// enter and leave calls go to the same library.
		if (sUTMiniEnable) {
			UTPageHitHelper.getInstance().pageAppear(activity);
		} else if (sUTEnable) {
			TBS.Page.enter(activity.getClass().getName());
		}
	}

	public static void leavePage(Activity activity) {
		checkInit();
		if (sUTMiniEnable) {
			UTPageHitHelper.getInstance().pageDisAppear(activity);
		} else if (sUTEnable) {
			TBS.Page.leave(activity.getClass().getName());
		}
	}
	
	public static void createPage(Activity activity){
		checkInit();
		// Destroy additionally requires app id 2, 3 or 8.
		if (sUTEnable) {
			TBS.Page.create(activity.getClass().getName());
		}
	}
	
	public static void destroyPage(Activity activity){
		checkInit();
		if (sUTEnable) {
			if (IMChannel.sAppId == 2 || IMChannel.sAppId == 3 || IMChannel.sAppId==8){
				TBS.Page.destroy(activity.getClass().getName());
			}
		}
	}

	public static void updateUserInfo(String nick,String userId){
		checkInit();
		if (sUTMiniEnable) {
			if(IMChannel.sAppId == WXConstant.APPID.APPID_OPENIM) {
				UTAnalytics.getInstance().updateUserAccount(userId, nick);
			}
		}
	}

	public static void commitUTEvent(int eventId, String pageName, String desc) {
		checkInit();
		// Unlike page tracking, TBS wins when both libraries exist; under UT mini the event
		// becomes a page property keyed by the event id, so event 7 with desc x sets property 7=x.
		if (sUTEnable) {
			TBS.Ext.commitEvent(pageName, eventId, null, desc);
		} else if (sUTMiniEnable) {
			Map<String, String> pageProperties = new HashMap<String, String>();
			pageProperties.put(String.valueOf(eventId),desc);
			UTPageHitHelper.getInstance().updatePageProperties(pageProperties);
		}
	}

	public static void commitUTEvent(int eventId, String desc,
									 Map<String, String> control) {
		checkInit();
		if(sUTEnable){
			TBS.Ext.commitEvent(eventId, eventId, null,
					control);
		} else if (sUTMiniEnable) {
			UTPageHitHelper.getInstance().updatePageProperties(control);
		}
	}
	
	public static void commitCustomUTEvent(int eventId, String pageName,
				       long duration,Map<String, String> control,String pageid){
		checkInit();
		if (sUTMiniEnable) {
			UTHitBuilders.UTCustomHitBuilder builder = new UTHitBuilders.UTCustomHitBuilder(pageName);
			builder.setDurationOnEvent(duration);
			builder.setEventPage(pageid);
			for(Map.Entry<String,String> elm:control.entrySet()){
				builder.setProperty(elm.getKey(),elm.getValue());
			}
			// Each control entry becomes a property on a hit sent to the openIM tracker, so
			// control must not be null.
			UTAnalytics.getInstance().getTracker("openIM").send(builder.build());
		} else if (sUTEnable) {
			TBS.Ext.commitEvent(pageid, eventId, null,
					control);
		}
	}

	public static void commitCustomUTEvent(final String pageName, final int eventId, final boolean needCheckNet, final String arg1, final String arg2, final String arg3, final Map<String, String> args){
        checkInit();
		if(needCheckNet){
			if(WXUtil.checkNetAvailable()){
				if(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()){
					// From the main thread the whole call is re-posted to the worker pool; there
					// the thread check fails, so the retry takes the locked probing branch.
					WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable(){

						@Override
						public void run() {
							commitCustomUTEvent(pageName, eventId, needCheckNet, arg1, arg2, arg3, args);
						}
					});
				}else{
					synchronized (lastTBSCheckLockObject) {
						if (System.currentTimeMillis() - lastTBSCheckNetTime > 60*1000) {//如果当前时间离上一次的检查超过60秒，重新check一下网络
							long httpCode = 200;
							httpCode = new HttpRequestHead("http://www.taobao.com").doHttpRequestHead();
							// A failed fresh probe drops the event, as does every call within the
							// following 60 seconds; with needCheckNet set and no network
							// available, nothing is sent either.
							if (httpCode == HttpURLConnection.HTTP_OK) {
								doCommitEvent(pageName, eventId, needCheckNet, arg1,
										arg2, arg3, args);
							}
							lastTBSCheckNetTime =System.currentTimeMillis();
							lastHttpCode = httpCode;
						}else{
							if(lastHttpCode == HttpURLConnection.HTTP_OK){
								doCommitEvent(pageName, eventId, needCheckNet, arg1,
										arg2, arg3, args);
							}
						}
					}
				}
			}
		}else{
			doCommitEvent(pageName, eventId, needCheckNet, arg1,
					arg2, arg3, args);
		}
	}

	/**
	 * Relies on checkInit having run, which its caller does first; UT mini is preferred, and with
	 * neither library present nothing is sent.
	 */
	private static void doCommitEvent(String pageName, int eventId, boolean needCheckNet, String arg1, String arg2, String arg3, Map<String, String> args) {
		if (sUTMiniEnable) {
			Map<String, String> controlMap = null;
			if (args == null) {
				// The caller's map is copied, so only the copy gains the from and openIMVer
				// entries added for app ids other than 2.
				controlMap = new HashMap<String, String>();
			} else {
				controlMap = new HashMap<String, String>();
				controlMap.putAll(args);
			}
			if (IMChannel.sAppId != 2) {
				controlMap.put("from", "Wx");
				controlMap.put("openIMVer", IMChannel.getIMVersion());
			}
			UTOriginalCustomHitBuilder builder = new UTOriginalCustomHitBuilder(
					pageName, eventId, arg1, arg2, arg3, controlMap);
			UTAnalytics.getInstance().getTracker("openIM").send(builder.build());
		} else {
			String[] control = null;
			if (args != null && args.size() > 0) {
				if (IMChannel.sAppId != 2) {
					// On the TBS path the caller's own map gains these entries in place.
					args.put("from", "Wx");
					args.put("openIMVer", IMChannel.getIMVersion());
				}
				// Each entry with a non-empty key becomes one key=value string, so {a=1} for an
				// app id other than 2 yields a=1, from=Wx and the openIMVer entry, in map
				// iteration order.
				control = new String[args.size()];
				int index = 0;
				for (Map.Entry<String, String> entry : args.entrySet()) {
					if (!TextUtils.isEmpty(entry.getKey())) {
						control[index++] = entry.getKey() + "=" + entry.getValue();
					}
				}
			} else {
				// With no args, app id 2 sends a null control array, and other app ids send only
				// from=Wx without openIMVer.
				if (IMChannel.sAppId != 2) {
					control = new String[1];
					control[0] = "from=Wx";
				}
			}
			if (sUTEnable) {
				TBS.Ext.commitEvent(pageName, eventId, arg1, arg2, arg3,
						control);
			}
		}
	}
}
