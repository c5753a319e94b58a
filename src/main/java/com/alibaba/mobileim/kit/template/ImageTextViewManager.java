/*
 * Binds picture-and-text template rows. TemplateViews fills the shared part, then the template's
 * icon url is shown in a new image view at the top of the content area. Icons come from a static
 * LRU cache shared by all instances. On a miss, one background request per url goes through
 * HttpChannel and is tracked in the loading set the caller passes in. The decoded bitmap is then
 * stored and shown back on the UI thread.
 */
package com.alibaba.mobileim.kit.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Rows of picture-and-text template messages (template ids 20010, 20011, 20012): the template's
 * icon above its title and summary. Icons are loaded once and kept in memory.
 */
public class ImageTextViewManager {

    /**
     * Without a sizeOf override, LruCache counts entries, so at most 32 icons stay cached. Because
     * it is static, the cache outlives each manager and activity.
     */
    private static final LruCache<String, Bitmap> sIcons = new LruCache<String, Bitmap>(32);

    private Activity mContext;
    private List<YWMessage> mList;
    /**
     * Icon urls being loaded.
     */
    private LinkedHashSet<Object> mLoading;
    private View.OnLongClickListener mContentLongClickListener;
    private View.OnClickListener mHeadClickListener;

    public ImageTextViewManager(Activity context, List<YWMessage> list, LinkedHashSet<Object> loading,
                                View.OnLongClickListener contentLongClickListener,
                                View.OnClickListener headClickListener, View.OnClickListener resendClickListener) {
        mContext = context;
        mList = list;
        mLoading = loading;
        mContentLongClickListener = contentLongClickListener;
        mHeadClickListener = headClickListener;
    }

    public View createConvertView() {
        return TemplateViews.createRow(mContext);
    }

    /**
     * False when the row cannot show the message at position.
     */
    public boolean handleImageTextView(View convertView, int position, ContactHeadLoadHelper helper) {
        TemplateMessage message = TemplateViews.bindRow(convertView, mList, position, helper,
                mContentLongClickListener, mHeadClickListener);
        if (message == null) {
            return false;
        }
        final String icon = message.getIcon();
        if (TextUtils.isEmpty(icon)) {
            return true;
        }
        // A fresh image view per bind does not pile up in a recycled row, because bindRow has just
        // emptied the content area.
        final ImageView iconView = new ImageView(mContext);
        iconView.setTag(icon);
        TemplateViews.holder(convertView).content.addView(iconView, 0);
        Bitmap bitmap = sIcons.get(icon);
        if (bitmap != null) {
            iconView.setImageBitmap(bitmap);
        } else if (mLoading.add(icon)) {
            WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                @Override
                public void run() {
                    byte[] data = HttpChannel.getInstance().syncGetRequest(icon, null);
                    final Bitmap loaded = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The url is removed whether or not decoding worked, so a failed or
                            // empty download is tried again on the next bind.
                            mLoading.remove(icon);
                            if (loaded != null) {
                                sIcons.put(icon, loaded);
                                // The row may show another message by now.
                                if (icon.equals(iconView.getTag())) {
                                    iconView.setImageBitmap(loaded);
                                }
                            }
                        }
                    });
                }
            });
        }
        return true;
    }
}
