/*
 * Schedules notices for later display: a notice is packed into a broadcast limited to this package
 * and handed to the system alarm service. A receiver registered on the application context unpacks
 * the notice and passes it to the push notification manager for display. The broadcast action gets
 * a random UUID suffix each time the class loads, so after a process restart, alarms set earlier
 * no longer match the filter. getInstance must run before setAlarmTimes, and recycle unregisters
 * the receiver and drops the singleton.
 */
package com.alibaba.tcms.notice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.tcms.Sequence;
import com.alibaba.tcms.utils.PushLog;

import java.util.UUID;

public class AlarmTimerManager {
	
	private static final String TAG = AlarmTimerManager.class.getSimpleName();

	private static AlarmTimerManager instance;

	private static final String ALIBAB_ALARM_XPUSH_ACTION = "alibaba.alarm.xpush.action";

	private static final String ALARM_ACTION = ALIBAB_ALARM_XPUSH_ACTION + "." + UUID.randomUUID().toString();

	private static final String XPUSH_NOTICE_DATA = "xpush_notice_data";

	private AlarmManager am;

	private AlarmReceiver alarmReceiver;

	private Context context;

	static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the per-process action is handled, even though the receiver could be handed
			// other intents.
			if (ALARM_ACTION.equals(intent.getAction())) {
				NoticeVO noticeData = (NoticeVO) intent.getSerializableExtra(XPUSH_NOTICE_DATA);
				PushNotificationManager.getInstance(context).runNotification(noticeData);
			}
		}

	}

	public static synchronized AlarmTimerManager getInstance(Context context) {
		if (instance == null) {
			instance = new AlarmTimerManager();
			instance.context = context;
			instance.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			instance.alarmReceiver = new AlarmReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(AlarmTimerManager.ALARM_ACTION);
			context.getApplicationContext().registerReceiver(instance.alarmReceiver, filter);
		}
		return instance;
	}

	private AlarmTimerManager() {
	}

	public void setAlarmTimes(long millis, NoticeVO noticeVO) {
		Intent intent = new Intent(AlarmTimerManager.ALARM_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(XPUSH_NOTICE_DATA, noticeVO);
		// Each distinct request code yields a separate alarm; reusing a code with
		// FLAG_UPDATE_CURRENT would overwrite the pending extras and replace that alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, Sequence.getCurrentSeq(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC uses absolute wall-clock milliseconds and does not wake a sleeping device; the alarm
		// fires when it next wakes.
		am.set(AlarmManager.RTC, millis, sender);
		PushLog.i(TAG, "alarm setting data:" + noticeVO);
	}

	public static synchronized void recycle() {
		if (instance != null) {
			// This uses the context stored by the first getInstance call, matching the context
			// where the receiver was registered.
			instance.context.getApplicationContext().unregisterReceiver(instance.alarmReceiver);
			instance.am = null;
			instance = null;
		}
	}

}
