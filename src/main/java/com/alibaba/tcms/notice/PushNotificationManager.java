/*
 * Builds and posts system notifications for pushed notices. showNotification compares the notice
 * time with the service clock: future notices go to AlarmTimerManager, which later calls back into
 * runNotification, while due ones go straight there. runNotification hands a Runnable to the
 * shared handler thread, which sets text, sound, vibration, icon and a click action, then posts
 * the notification. Sound throttling state and the system services live on the singleton, so all
 * notices share them, and recycle tears down the alarm side and the handler thread's looper.
 */
package com.alibaba.tcms.notice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.alibaba.tcms.Sequence;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.image.FileCacheManager;
import com.alibaba.tcms.image.IconCacheManager;
import com.alibaba.tcms.request.BaseRequest;
import com.alibaba.tcms.request.HttpMethod;
import com.alibaba.tcms.request.Response;
import com.alibaba.tcms.utils.PushLog;

import java.io.File;

public class PushNotificationManager {
	
	private static final String TAG = PushNotificationManager.class.getSimpleName();

	private static PushNotificationManager instance;

	private NotificationManager notificationManager;

	private AudioManager audioManager;

	private Context context;

	/**
	 * The pattern alternates off and on times: wait 100 ms, vibrate 250 ms, pause 100 ms, then
	 * vibrate 500 ms.
	 */
	private static final long[] vibrateLong = { 100L, 250L, 100L, 500L };

	/**
	 * Service-clock time of the last notice that asked for sound or vibration, used to silence
	 * bursts.
	 */
	private long lastSoundTime;

	private MediaPlayer mediaPlayer;

	private PushNotificationManager() {
	}

