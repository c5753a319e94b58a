/*
 * Lays its children out in one horizontal strip, each measured to the view's own width, and shows
 * a page by setting the scroll offset to page index times width. Touch handling drags the strip
 * while the finger moves. On release it picks a page from the fling velocity or the nearest page,
 * and a Scroller animates there, advanced frame by frame in computeScroll. The current page is
 * updated, and the single listener told, when a snap starts rather than when the animation ends.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its children side by side, each as wide as the view; a horizontal swipe moves to the next
 * or previous page and the view settles on whole pages.
 */
public class ViewScroller extends ViewGroup {

    /** Told of the page the scroller settles on. */
    public interface OnScreenChangeListener {
        void onScreenChange(int currentScreen);
    }

    /**
     * Fling threshold in pixels per second, compared with the tracker velocity computed over 1000
     * ms on release.
     */
    private static final int SNAP_VELOCITY = 600;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    private boolean mDragging;
    private int mCurrentScreen;
    private OnScreenChangeListener mListener;

    public ViewScroller(Context context) {
        this(context, null);
    }

    public ViewScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setOnScreenChangeListener(OnScreenChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Children get the exact page width; their height is exact as well, unless the parent
        // leaves it unspecified.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        // Re-aligns the offset to the current page after a size change, e.g. page 2 at a new width
        // of 720 scrolls to 1440.
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }

    /** Moves to a page at once (out of range pages are clamped). */
    public void scrollToScreen(int whichScreen) {
        whichScreen = clamp(whichScreen);
        // Stops a running snap so its animation cannot pull the view away from the page set here.
        mScroller.forceFinished(true);
        mCurrentScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
        notifyScreen();
    }

    private void snapToScreen(int whichScreen) {
        whichScreen = clamp(whichScreen);
        mCurrentScreen = whichScreen;
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration in ms equals the distance: width 480, page 1 and scrollX 600 give a delta
        // of -120 and a 120 ms scroll back.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
        invalidate();
        notifyScreen();
    }

    private int clamp(int whichScreen) {
        // With no children this yields 0, because the max of 0 and -1 wins.
        return Math.max(0, Math.min(whichScreen, getChildCount() - 1));
    }

    private void notifyScreen() {
        if (mListener != null) {
            mListener.onScreenChange(mCurrentScreen);
        }
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each step moves the view and requests another frame until
        // the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            // A touch that lands while a snap is still animating is taken over at once, so the
            // user can catch the moving page.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only a horizontal move past the system touch slop takes the gesture from the
            // children; smaller moves leave taps to them.
            if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                mDragging = true;
                mLastMotionX = ev.getX();
            }
            break;
        default:
            mDragging = false;
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // A finger moving left gives a positive delta and scrolls toward later pages; the
            // target is kept within the strip, e.g. 3 pages of 480 px allow 0 to 960.
            int deltaX = (int) (mLastMotionX - x);
            mLastMotionX = x;
            int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
            int target = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
            scrollTo(target, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            // A positive velocity means the finger moved right, so a fast rightward fling goes
            // back one page; a fling never moves past the first or last page.
            if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                snapToScreen(mCurrentScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                snapToScreen(mCurrentScreen + 1);
            } else if (getWidth() > 0) {
                // Otherwise snaps to the nearest page: scrollX 700 at width 480 gives (700 + 240)
                // / 480 = 1. A width of 0 skips snapping, so there is no division by zero.
                snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDragging = false;
            break;
        default:
            break;
        }
        return true;
    }
}
