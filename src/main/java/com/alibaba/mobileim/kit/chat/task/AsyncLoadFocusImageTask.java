/*
 * Downloads an image once per url, decodes it and saves it in the bitmap cache keyed by the url,
 * then redraws the adapter. A static set shared by all tasks records the urls in flight. Callers
 * claim a url with isPathInLoading before they start a task, and onPostExecute releases it whether
 * the load worked or not.
 */
package com.alibaba.mobileim.kit.chat.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.utility.BitmapCache;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the picture of a focused goods item from its url into the bitmap cache, under the url,
 * and redraws the chat.
 */
public class AsyncLoadFocusImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Every read and write happens inside a synchronized block on this set.
     */
    private static final Set<String> inLoadPaths = new HashSet<String>(8);

    private BitmapCache mBitmapCache;
    private ChattingDetailAdapter mAdapter;
    private String mUrl;

    public AsyncLoadFocusImageTask(BitmapCache bitmapCache, ChattingDetailAdapter adapter, Context context) {
        mBitmapCache = bitmapCache;
        mAdapter = adapter;
    }

    /**
     * Checks and claims in one call: false means the caller now loads the url.
     */
    public static boolean isPathInLoading(String path) {
        synchronized (inLoadPaths) {
            if (inLoadPaths.contains(path)) {
                return true;
            }
            inLoadPaths.add(path);
            return false;
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (params == null || params.length != 1) {
            return null;
        }
        mUrl = params[0];
        Bitmap cached = mBitmapCache.get(mUrl);
        // A cached bitmap is returned without a request; an invalid url returns the null cache
        // result.
        if (cached != null || !URLUtil.isValidUrl(mUrl)) {
            return cached;
        }
        byte[] data = HttpChannel.getInstance().syncGetRequest(mUrl, null);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            mBitmapCache.save(mUrl, result);
            // Only a newly loaded bitmap causes a redraw.
            mAdapter.notifyDataSetChanged();
        }
        synchronized (inLoadPaths) {
            // Released on failure too, so a later call can try the url again.
            inLoadPaths.remove(mUrl);
        }
    }
}
