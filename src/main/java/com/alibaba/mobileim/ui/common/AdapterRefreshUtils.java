/*
 * Batches profile loading for list rows that still lack contact info, and refreshes the adapter
 * once the data arrives. Two caller-owned sets are shared with the callback: noHeadSet holds ids
 * waiting for info, and isLoadingInfoSet marks ids with a request in flight so a later call does
 * not request them again. The waiting set is first trimmed to keeplimit entries.
 */
package com.alibaba.mobileim.ui.common;

import android.app.Activity;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.kit.common.AsyncBaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * AdapterRefreshUtils
 * 刷新adapter的帮助类
 */
public class AdapterRefreshUtils {
    private static final String TAG = AdapterRefreshUtils.class.getSimpleName();
    /**
     * 刷新adapter中WwUser的用户信息
     *
     * @param context
     */
    public static void refreshAdapterWwUser(final Set<String> noHeadSet, final Set<String> isLoadingInfoSet, final AsyncBaseAdapter adapter, final Activity context, int keeplimit) {

        if (noHeadSet == null || noHeadSet.size() <= 0 || isLoadingInfoSet == null || context == null) {
            return;
        }
        removeLinkedHashSet(noHeadSet, keeplimit);
        final List<String> ids = new ArrayList<String>();
        for (Iterator<String> iterator = noHeadSet.iterator(); iterator.hasNext(); ) {
            String id = iterator.next();
            // Ids already in flight are skipped; the rest are marked before the request is sent,
            // so overlapping calls don't ask for them twice.
            if (!isLoadingInfoSet.contains(id)) {
                ids.add(id);
                isLoadingInfoSet.add(id);
            }
        }

        WXAPI.getInstance().loadContactInfo(ids, new IWxCallback() {

            @Override
            public void onSuccess(Object... result) {
                for (String id : ids) {
                    isLoadingInfoSet.remove(id);
                }
                // Clears the whole waiting set, including ids skipped as already loading. The
                // adapter is refreshed only while the activity is not finishing.
                noHeadSet.clear();
                if (context != null && !context.isFinishing()) {
                    adapter.notifyDataSetChangedWithAsyncLoad();
                }
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(int code, String info) {
                // On error only the in-flight marks are dropped; noHeadSet keeps the ids, so a
                // later call requests them again.
                for (String id : ids) {
                    isLoadingInfoSet.remove(id);
                }
            }
        });
    }


    /**
     * Drops the first size minus keeplimit elements in iteration order; for a LinkedHashSet these
     * are the oldest insertions. Example: 12 ids with keeplimit 10 removes the first 2. Elements
     * are collected first and removed afterwards, so the set is not changed while it is being
     * iterated.
     */
    public static void removeLinkedHashSet(Set set, int keeplimit) {
        if (set != null && set.size() > keeplimit) {
            int size = set.size() - keeplimit;
            Object[] shouldRemoves = new Object[size];
            int index = 0;
            for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                Object str = iterator.next();
                if (index >= size) {
                    break;
                }
                shouldRemoves[index] = str;
                index++;
            }

            for (Object str : shouldRemoves) {
                set.remove(str);
            }
        }
    }
}
