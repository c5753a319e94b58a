/*
 * Ties the view to at most one image request at a time, held in mImageContainer. loadImage starts
 * a request for the current URL, and a new URL, an empty URL or detaching cancels the old request.
 * Attaching to the window calls loadImage again, so a view detached in mid-load starts over. Each
 * listener remembers the URL it was made for, which is how stale answers are recognised.
 */
package com.alibaba.mobileim.fundamental.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that shows the picture of a URL through an image loader: the default image while
 * it loads, the error image when it fails. A response for a URL the view no longer shows is
 * dropped, so a recycled list row never gets the picture of its previous item.
 */
public class WXNetworkImageView extends ImageView {

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;

    public WXNetworkImageView(Context context) {
        super(context);
    }

    public WXNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WXNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /** Shows the picture of url; a null loader only records the URL and drops any other load. */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mUrl = url;
        mImageLoader = imageLoader;
        loadImage();
    }

    protected String getImageUrl() {
        return mUrl;
    }

    /** Puts a loaded picture on the view; subclasses may refuse it. */
    protected void onImageLoaded(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    private void loadImage() {
        // A container for a different URL is cancelled and cleared first, so the checks below
        // start a fresh request.
        if (mImageContainer != null && !TextUtils.equals(mUrl, mImageContainer.getRequestUrl())) {
            cancelRequest();
        }
        if (mImageLoader == null) {
            return;
        }
        if (TextUtils.isEmpty(mUrl)) {
            cancelRequest();
            showResource(mDefaultImageId);
            return;
        }
        if (mImageContainer != null) {
            // this URL is loading or loaded already
            return;
        }
        // Copied into a final local so the listener can compare its own URL with whatever mUrl
        // holds when the answer arrives.
        final String url = mUrl;
        mImageContainer = mImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (!TextUtils.equals(url, mUrl)) {
                    return;
                }
                // A null bitmap, which Volley passes in the immediate callback when the image is
                // not cached, shows the default image until the real answer comes.
                if (response.getBitmap() != null) {
                    onImageLoaded(response.getBitmap());
                } else {
                    showResource(mDefaultImageId);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (TextUtils.equals(url, mUrl)) {
                    showResource(mErrorImageId);
                }
            }
        });
    }

    private void showResource(int resId) {
        // Resource id 0 means none was set, so the current picture is left in place.
        if (resId != 0) {
            setImageResource(resId);
        }
    }

    private void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the container here is what lets onAttachedToWindow start the load again.
        cancelRequest();
        super.onDetachedFromWindow();
    }
}