	public static synchronized PushNotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushNotificationManager();
			instance.context = context;
			instance.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			instance.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			XPushHandlerThread.getInstance().init();
		}
		return instance;
	}

	/**
	 * The delay is measured on the service clock and then added to the local clock. For example, a
	 * notifyTime of 10,000 and a service time of 4,000 set the alarm 6,000 ms after the current
	 * local time.
	 */
	public void showNotification(NoticeVO noticeVO) {
		long noticeTime = noticeVO.notifyTime;
		long currentTime = XPushManager.getInstance().getServiceTime();
		if (noticeTime > currentTime) {
			long delay = noticeTime - currentTime;
			long startTime = System.currentTimeMillis() + delay;
			AlarmTimerManager.getInstance(context).setAlarmTimes(startTime, noticeVO);
		} else {
			runNotification(noticeVO);
		}
	}

	public void runNotification(NoticeVO noticeVO) {
		TipNotificationRunning tipNotificationRunning = new TipNotificationRunning(noticeVO);
		// Work runs on the handler thread after 500 ms, so the icon download below never runs on
		// the caller's thread.
		XPushHandlerThread.getInstance().getHandler().postDelayed(tipNotificationRunning, 500);
	}

	private class TipNotificationRunning implements Runnable {

		private NoticeVO noticeVO;

		public TipNotificationRunning(NoticeVO noticeVO) {
			this.noticeVO = noticeVO;
		}

		@Override
		public void run() {

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(noticeVO.getTitle()).setTicker(noticeVO.getTitle()).setLights(0xFF00FF00, 300, 1000)
					.setAutoCancel(true)
					.setSmallIcon(noticeVO.ticketIconId);
			
			
			//cancel
			Intent clearIntent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
			clearIntent.putExtra("xpush_msg_id", noticeVO.msgId);
			clearIntent.putExtra("xpush_ack", noticeVO.ack);
			clearIntent.putExtra("xpush_event_id", noticeVO.eventId);
			
			clearIntent.putExtra("xpush_type", "XPUSH_NOTICE_CLEAR");
			clearIntent.putExtra("xpush_app_name", noticeVO.appId);
			// One sequence value serves as the request code for both the delete and the content
			// intents, and it also selects the notification id below.
			int seq = Sequence.getCurrentSeq();
			// The sequence number as request code gives each notification its own delete
			// PendingIntent, carrying that notification's extras.
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, seq, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(deleteIntent);
			
			
			
			String content = noticeVO.content;
			boolean displayMoreText = false;
			if (!TextUtils.isEmpty(content)) {
				// Multi-line content uses the inbox style and leaves the plain content text unset.
				// For example, five lines "a" through "e" add a to d, then the summary "more...".
				// A single line goes straight to setContentText.
				String[] contentArr = content.split("\r\n");
				if (contentArr.length > 1) {
					displayMoreText = true;
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					for (int i = 0; i < contentArr.length; i++) {
						if (i < 4) {
							inboxStyle.addLine(contentArr[i]);
						} else {
							displayMoreText = true;
							inboxStyle.setSummaryText("more...");
							break;
						}
					}
					builder.setStyle(inboxStyle);
				}
			}
			if (!displayMoreText) {
				builder.setContentText(content);
			}

			if (noticeVO.vibrate) {
				builder.setVibrate(vibrateLong);
			}

			if (noticeVO.tip) {
				// A zero config value means the system default sound. Any other value is read as a
				// raw resource id in this package, played on the music stream when a wired headset
				// is plugged in.
				if (NotificationAppConfig.appNoticeSound == 0) {
					builder.setDefaults(Notification.DEFAULT_SOUND);
				} else {
					Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/"
							+ NotificationAppConfig.appNoticeSound);
					if (audioManager.isWiredHeadsetOn()) {
						builder.setSound(uri, AudioManager.STREAM_MUSIC);
					} else {
						builder.setSound(uri);
					}
				}
			}

			long currentTime = XPushManager.getInstance().getServiceTime();
			if (noticeVO.vibrate || noticeVO.tip) {
				// Notices within 5 s of the last audible one lose sound, vibration and defaults.
				// The time is updated even then, so notices every 3 s stay silent after the first:
				// at 0, 3,000 and 6,000 ms, only the one at 0 sounds.
				if (currentTime - lastSoundTime < 5000) {
					builder.setVibrate(null).setSound(null).setDefaults(0);
				}
				lastSoundTime = currentTime;
			}

			// 借助SDCARD ，缓存icon
			String iconUrl = noticeVO.iconUrl;
			if (!TextUtils.isEmpty(iconUrl) && iconUrl.startsWith("http")) {

				// The icon is looked up by the MD5 key of its URL: first in the memory cache, then
				// in the external-storage file, then over the network. A downloaded icon that
				// decodes is stored in memory and, when a card is present, on disk.
				String iconCacheKey = FileCacheManager.getInstance().md5(iconUrl.getBytes());
				Bitmap bit = IconCacheManager.getInstance().get(iconCacheKey);

				boolean hasSdcard = FileCacheManager.getInstance().hasSdcard();

				if (bit == null && hasSdcard) {

					String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/ALIPUSH_CACHE" + File.separator + iconCacheKey;
					byte[] cacheByte = FileCacheManager.getInstance().read(cachePath);
					if (cacheByte != null && cacheByte.length > 0) {
						bit = BitmapFactory.decodeByteArray(cacheByte, 0, cacheByte.length);
					}

				}

				if (bit == null) {
					byte[] content_ = null;
					BaseRequest get = new BaseRequest(iconUrl, null, HttpMethod.GET);
					// This runs synchronously on the handler thread, so a slow download delays
					// this notification and any later ones queued behind it.
					Response response = get.execute();
					if (response.isSuccess()) {
						content_ = response.getContent();
						bit = BitmapFactory.decodeByteArray(content_, 0, content_.length);
						if (bit != null) {
							IconCacheManager.getInstance().put(iconCacheKey, bit);
							if (hasSdcard) {
								String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()
										+ "/ALIPUSH_CACHE";
								FileCacheManager.getInstance().save(cachePath, iconCacheKey, content_);
							}
						}
					}
				}

				if (bit != null) {
					builder.setLargeIcon(bit);
				}
			}

			String actionData = null;
			Intent intent_ = null;
			boolean isPushAction = false;
			if (!TextUtils.isEmpty(noticeVO.action)) {

				ActionParser.ActionVO actionVO = ActionParser.parser(noticeVO.action);

				if (actionVO == null) {
					PushLog.i(TAG, "action:" + noticeVO.action + "------parser error");
					// An action that cannot be parsed stops the run before notify, so no
					// notification is shown at all.
					return;
				}

				isPushAction = actionVO.app;
				actionData = actionVO.actionData;

				PendingIntent pendingIntent = null;
				// An openapp target sends the data as DATA_TYPE; any other target sends it as
				// URL_VIEW_TYPE. Both go to the notice's app package with the same ack fields.
				if (isPushAction) {
					intent_ = new Intent();
					intent_.setAction("com.alibaba.tcms.TCMSRECEIVER");
					intent_.setPackage(noticeVO.appId);
					intent_.putExtra("xpush_data", actionData);
					intent_.putExtra("xpush_type", "DATA_TYPE");
					intent_.putExtra("xpush_msg_id", noticeVO.msgId);
					intent_.putExtra("xpush_ack", noticeVO.ack);
					intent_.putExtra("xpush_event_id", noticeVO.eventId);
					
					pendingIntent = PendingIntent.getBroadcast(context, seq, intent_, PendingIntent.FLAG_UPDATE_CURRENT);

				}  else {
					intent_ = new Intent();
					intent_.setAction("com.alibaba.tcms.TCMSRECEIVER");
					intent_.setPackage(noticeVO.appId);
					intent_.putExtra("xpush_data", actionData);
					intent_.putExtra("xpush_type", "URL_VIEW_TYPE");
					intent_.putExtra("xpush_msg_id", noticeVO.msgId);
					intent_.putExtra("xpush_ack", noticeVO.ack);
					intent_.putExtra("xpush_event_id", noticeVO.eventId);
					pendingIntent = PendingIntent.getBroadcast(context, seq, intent_, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				builder.setContentIntent(pendingIntent);
			} else {
				// Without an action, tapping still fires a broadcast, but with a separate empty
				// action and no extras.
				intent_ = new Intent();
				intent_.setAction("com.alibaba.tcms.empty.TCMSRECEIVER");
				intent_.setPackage(noticeVO.appId);
				PendingIntent pendingIntent = PendingIntent
						.getBroadcast(context, seq, intent_, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
			}

			// Ids cycle through ticketIconId plus 0, 1 or 2, so a new notice replaces any shown
			// one whose seq leaves the same remainder.
			int notificationIndex = seq % 3;
			Notification notification = builder.build();

			if (audioManager.isWiredHeadsetOn()) {
				notification.audioStreamType = AudioManager.STREAM_MUSIC;
			}

			// The id is built from ticketIconId and the seq remainder, so notices with different
			// ticket icons never share an id.
			notificationManager.notify(noticeVO.ticketIconId + notificationIndex, notification);

		}

	}

	public void recycle() {
		if (instance != null) {

			// getInstance runs first so that recycle finds an instance; if none existed, one is
			// created and registered here only to be unregistered at once.
			AlarmTimerManager.getInstance(instance.context);
			AlarmTimerManager.recycle();

			if (instance.mediaPlayer != null) {
				instance.mediaPlayer.release();
				instance.mediaPlayer = null;
			}

			if (XPushHandlerThread.getInstance().getLooper() != null) {
				// Quitting the looper drops any notices still queued, including those posted with
				// the 500 ms delay.
				XPushHandlerThread.getInstance().getLooper().quit();
			}

			instance.audioManager = null;
			instance.notificationManager = null;
			instance = null;
		}
	}

}
