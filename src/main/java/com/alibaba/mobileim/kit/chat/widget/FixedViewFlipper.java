/*
 * A ViewFlipper whose detach catches the IllegalArgumentException the framework may throw and then
 * stops flipping itself, so a chat row leaving the window never crashes.
 */
package com.alibaba.mobileim.kit.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The audio animation of a chat row. Detaching a flipper whose receiver is already gone throws on
 * some systems; the flipping is stopped instead.
 */
public class FixedViewFlipper extends ViewFlipper {

    public FixedViewFlipper(Context context) {
        super(context);
    }

    public FixedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // The super call failed part way, so stopFlipping is called here to halt the flipping
            // of a view that has left the window.
            stopFlipping();
        }
    }
}
