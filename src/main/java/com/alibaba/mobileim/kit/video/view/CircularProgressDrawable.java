/*
 * Draws a 270 degree arc that turns while running. start and stop schedule or cancel one runnable,
 * which advances the start angle, invalidates, and schedules itself again each frame. The drawable
 * animates only once it has a callback such as a view, since scheduleSelf and invalidateSelf go
 * through that callback.
 */
package com.alibaba.mobileim.kit.video.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A turning arc, shown while a video is being prepared for upload.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

    /**
     * 6 degrees every 16 ms is about 60 frames a second, so one full turn takes 60 frames, close
     * to a second.
     */
    private static final int FRAME_DELAY = 16;
    private static final float DEGREES_PER_FRAME = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private final int mBorderWidth;
    private float mStartAngle;
    private boolean mRunning;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            // Modulo keeps the angle between 0 and 360 so it never grows without bound.
            mStartAngle = (mStartAngle + DEGREES_PER_FRAME) % 360;
            invalidateSelf();
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    };

    public CircularProgressDrawable(int color, int borderWidth) {
        mBorderWidth = borderWidth;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderWidth);
        mPaint.setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // A stroke is centred on its path, so insetting by half the border keeps it inside the
        // bounds. For example, bounds 0 to 100 with border 8 give an arc box of 4 to 96.
        mBounds.set(bounds.left + mBorderWidth / 2f, bounds.top + mBorderWidth / 2f,
                bounds.right - mBorderWidth / 2f, bounds.bottom - mBorderWidth / 2f);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawArc(mBounds, mStartAngle, 270, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // The flag stops a second start from queuing a second runnable, which would double the
        // speed.
        if (!mRunning) {
            mRunning = true;
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mRunning = false;
            unscheduleSelf(mUpdater);
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
