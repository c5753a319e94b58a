/*
 * Draws the ordinary button and then, if a CustomDraw is set, hands it the same canvas and the
 * button itself, so the hook paints on top and can read the button's state.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The hold-to-talk button of the reply bar. A CustomDraw, when set, draws over the button.
 */
public class RecordButton extends Button {

    /** Draws a custom look over the record button. */
    public interface CustomDraw {
        void onCustomDrawRecordButton(Canvas canvas, RecordButton button);
    }

    private CustomDraw mCustomDraw;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCustomDraw(CustomDraw customDraw) {
        // Invalidates so that a new or removed hook shows on the next draw; passing null restores
        // the plain button look.
        mCustomDraw = customDraw;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCustomDraw != null) {
            mCustomDraw.onCustomDrawRecordButton(canvas, this);
        }
    }
}
