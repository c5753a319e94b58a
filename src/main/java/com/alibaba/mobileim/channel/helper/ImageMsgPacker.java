/*
 * Implements the IImageMsgPacker stub. All sizes are pixel values computed from dp constants with
 * the density captured once in the constructor.
 */
package com.alibaba.mobileim.channel.helper;

import android.content.Context;
import android.graphics.Rect;

import com.alibaba.mobileim.channel.service.IImageMsgPacker;

/**
 * Sizes of image messages on this device: the original size assumed when a message names none,
 * and the preview size, which fits the image into a box of PREVIEW_MAX_DP (scaled by the screen
 * density) keeping its aspect ratio.
 */
public class ImageMsgPacker extends IImageMsgPacker.Stub {

    private static final int PREVIEW_MAX_DP = 120;
    private static final int PREVIEW_MIN_DP = 40;
    private static final int GIF_DP = 80;
    private static final int DEFAULT_ORI_SIZE = 640;
    private static final String DEFAULT_IMAGE_FORMAT = "jpg";

    private final float mDensity;

    public ImageMsgPacker(Context context) {
        // Density falls back to 1.0 when the context, resources or metrics are missing, or when
        // the density is not positive, so dp() never scales by zero.
        float density = 1.0f;
        if (context != null && context.getResources() != null
                && context.getResources().getDisplayMetrics() != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
        mDensity = density > 0 ? density : 1.0f;
    }

    private int dp(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 40dp at density 1.33 is 53.2,
        // giving 53, and 120dp at density 2 gives 240.
        return (int) (dp * mDensity + 0.5f);
    }

    public int getDefaultWidth() {
        return dp(PREVIEW_MAX_DP);
    }

    public int getDefaultHeight() {
        return dp(PREVIEW_MAX_DP);
    }

    public int getDefaultGifWidth() {
        return dp(GIF_DP);
    }

    public int getDefaultGifHeight() {
        return dp(GIF_DP);
    }

    @Override
    public String getDefaultImageFormat() {
        return DEFAULT_IMAGE_FORMAT;
    }

    /**
     * A new Rect on each call, so callers may change it.
     */
    @Override
    public Rect getOriImageSize() {
        return new Rect(0, 0, DEFAULT_ORI_SIZE, DEFAULT_ORI_SIZE);
    }

    /**
     * An empty or missing size gives the default preview size; otherwise the longer side is
     * brought down to the box (a 1200x800 image at density 1 gives 120x80) and a side shorter
     * than PREVIEW_MIN_DP is raised to it.
     */
    @Override
    public Rect getPreImageSize(Rect oriSize) {
        if (oriSize == null || oriSize.width() <= 0 || oriSize.height() <= 0) {
            return new Rect(0, 0, getDefaultWidth(), getDefaultHeight());
        }
        int max = dp(PREVIEW_MAX_DP);
        int min = dp(PREVIEW_MIN_DP);
        // Longs keep height * max from overflowing int for very large images before the division.
        long width = oriSize.width();
        long height = oriSize.height();
        // Square images take the first branch. Images already inside the box keep their size.
        if (width >= height && width > max) {
            height = height * max / width;
            width = max;
        } else if (height > width && height > max) {
            width = width * max / height;
            height = max;
        }
        // The minimum is applied after scaling, so a 2000x100 image at density 1 becomes 120x6 and
        // then 120x40, which no longer keeps the ratio.
        if (width < min) {
            width = min;
        }
        if (height < min) {
            height = min;
        }
        return new Rect(0, 0, (int) width, (int) height);
    }
}
