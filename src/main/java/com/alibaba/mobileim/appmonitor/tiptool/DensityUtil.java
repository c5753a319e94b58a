/*
 * Static helpers that cache nothing; each call reads the current display metrics.
 */
package com.alibaba.mobileim.appmonitor.tiptool;

import android.content.Context;
import android.content.res.Resources;

/**
 * Conversions between dp and pixels, and the screen size.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Width of the screen in pixels.
     */
    public static float getScreenWidth() {
        // Reads the system's own metrics, so no Context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
