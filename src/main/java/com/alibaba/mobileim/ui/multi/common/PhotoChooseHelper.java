/*
 * Reads the album's pictures from the media store and keeps them, newest first, in one shared
 * instance. The instance also owns a byte-limited cache of bitmaps for their thumbnails.
 * getImagesBucketList queries on the calling thread and then swaps in the new list under the lock.
 * getImageItemList hands back whichever list was swapped in last. init must run before the first
 * read, or the read yields an empty list.
 */
package com.alibaba.mobileim.ui.multi.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pictures of the device's album, newest first, read from the media store, and a memory cache
 * for their thumbnails.
 */
public class PhotoChooseHelper {

    private static final String TAG = "PhotoChooseHelper";
    /**
     * Built eagerly, so every caller of getHelper shares one list, one loaded flag and one cache.
     */
    private static final PhotoChooseHelper sInstance = new PhotoChooseHelper();

    private Context mContext;
    private List<ImageItem> mImageItems = Collections.emptyList();
    private boolean mLoaded;
    /**
     * The limit is a sixteenth of the heap in bytes, for example 16 MB of a 256 MB heap; sizeOf
     * counts bytes too, so both sides use the same unit.
     */
    private final LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public static PhotoChooseHelper getHelper() {
        return sInstance;
    }

    public void init(Activity context) {
        // Only the application context is kept, since this instance outlives the activity passed
        // in.
        mContext = context.getApplicationContext();
    }

    public LruCache<String, Bitmap> getImageCache() {
        return mImageCache;
    }

    /** The pictures read by the last getImagesBucketList. */
    public synchronized List<ImageItem> getImageItemList() {
        return mImageItems;
    }

    /** Reads the pictures of the album; an earlier read is kept unless refresh. */
    public void getImagesBucketList(boolean refresh) {
        // The lock covers just this check and the final swap, so the query never blocks
        // getImageItemList.
        synchronized (this) {
            if (mLoaded && !refresh) {
                return;
            }
        }
        // Left empty when init never ran or the query fails, and still marked loaded below, so a
        // later call without refresh keeps that empty result.
        List<ImageItem> items = new ArrayList<ImageItem>();
        if (mContext != null) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.ORIENTATION },
                        null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                // The four columns come back in projection order, which is the order the
                // constructor receives them.
                while (cursor != null && cursor.moveToNext()) {
                    items.add(new ImageItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
                }
            } catch (RuntimeException e) {
                WxLog.w(TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Replaced whole rather than changed in place, so a list handed out earlier is not altered
        // by this read.
        synchronized (this) {
            mImageItems = items;
            mLoaded = true;
        }
    }
}
