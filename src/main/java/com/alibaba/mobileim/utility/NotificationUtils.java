/*
 * Shows short toasts from any thread by posting them to a handler on the main looper, and only for
 * an Application or an Activity that is not finishing. The resource-id variant drops repeats of
 * the no-network message within three seconds, tracking the last shown time in a static field.
 */
package com.alibaba.mobileim.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class NotificationUtils {


	/**
	 * 弹出toast提示。
	 * 
	 * @param msg
	 * @param context
	 */
	public static void showToast(String msg, Context context) {
		showToast(msg, context, Toast.LENGTH_SHORT);
	}

	/**
	 * Written and read only inside runnables on the main thread, so the throttle needs no lock.
	 */
	private static long lastShowTime = 0;
    private static Handler handler = new Handler(Looper.getMainLooper());
	private static void showToast(final String msg, final Context context, final int duration) {
		// Only a live Activity or the Application may show the toast
		if (!((context instanceof Activity) && !((Activity)context).isFinishing() || (context instanceof Application))) {
			return;
		}
        final int tempDuration = duration;
		handler.post(new Runnable() {
			@Override
			public void run() {
			    Toast toast=Toast.makeText(context, msg, tempDuration);
			    toast.show();
			}
		});
	}
	
	private static void showToast(final int msg, final Context context, final int duration) {
		if (!((context instanceof Activity) && !((Activity)context).isFinishing() || (context instanceof Application))) {
			return;
		}
        final int tempDuration = duration;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Throttle the "no network" toast to once every 3 seconds
				if (ResourceLoader.getIdByName(context, "string", "aliwx_net_null")==msg && lastShowTime!=0 && (System.currentTimeMillis()-lastShowTime)<=3000){
					return;
				} 
				// Example: shown at 0 ms, a repeat at 2500 ms is dropped, and one at 3100 ms is
				// shown and restarts the window; zero means the message has not been shown yet.
				if (ResourceLoader.getIdByName(context, "string", "aliwx_net_null")==msg ){
					lastShowTime = System.currentTimeMillis();
				}
			    Toast toast=Toast.makeText(context, msg, tempDuration);
			    toast.show();
			}
		});
	}
	
	public static void showToast(final int msg, final Context context) {
		showToast(msg, context, Toast.LENGTH_SHORT);
	}


}
