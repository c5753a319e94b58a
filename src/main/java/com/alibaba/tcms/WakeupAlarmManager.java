/*
 * Keeps periodic work going while the device sleeps. A singleton owns an RTC_WAKEUP alarm that
 * fires a private broadcast action. A receiver, registered by startAwake, briefly takes a wake
 * lock when a network is present. Three partial wake locks without reference counting are taken
 * and dropped by callers around login and native work. getInstance must run before any instance
 * method, because init writes into the static instance, and recycle tears all of it down.
 */
package com.alibaba.tcms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.utils.PushLog;

/**
 * 本地唤醒能力的处理管理类
 */
public class WakeupAlarmManager {

	private static final String TAG = WakeupAlarmManager.class
			.getSimpleName();

	private static final String ALIBABA_PUSH_WAKEUP_ALARM_ACTION = "alibaba_push_wakeup_alarm_action";

	/**
	 * A 3 s hold, taken by the alarm receiver when the alarm fires and a network is active.
	 */
	private static final int TEMP_ACQUIRE_WAKELOCK_TIMEOUT = 3000;

	private static WakeupAlarmManager instance;

	private AlarmManager alarmManager;

	private PendingIntent wakeupPendingIntent;

	private PowerManager.WakeLock wl, wlTemp;

	private PowerManager.WakeLock jniWl;

	private Context context;

	/**
	 * Returns the current singleton without creating it, so the result is null before getInstance
	 * or after recycle.
	 */
	@SuppressLint("Wakelock")
	public static synchronized WakeupAlarmManager featchInstance() {
		return instance;
	}

	@SuppressLint("Wakelock")
	public static synchronized WakeupAlarmManager getInstance(Context context) {
		if (null == instance) {
			// instance is assigned before init runs because init stores the wake locks through the
			// static instance field.
			instance = new WakeupAlarmManager();
			instance.init(context);

		}

		return instance;
	}

	public void init(Context context) {
		this.context = context;
		this.alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		instance.wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"WXWakeLock");
		// Without reference counting, repeated acquire calls do not stack, and a single release
		// drops the lock however often it was acquired.
		instance.wl.setReferenceCounted(false);

