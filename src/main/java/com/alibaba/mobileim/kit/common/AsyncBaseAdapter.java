/*
 * Adds to BaseAdapter one abstract hook for background loads and a helper that calls
 * notifyDataSetChanged and then that hook.
 */
package com.alibaba.mobileim.kit.common;

import android.widget.BaseAdapter;

/**
 * A list adapter whose rows need data loaded in the background (images, files, heads). The
 * subclass starts those loads in loadAsyncTask.
 */
public abstract class AsyncBaseAdapter extends BaseAdapter {

    public abstract void loadAsyncTask();

    /**
     * Redraws the rows, then starts the loads the redrawn rows asked for.
     */
    public void notifyDataSetChangedWithAsyncLoad() {
        notifyDataSetChanged();
        loadAsyncTask();
    }
}
