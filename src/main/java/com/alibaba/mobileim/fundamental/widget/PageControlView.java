/*
 * Keeps a row of dots in step with one ViewScroller by registering as that scroller's only
 * screen-change listener. Each change rebuilds every dot from the scroller's child count and the
 * new page, then forwards the index to the optional callback. Bind only after the scroller has its
 * pages, because the dot count is read at bind time and again on each change.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots for the pages of a ViewScroller, the current one highlighted; it follows the
 * scroller it is bound to and reports each page change to its callback.
 */
public class PageControlView extends LinearLayout implements ViewScroller.OnScreenChangeListener {

    /** Told of the page the bound scroller moved to. */
    public interface scrollSreenCallback {
        void callback(int currentIndex);
    }

    private ViewScroller mScroller;
    private scrollSreenCallback mCallback;

    public PageControlView(Context context) {
        this(context, null);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setScrollToScreenCallback(scrollSreenCallback callback) {
        mCallback = callback;
    }

    public void bindScrollViewGroup(ViewScroller scroller) {
        // Detaches from a previously bound scroller so it stops driving these dots; binding the
        // same scroller again keeps its registration.
        if (mScroller != null && mScroller != scroller) {
            mScroller.setOnScreenChangeListener(null);
        }
        mScroller = scroller;
        if (scroller == null) {
            removeAllViews();
            return;
        }
        // The scroller holds a single listener, so this replaces any other listener it had.
        scroller.setOnScreenChangeListener(this);
        showDots(scroller.getChildCount(), scroller.getCurrentScreen());
    }

    @Override
    public void onScreenChange(int currentScreen) {
        if (mScroller != null) {
            showDots(mScroller.getChildCount(), currentScreen);
        }
        if (mCallback != null) {
            mCallback.callback(currentScreen);
        }
    }

    private void showDots(int count, int current) {
        // Rebuilds from scratch each time: with 4 pages and page 2 current, four dots are added
        // and only the third is dark gray.
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // Dots are 6 dp wide with 3 dp margins on every side; at density 2 that gives 12 px dots
        // spaced 12 px apart.
        int size = (int) (6 * density);
        int margin = (int) (3 * density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == current ? Color.DKGRAY : Color.LTGRAY);
            dot.setBackgroundDrawable(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
    }
}