		instance.wlTemp = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"WXWakeLock");
		instance.wlTemp.setReferenceCounted(false);

		instance.jniWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"JNIWakelock");
		instance.jniWl.setReferenceCounted(false);

	}

	/**
	 * 8 * 60 * 1000 = 480,000 ms, the delay before the first alarm set by startAwake.
	 */
	public static final long ALARM_PERIOD_SHORT = 8 * 60 * 1000L;

	private static final long ACQUIRE_WAKELOCK_TIMEOUT = 1 * 60 * 1000L;
	/**
	 * 1 * 100 * 60 = 6,000 ms, so the JNI lock expires after 6 seconds.
	 */
	private static final long ACQUIRE_JNI_WAKELOCK_TIMEOUT = 1 * 100 * 60L;
	
	private AlarmWakeupReceiver alarmWakeupReceiver = new AlarmWakeupReceiver();

	/**
	 * With an active network it holds wl for 3 s so that work triggered by the alarm can start.
	 * With no network it cancels the pending alarm. It never schedules the next alarm itself.
	 */
	class AlarmWakeupReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// acquire a wake lock for 3 seconds
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			boolean isAvailable = activeNetwork != null;

			if (isAvailable) {
				try {
					wl.acquire(TEMP_ACQUIRE_WAKELOCK_TIMEOUT);
				} catch (Throwable t) {
					PushLog.w(TAG, t);
				}
				PushLog.d(TAG,
						"acquire temp WakeLock for 3seconds.");
			} else {
				if (null != intent) {
					if (wakeupPendingIntent != null) {
						PushLog.d(TAG, "cancel wakelock ");
						alarmManager.cancel(wakeupPendingIntent);
						wakeupPendingIntent.cancel();
					}
				}
			}
		}
	}

	/**
	 * Schedules the next wakeup alarm one heartbeat interval from now.
	 */
	public void resetRTCWakeup() {
		// The heartbeat interval is in seconds, so 240 becomes 240,000 ms. A value of zero or less
		// schedules nothing and leaves any existing alarm in place.
		int interval = TCMPush.getInstance()
				.getHeartbeatInterval()
				* 1000;
		if (interval > 0) {
			// The old PendingIntent is cancelled first so that only one wakeup alarm is pending at
			// a time.
			if (wakeupPendingIntent != null) {
				alarmManager.cancel(wakeupPendingIntent);
				wakeupPendingIntent.cancel();
			}
			wakeupPendingIntent = PendingIntent
					.getBroadcast(
							context,
							0,
							new Intent(
									ALIBABA_PUSH_WAKEUP_ALARM_ACTION),
							0);
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// From KitKat on, set() may be deferred and batched by the system, so setExact is used
			// to keep the heartbeat on time.
			if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(
						AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + interval,
						wakeupPendingIntent);
				PushLog.i(TAG, "alarm setExact rtc_wakeup "
						+ interval);
			} else {
				alarmManager.set(
						AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + interval,
						wakeupPendingIntent);
				PushLog.i(TAG, "alarm set rtc_wakeup "
						+ interval);
			}
		}
	}

	public void startAwake() {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ALIBABA_PUSH_WAKEUP_ALARM_ACTION);

			// The receiver is registered before the first alarm is set. Any exception here is
			// swallowed.
			context.registerReceiver(instance.alarmWakeupReceiver, intentFilter);
			wakeupPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALIBABA_PUSH_WAKEUP_ALARM_ACTION), 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, ALARM_PERIOD_SHORT + System.currentTimeMillis(), wakeupPendingIntent);
		} catch (Exception e) {}
	}

	/**
	 * Cancels only the pending alarm; the receiver stays registered until recycle.
	 */
	public void stopAwake() {
		PushLog.i(TAG, "stopAwake");
		if (wakeupPendingIntent != null) {
			alarmManager.cancel(wakeupPendingIntent);
			wakeupPendingIntent.cancel();
		}
		PushLog.i(TAG, "stopAwake done");
	}

	public void acquireLoginWakeLock() {
		// acquire a wake lock for 60 seconds
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		boolean isAvailable = activeNetwork != null;

		// Taken only when the lock is not already held and a network is active. It expires by
		// itself after 60 s if releaseLoginWakeLock is never called.
		if (instance.wlTemp != null && !instance.wlTemp.isHeld()
				&& isAvailable) {
			try {
				instance.wlTemp.acquire(ACQUIRE_WAKELOCK_TIMEOUT);

				PushLog.i(TAG, "acquire login wakelock");
			} catch (Throwable t) {
				PushLog.w(TAG, t);
			}
		}
	}

	public void releaseLoginWakeLock() {
		if (instance.wlTemp != null && instance.wlTemp.isHeld()) {
			try {
				instance.wlTemp.release();

				PushLog.i(TAG, "release login wakelock");
			} catch (Throwable t) {
				PushLog.w(TAG, t);
			}
		}
	}
	
	
	public void acquireJNIWakeLock() {
		// acquire a wake lock for ACQUIRE_JNI_WAKELOCK_TIMEOUT
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		boolean isAvailable = activeNetwork != null;

		if (instance.jniWl != null && ! instance.jniWl.isHeld() && isAvailable) {
			try {
				instance.jniWl.acquire(ACQUIRE_JNI_WAKELOCK_TIMEOUT);
				PushLog.i(TAG, "acquire jni wakelock");
			} catch (Throwable t) {
				PushLog.w(TAG, t);
			}
		}
	}

	public void releaseJNIWakeLock() {
		if (instance.jniWl != null && instance.jniWl.isHeld()) {
			try {
				instance.jniWl.release();
				
				PushLog.i(TAG, "release jni wakelock");
			} catch (Throwable t) {
				PushLog.w(TAG, t);
			}
		}
	}

	public static synchronized void recycle() {
		if (instance != null) {
			// Unregisters through the application context, then drops every reference and the
			// singleton, so the next getInstance builds and inits a fresh one.
			instance.context.getApplicationContext().unregisterReceiver(
					instance.alarmWakeupReceiver);
			instance.alarmWakeupReceiver = null;
			instance.alarmManager = null;
			instance.wl = null;
			instance.wlTemp = null;
			instance.jniWl = null;
			instance = null;
		}
	}
}
