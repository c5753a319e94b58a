/*
 * Keeps one Matrix as the picture's whole transform, with mScale mirroring its scale factor.
 * initScale fits the picture and installs the touch and zoom-button listeners. onTouch turns drags
 * and pinches into translations or zoomBy calls. Every change ends in keepInArea, which corrects
 * the position and applies the matrix to the view. initScale must run first, since it attaches the
 * listeners and sets mMinScale, which bounds all zooming.
 */
package com.alibaba.mobileim.ui.imageviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

/**
 * Zooming and moving a picture in an ImageView: it starts fitted and centred in the view area,
 * (never enlarged), can be zoomed between that and four times that with the zoom controls or two fingers, and
 * dragged with one. The zoom controls show while the picture is touched.
 */
public class ScaleImageHelper implements View.OnTouchListener {

    /**
     * Each zoom button press multiplies the scale by 1.25 or divides it by 1.25, about the centre
     * of the area.
     */
    private static final float ZOOM_STEP = 1.25f;
    private static final float MAX_ZOOM = 4f;
    /**
     * Milliseconds the zoom controls stay after the last touch down or button press.
     */
    private static final long HIDE_CONTROLS_DELAY = 3000;

    private final ImageView mImageView;
    private final ZoomControls mZoomControls;
    private final int mBitmapWidth;
    private final int mBitmapHeight;
    private final int mAreaWidth;
    private final int mAreaHeight;
    private final Matrix mMatrix = new Matrix();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The fitted scale from initScale; zooming is kept between it and MAX_ZOOM times it.
     */
    private float mMinScale = 1f;
    /**
     * The current scale of the matrix, changed only by initScale and zoomBy.
     */
    private float mScale = 1f;
    private final PointF mLast = new PointF();
    /**
     * Finger distance at the last pinch step; each move zooms by the ratio of the new distance to
     * this one.
     */
    private float mLastDistance;
    /**
     * True while two fingers are far enough apart to pinch; one-finger dragging is ignored
     * meanwhile.
     */
    private boolean mPinching;

    private final Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            if (mZoomControls != null) {
                mZoomControls.hide();
            }
        }
    };

    public ScaleImageHelper(Context context, ImageView imageView, ZoomControls zoomControls, int bitmapWidth,
            int bitmapHeight, int areaWidth, int areaHeight) {
        mImageView = imageView;
        mZoomControls = zoomControls;
        // Sizes are raised to at least 1 so the ratios in initScale can't divide by zero.
        mBitmapWidth = Math.max(1, bitmapWidth);
        mBitmapHeight = Math.max(1, bitmapHeight);
        mAreaWidth = Math.max(1, areaWidth);
        mAreaHeight = Math.max(1, areaHeight);
    }

    /** Fits and centres the picture and sets up zooming. */
    public void initScale() {
        // Example: a 2160 by 1440 picture in a 1080 by 1920 area gives ratios 0.5 and 1.33, so the
        // scale is 0.5 and zooming ends at 2.0. A picture smaller than the area keeps scale 1.
        mMinScale = Math.min(1f, Math.min((float) mAreaWidth / mBitmapWidth, (float) mAreaHeight / mBitmapHeight));
        mScale = mMinScale;
        mMatrix.reset();
        mMatrix.postScale(mScale, mScale);
        // Centres the scaled picture: in that example it is 1080 by 720, so it moves down by (1920
        // - 720) / 2 = 600.
        mMatrix.postTranslate((mAreaWidth - mBitmapWidth * mScale) / 2, (mAreaHeight - mBitmapHeight * mScale) / 2);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setImageMatrix(mMatrix);
        // Touches reach the helper only from here on, after mMinScale is set.
        mImageView.setOnTouchListener(this);
        if (mZoomControls != null) {
            mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomBy(ZOOM_STEP, mAreaWidth / 2f, mAreaHeight / 2f);
                    showControls();
                }
            });
            mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomBy(1 / ZOOM_STEP, mAreaWidth / 2f, mAreaHeight / 2f);
                    showControls();
                }
            });
            // Sets the buttons for the fitted scale, so zoom out starts disabled.
            updateControls();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLast.set(event.getX(), event.getY());
            mPinching = false;
            showControls();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mLastDistance = distance(event);
            // Fingers 10 pixels apart or closer start no pinch, which keeps the distance later
            // used as a divisor away from zero.
            mPinching = mLastDistance > 10f;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mPinching && event.getPointerCount() >= 2) {
                float distance = distance(event);
                if (distance > 10f) {
                    // Zooms about the midpoint of the first two fingers; going from 100 to 125
                    // pixels apart, for example, multiplies the scale by 1.25 before clamping.
                    zoomBy(distance / mLastDistance, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mLastDistance = distance;
                }
            } else if (!mPinching) {
                // A one-finger drag moves the picture by how far the finger went since the last
                // event; keepInArea then pulls it back within bounds.
                mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                mLast.set(event.getX(), event.getY());
                keepInArea();
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            mPinching = false;
            // The finger that stays becomes the drag origin, so the picture doesn't jump by the
            // gap between the two fingers on the next move.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            mLast.set(event.getX(remaining), event.getY(remaining));
            break;
        default:
            break;
        }
        // Consuming every event, ACTION_DOWN included, is what makes the view keep sending the
        // rest of the gesture.
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested scale is clamped, and the factor is recomputed from it so the matrix and
        // mScale stay equal. For example, at 1.8 with a limit of 2.0, a 1.25 step becomes 2.0 /
        // 1.8 ≈ 1.11.
        float target = Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, mScale * factor));
        factor = target / mScale;
        mScale = target;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInArea();
        updateControls();
    }

    /** A picture smaller than the area stays centred; a larger one may not leave a gap at an edge. */
    private void keepInArea() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        float width = mBitmapWidth * mScale;
        float height = mBitmapHeight * mScale;
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        // Example with the 1080-wide area: at scale 1 the picture is 2160 wide, so its left edge x
        // is held between -1080 and 0, and x = 50 gives dx = -50. A narrower picture is centred
        // instead.
        float dx = width <= mAreaWidth ? (mAreaWidth - width) / 2 - x : Math.min(0, Math.max(mAreaWidth - width, x)) - x;
        float dy = height <= mAreaHeight ? (mAreaHeight - height) / 2 - y : Math.min(0, Math.max(mAreaHeight - height, y)) - y;
        mMatrix.postTranslate(dx, dy);
        // Only here and in initScale does the matrix reach the view, so every matrix change must
        // end with this call.
        mImageView.setImageMatrix(mMatrix);
    }

    private void updateControls() {
        if (mZoomControls != null) {
            // zoomBy clamps exactly to the limits, so these comparisons disable each button at its
            // end of the range.
            mZoomControls.setIsZoomInEnabled(mScale < mMinScale * MAX_ZOOM);
            mZoomControls.setIsZoomOutEnabled(mScale > mMinScale);
        }
    }

    private void showControls() {
        if (mZoomControls != null) {
            mZoomControls.show();
            // Removing the pending hide first restarts the 3-second wait on each call instead of
            // hiding early.
            mHandler.removeCallbacks(mHideControls);
            mHandler.postDelayed(mHideControls, HIDE_CONTROLS_DELAY);
        }
    }

    private static float distance(MotionEvent event) {
        // With one pointer the distance is 0, which the callers' 10-pixel check treats as no
        // pinch.
        if (event.getPointerCount() < 2) {
            return 0;
        }
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
