/*
 * Extends WXNetworkImageView with frame playback and a bubble clip. setFrames or setImageResource
 * gives it a frame list, and startPlay posts mNextFrame, which shows one frame and reposts itself
 * after that frame's delay. stopPlay, reset, new frames or detaching end the loop; mPlaying and
 * mFrameIndex are the state these calls share. updateBubblePath rebuilds the clip whenever the
 * size or effect changes, and onDraw clips to it.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.alibaba.mobileim.fundamental.graphic.GifDecoder;
import com.alibaba.mobileim.fundamental.graphic.GifFrame;
import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Shows a chat picture: a still image (also loaded from a URL) or the frames of a GIF, played in
 * a loop with each frame's delay. A disabled view ignores pictures that finish loading, so a
 * recycled row keeps what it was given. In a chat bubble the picture is cut to the bubble's shape,
 * with the tail on the right for one's own messages and on the left for the other side's.
 */
public class GifView extends WXNetworkImageView {

    public static final int EFFECT_OTHER = 0;
    public static final int EFFECT_SELF = 1;
    public static final int EFFECT_NONE = 2;

    /**
     * Used when a frame's delay is 0 or less, so such a GIF still plays at ten frames a second.
     */
    private static final int DEFAULT_FRAME_DELAY = 100;

    private List<GifFrame> mFrames;
    private int mFrameIndex;
    private boolean mPlaying;
    private boolean mEnable = true;
    private int mEffect = EFFECT_NONE;
    private final Path mBubblePath = new Path();

    /**
     * Shows the frame at mFrameIndex and advances, wrapping to 0 past the end, also after the list
     * was replaced by a shorter one. Missing or recycled bitmaps are not shown but still take
     * their time slot. A single frame is shown once and playback ends.
     */
    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            List<GifFrame> frames = mFrames;
            // Checked on every run because stopPlay only clears the flag and removes pending
            // posts; a run already dequeued still sees mPlaying false and stops.
            if (!mPlaying || frames == null || frames.isEmpty()) {
                mPlaying = false;
                return;
            }
            if (mFrameIndex >= frames.size()) {
                mFrameIndex = 0;
            }
            GifFrame frame = frames.get(mFrameIndex++);
            if (frame != null && frame.getImage() != null && !frame.getImage().isRecycled()) {
                setImageBitmap(frame.getImage());
            }
            if (frames.size() > 1) {
                int delay = (frame != null && frame.getDelay() > 0) ? frame.getDelay() : DEFAULT_FRAME_DELAY;
                postDelayed(this, delay);
            } else {
                mPlaying = false;
            }
        }
    };

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Records the URL the view now stands for; a load still running for another URL is dropped. */
    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    protected void onImageLoaded(Bitmap bitmap) {
        if (mEnable) {
            super.onImageLoaded(bitmap);
        }
    }

    /**
     * Stops playback first so a pending frame of the old list is not shown, then shows the first
     * frame as a still; playing needs startPlay.
     */
    public void setFrames(List<GifFrame> frames) {
        stopPlay();
        mFrames = frames;
        mFrameIndex = 0;
        if (frames != null && !frames.isEmpty()) {
            GifFrame first = frames.get(0);
            if (first != null && first.getImage() != null && !first.getImage().isRecycled()) {
                setImageBitmap(first.getImage());
            }
        }
    }

    /**
     * The mPlaying guard and removeCallbacks keep at most one pending mNextFrame, so a second call
     * does not double the frame rate. Play resumes at mFrameIndex; after setFrames that is 0, so
     * frame 0 is shown again first.
     */
    public void startPlay() {
        if (mPlaying || mFrames == null || mFrames.isEmpty()) {
            return;
        }
        mPlaying = true;
        removeCallbacks(mNextFrame);
        post(mNextFrame);
    }

    /**
     * mFrameIndex is kept, so a later startPlay resumes where playback stopped.
     */
    public void stopPlay() {
        mPlaying = false;
        removeCallbacks(mNextFrame);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Forgets frames and picture, before the view is given another message. */
    public void reset() {
        stopPlay();
        mFrames = null;
        mFrameIndex = 0;
        setImageDrawable(null);
    }

    /** A GIF resource is decoded into frames (startPlay plays them); any other resource is shown as it is. */
    @Override
    public void setImageResource(int resId) {
        stopPlay();
        List<GifFrame> frames = decodeGifResource(resId);
        if (frames != null && !frames.isEmpty()) {
            setFrames(frames);
        } else {
            // Null or empty frames (not a GIF, a missing resource, or a GIF that decoded to
            // nothing) fall back to the plain resource; clearing mFrames makes startPlay do
            // nothing.
            mFrames = null;
            super.setImageResource(resId);
        }
    }

    private List<GifFrame> decodeGifResource(int resId) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(getResources().openRawResource(resId));
            // Marking before peeking at three bytes lets reset rewind, so the decoder sees the
            // stream from its signature.
            in.mark(4);
            byte[] header = new byte[3];
            if (in.read(header) != 3 || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                return null;
            }
            in.reset();
            GifDecoder decoder = new GifDecoder();
            decoder.read(in);
            return decoder.getFrames();
        } catch (Resources.NotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed once decoding is done; the returned frames no longer need it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /** 1: own message (tail on the right), 0: the other side's (tail on the left), else no bubble shape. */
    public void setSelfOtherOrNoEffect(int effect) {
        // The path is rebuilt at once with the current size; before layout that size is 0, the
        // path stays empty, and onSizeChanged builds it later.
        mEffect = effect;
        updateBubblePath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBubblePath(w, h);
    }

    /**
     * Sizes are in dp scaled by density. At density 2 the tail is 12 px wide and the corners 16
     * px; for EFFECT_SELF the tail triangle runs from (w-12, 24) to (w, 36) to (w-12, 48). The
     * rounded body leaves the tail strip free, and an empty path means no clipping.
     */
    private void updateBubblePath(int w, int h) {
        mBubblePath.reset();
        if (w <= 0 || h <= 0 || (mEffect != EFFECT_SELF && mEffect != EFFECT_OTHER)) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float tail = 6 * density;
        float radius = 8 * density;
        float tailTop = 12 * density;
        if (mEffect == EFFECT_SELF) {
            mBubblePath.addRoundRect(new RectF(0, 0, w - tail, h), radius, radius, Path.Direction.CW);
            mBubblePath.moveTo(w - tail, tailTop);
            mBubblePath.lineTo(w, tailTop + tail);
            mBubblePath.lineTo(w - tail, tailTop + 2 * tail);
        } else {
            mBubblePath.addRoundRect(new RectF(tail, 0, w, h), radius, radius, Path.Direction.CW);
            mBubblePath.moveTo(tail, tailTop);
            mBubblePath.lineTo(0, tailTop + tail);
            mBubblePath.lineTo(tail, tailTop + 2 * tail);
        }
        mBubblePath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No clip for EFFECT_NONE or an unsized view.
        if (mBubblePath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // save and restoreToCount keep the clip from reaching drawing done after this view.
        int save = canvas.save();
        canvas.clipPath(mBubblePath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting runnable so a detached view does not keep cycling frames.
        stopPlay();
        super.onDetachedFromWindow();
    }
}
