/*
 * Keeps the device waking on a schedule. A repeating ELAPSED_REALTIME_WAKEUP broadcast fires every
 * four minutes, a dynamically registered instance of this receiver catches it, and each arrival
 * takes a three-second partial wake lock. startAwake and stopAwake manage the receiver and
 * PendingIntent kept in static fields. acquireLoginWakeLock and releaseLoginWakeLock bracket a
 * login with a second lock. Every static method that touches these fields is synchronized on the
 * class, so starting, stopping and lazy lock creation do not interleave. Neither wake lock is
 * reference counted, so one release drops it however often it was acquired.
 */
package com.alibaba.mobileim.channel.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.alibaba.mobileim.channel.IMChannel;

/**
 * Keeps the IM connection alive: while awake, a repeating wakeup alarm briefly holds a partial
 * wake lock so the connection can do its work; a separate wake lock covers a login.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    private static final String ACTION_AWAKE = "com.alibaba.mobileim.channel.ALARM_AWAKE";

    // period of the keep-alive alarm
    private static final long AWAKE_INTERVAL = 4 * 60 * 1000L;
    // how long each alarm keeps the CPU awake
    private static final long AWAKE_WAKELOCK_TIMEOUT = 3000L;
    // upper bound of the login wake lock
    private static final long LOGIN_WAKELOCK_TIMEOUT = 60 * 1000L;

    private static AlarmReceiver sReceiver;
    private static PendingIntent sAwakeIntent;
    private static PowerManager.WakeLock sAwakeWakeLock;
    private static PowerManager.WakeLock sLoginWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is registered only for ACTION_AWAKE, but this check also turns away a null
        // intent.
        if (intent == null || !ACTION_AWAKE.equals(intent.getAction())) {
            return;
        }
        PowerManager.WakeLock wakeLock = getAwakeWakeLock(context);
        if (wakeLock != null) {
            // The lock is not reference counted, so an alarm arriving while it is still held takes
            // it again with a fresh 3000 ms timeout instead of stacking holds.
            wakeLock.acquire(AWAKE_WAKELOCK_TIMEOUT);
        }
        WxLog.d(TAG, "awake alarm");
    }

    /**
     * Starts the repeating keep-alive alarm; calling it again restarts the period.
     */
    public static synchronized void startAwake(Application app) {
        if (app == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The receiver is registered once and kept in sReceiver, so calling startAwake again does
        // not register a second copy.
        if (sReceiver == null) {
            sReceiver = new AlarmReceiver();
            IntentFilter filter = new IntentFilter(ACTION_AWAKE);
            // From Android 13 the not-exported flag is passed, so other apps cannot deliver this
            // broadcast to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(sReceiver, filter);
            }
        }
        // Cancelling the old alarm first makes the next trigger fall four minutes (240000 ms)
        // after this call.
        if (sAwakeIntent != null) {
            alarmManager.cancel(sAwakeIntent);
        }
        Intent intent = new Intent(ACTION_AWAKE);
        // Setting the package limits delivery of the broadcast to this app.
        intent.setPackage(app.getPackageName());
        // Request code 0 and an equal intent mean every call gets back the same PendingIntent,
        // updated in place. FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        sAwakeIntent = PendingIntent.getBroadcast(app, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first trigger comes one interval from now, then every 240000 ms of elapsed time.
        // That clock keeps counting during deep sleep, and the alarm wakes the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AWAKE_INTERVAL, AWAKE_INTERVAL, sAwakeIntent);
        WxLog.i(TAG, "startAwake");
    }

    /**
     * Cancels the keep-alive alarm and drops its receiver.
     */
    public static synchronized void stopAwake(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        if (sAwakeIntent != null) {
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(sAwakeIntent);
            }
            // Cancelling the PendingIntent itself, besides the alarm, makes it unusable to
            // anything still holding it.
            sAwakeIntent.cancel();
            sAwakeIntent = null;
        }
        if (sReceiver != null) {
            try {
                // app is the application context, the one startAwake registered on. If the
                // receiver is not registered there, the IllegalArgumentException is only logged.
                app.unregisterReceiver(sReceiver);
            } catch (IllegalArgumentException e) {
                WxLog.w(TAG, e);
            }
            sReceiver = null;
        }
        WxLog.i(TAG, "stopAwake");
    }

    /**
     * Holds the CPU awake while a login runs, at most one minute; a held lock is not extended.
     */
    public static synchronized void acquireLoginWakeLock() {
        // The lock is built on first use and kept. If the channel has no application yet, the call
        // returns without holding anything.
        if (sLoginWakeLock == null) {
            Context context = IMChannel.getApplication();
            if (context == null) {
                return;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }
            sLoginWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WXLoginWakeLock");
            sLoginWakeLock.setReferenceCounted(false);
        }
        // A lock that is already held is left alone, so its one-minute timeout still runs from the
        // first acquire.
        if (!sLoginWakeLock.isHeld()) {
            sLoginWakeLock.acquire(LOGIN_WAKELOCK_TIMEOUT);
            WxLog.d(TAG, "acquire login wakelock");
        }
    }

    public static synchronized void releaseLoginWakeLock() {
        // The isHeld check makes this a no-op when the lock was never created, never taken, or has
        // already timed out.
        if (sLoginWakeLock != null && sLoginWakeLock.isHeld()) {
            sLoginWakeLock.release();
            WxLog.d(TAG, "release login wakelock");
        }
    }

    /**
     * Built from the application context, so the lock is not tied to the context passed to
     * onReceive. It is null only if the power service is unavailable.
     */
    private static synchronized PowerManager.WakeLock getAwakeWakeLock(Context context) {
        if (sAwakeWakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) {
                return null;
            }
            sAwakeWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WXAwakeWakeLock");
            sAwakeWakeLock.setReferenceCounted(false);
        }
        return sAwakeWakeLock;
    }
}
