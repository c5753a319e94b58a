/*
 * Keeps one clamped percentage and redraws from it: onDraw centres the largest square that fits,
 * strokes a white ring 2 dp wide, then fills a pie wedge inset from the ring.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a percentage (0 to 100) as a filled sector of a circle, starting at the top and growing
 * clockwise, inside a thin ring.
 */
public class SectorProgressWheel extends View {

    private float mProgress;
    private final Paint mSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public SectorProgressWheel(Context context) {
        this(context, null);
    }

    public SectorProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectorProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSectorPaint.setColor(0xCCFFFFFF);
        mSectorPaint.setStyle(Paint.Style.FILL);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mRingPaint.getStrokeWidth();
        // The ring width is subtracted so its stroke, centred on the oval's edge, is not cut off;
        // padding is not taken into account.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mBounds.set(left, top, left + size, top + size);
        canvas.drawOval(mBounds, mRingPaint);
        // Leaves a gap between the ring and the wedge: at density 2 on a 100 px view, the stroke
        // is 4 px, the ring box spans 2 to 98 and the wedge box spans 10 to 90.
        float inset = 2 * stroke;
        mBounds.inset(inset, inset);
        // useCenter closes the arc to the centre, making a wedge; progress 25 fills the quarter
        // from the top to the right.
        canvas.drawArc(mBounds, -90, 360 * mProgress / 100, true, mSectorPaint);
    }
}
