/*
 * Fills two pending sets while rows bind: user ids with no avatar path, and remote avatar urls not
 * yet cached. loadAyncHead, called after binding, passes each set with mMaxVisible to
 * IMUtil.removeLinkedHashSet, starts one batch profile load and one download per url, and clears
 * both sets. Finished loads put bitmaps in a shared cache and post notifyDataSetChanged, so the
 * rebound rows find their heads. mLoading holds the ids and urls in flight, so one key is never
 * requested twice at once.
 */
package com.alibaba.mobileim.kit.contact;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.alibaba.mobileim.WXAPI;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactProfileCallback;
import com.alibaba.mobileim.fundamental.widget.WXNetworkImageView;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.sdk.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts the contacts' heads in the rows of a chat list adapter. A row whose head is not known yet gets the default
 * head; loadAyncHead then fetches the missing profiles and pictures for the visible rows and
 * redraws the list.
 */
public class ContactHeadLoadHelper {

    /**
     * Static, so all helpers share it; the default LruCache size counts entries, so up to 64
     * bitmaps are kept, keyed by local path or url.
     */
    private static final LruCache<String, Bitmap> sHeadCache = new LruCache<String, Bitmap>(64);

    private Activity mContext;
    private BaseAdapter mAdapter;
    private int mMaxVisible = 10;
    /**
     * Insertion-ordered, and a contact shown on many rows is added once; both sets are filled by
     * setHeadView and emptied by loadAyncHead.
     */
    private final Set<String> mNoProfileIds = new LinkedHashSet<String>();
    private final Set<String> mNoHeadUrls = new LinkedHashSet<String>();
    /**
     * Synchronized because pool threads remove urls while the UI thread adds keys.
     */
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<String>());

    public ContactHeadLoadHelper(Activity context, BaseAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    /**
     * How many rows are on screen; at most that many heads are fetched at once.
     */
    public void setMaxVisible(int maxVisible) {
        if (maxVisible > 0) {
            mMaxVisible = maxVisible;
        }
    }

    public void setHeadView(WXNetworkImageView headView, String userId, String appKey, boolean needRound) {
        IYWContact contact = null;
        // The app's profile callback is asked first; the kit's own contact store is used when it
        // returns nothing.
        IYWContactProfileCallback callback = WXAPI.getInstance().getContactProfileCallback();
        if (callback != null) {
            contact = callback.onFetchContactInfo(userId);
        }
        if (contact == null) {
            contact = WXAPI.getInstance().getWXIMContact(userId);
        }
        String avatar = contact == null ? null : contact.getAvatarPath();
        // A cache hit skips the disk; a local file is decoded once and then cached under its path.
        Bitmap head = TextUtils.isEmpty(avatar) ? null : sHeadCache.get(avatar);
        if (head == null && !TextUtils.isEmpty(avatar) && new File(avatar).isFile()) {
            head = BitmapFactory.decodeFile(avatar);
            if (head != null) {
                sHeadCache.put(avatar, head);
            }
        }
        if (head != null) {
            headView.setImageBitmap(head);
            return;
        }
        // The default head stays until a load finishes and the refresh rebinds the row.
        headView.setImageResource(R.drawable.aliwx_head_default);
        // No avatar path means the profile itself is missing; a path starting with http means the
        // picture is remote. A local path that failed to decode is queued in neither set.
        if (TextUtils.isEmpty(avatar)) {
            mNoProfileIds.add(userId);
        } else if (avatar.startsWith("http")) {
            mNoHeadUrls.add(avatar);
        }
    }

    /**
     * Fetches the profiles and head pictures the rows asked for, then redraws the list.
     */
    public void loadAyncHead() {
        IMUtil.removeLinkedHashSet(mNoProfileIds, mMaxVisible);
        final List<String> ids = new ArrayList<String>();
        for (String id : mNoProfileIds) {
            // add returns false for keys already in flight, so they are not requested again until
            // their callback removes them.
            if (mLoading.add(id)) {
                ids.add(id);
            }
        }
        // Cleared whether or not ids were sent; rows still missing a profile add themselves again
        // on the next bind.
        mNoProfileIds.clear();
        if (!ids.isEmpty()) {
            WXAPI.getInstance().loadContactInfo(ids, new IWxCallback() {
                @Override
                public void onSuccess(Object... result) {
                    // The ids are freed before the refresh, so rows that still lack a profile can
                    // queue them again.
                    mLoading.removeAll(ids);
                    refresh();
                }

                @Override
                public void onError(int code, String info) {
                    // No redraw on error; later binds may ask for the same ids again.
                    mLoading.removeAll(ids);
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
        IMUtil.removeLinkedHashSet(mNoHeadUrls, mMaxVisible);
        for (final String url : mNoHeadUrls) {
            if (!mLoading.add(url)) {
                continue;
            }
            WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread, so the download and decode stay off the UI thread.
                    byte[] data = HttpChannel.getInstance().downloadFile(url, null);
                    Bitmap head = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (head != null) {
                        sHeadCache.put(url, head);
                    }
                    // Removed even when the download or decode failed, so a later bind can retry
                    // the url; only a cached picture triggers a redraw.
                    mLoading.remove(url);
                    if (head != null) {
                        refresh();
                    }
                }
            });
        }
        mNoHeadUrls.clear();
    }

    private void refresh() {
        // No redraw is posted once the Activity is finishing.
        if (mContext.isFinishing()) {
            return;
        }
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
