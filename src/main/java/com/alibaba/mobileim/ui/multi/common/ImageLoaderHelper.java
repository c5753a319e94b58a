/*
 * One shared instance loads thumbnails. loadBitmap answers from the caller's cache when it can;
 * otherwise it decodes in an AsyncTask, caches the result and puts it on the view only if the
 * view's tag still names the same path. The LoadListener gets onStart at the beginning of every
 * call and onEnd once at the end, whether the picture was cached, decoded or failed. loadBitmap
 * must be called on the main thread, as AsyncTask and view updates need.
 */
package com.alibaba.mobileim.ui.multi.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

/**
 * Shows album pictures as thumbnails: decoded small in the background, turned upright, kept in a
 * memory cache by path.
 */
public class ImageLoaderHelper {

    /** Told when a load begins and when its picture is on the view. */
    public interface LoadListener {
        void onStart();

        void onEnd();
    }

    /**
     * Lower bound in pixels for the decoded width and height; sampling halves the picture only
     * while both stay at or above it.
     */
    private static final int THUMBNAIL_SIZE = 240;
    private static ImageLoaderHelper sInstance;

    /**
     * Synchronized so that concurrent first calls make only one instance; the activity argument is
     * not kept.
     */
    public static synchronized ImageLoaderHelper getHelper(Activity context) {
        if (sInstance == null) {
            sInstance = new ImageLoaderHelper();
        }
        return sInstance;
    }

    public void loadBitmap(final String path, final ImageView imageView, final LruCache<String, Bitmap> cache,
            final int orientation, final LoadListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        if (path == null) {
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }
        Bitmap cached = cache == null ? null : cache.get(path);
        if (cached != null) {
            // The tag is set here too, so a decode still running for an older path sees the change
            // and leaves the view alone.
            imageView.setTag(path);
            imageView.setImageBitmap(cached);
            if (listener != null) {
                listener.onEnd();
            }
            return;
        }
        // The tag marks the view as waiting for this path; a later call for another path replaces
        // it.
        imageView.setTag(path);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeThumbnail(path, orientation);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Cached even if the view has moved on, so the next request for this path is
                // served at once.
                if (bitmap != null && cache != null) {
                    cache.put(path, bitmap);
                }
                // the view may have been given another picture meanwhile
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
                if (listener != null) {
                    listener.onEnd();
                }
            }
        }.execute();
    }

    private static Bitmap decodeThumbnail(String path, int orientation) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Example: a 4000 by 3000 picture gives sample 8 and decodes to 500 by 375, since 16 would
        // leave 187 in height, below 240. An unreadable file reports no size, leaves sample 1, and
        // the decode below returns null.
        while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        // 0, 360 and any other multiple of 360 need no rotation, so the decoded bitmap is used as
        // it is.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // Rotating by 90 or 270 swaps the thumbnail's width and height; filtering smooths the
        // result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
