/*
 * Adds a single floating view to the window manager. createFloatView inflates the layout, attaches
 * the listener and adds the view with overlay window params. The static isCreated flag is set only
 * after addView returns and makes later calls return at once; the method is synchronized so two
 * threads cannot add two views.
 */
package com.alibaba.wxlib.util.floattools;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * A floating view drawn over other apps, created once per process.
 */
public class FloatViewUtil {

    /**
     * Never reset in this class, so once it is true no further view is created in this process.
     */
    public static boolean isCreated;

    /**
     * Inflates layoutId and shows it at the right edge of the screen; clicks go to listener.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void createFloatView(Application application, int layoutId,
            View.OnClickListener listener) {
        if (isCreated) {
            return;
        }
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent; the window params below supply its size instead.
        View view = LayoutInflater.from(application).inflate(layoutId, null);
        view.setOnClickListener(listener);
        // From Android O, TYPE_APPLICATION_OVERLAY is the only overlay type apps may use; older
        // versions take TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input to the window behind, and TRANSLUCENT allows
        // transparent pixels in the layout.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // addView throws when drawing over other apps is not permitted. The flag below then stays
        // false, so a later call can try again.
        wm.addView(view, params);
        isCreated = true;
    }
}
