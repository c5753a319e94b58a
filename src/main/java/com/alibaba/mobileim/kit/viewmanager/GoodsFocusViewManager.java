/*
 * Builds and binds rows for goods focus messages, reading the item id from each message's body
 * content. Details come from the shared goods map, and the picture comes from the shared bitmap
 * cache by the item's small picture url. Ids with no details yet are added to the shared focus id
 * set. The buy button's visibility follows setShowGoodsBuyButton and is read at each bind.
 */
package com.alibaba.mobileim.kit.viewmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.gingko.model.goods.GoodsDetailInfo;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.sdk.android.R;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows of goods focus messages (sub type 9, the content is the item id): the item's picture with
 * a button that sends the item's link and, when enabled, a buy button. An item whose details are
 * not known yet is put in the id set, which the adapter loads from.
 */
public class GoodsFocusViewManager {

    private Activity mContext;
    private List<YWMessage> mList;
    private Map<String, GoodsDetailInfo> mGoodsMap;
    private Set<String> mFocusIdSet;
    private BitmapCache mBitmapCache;
    private View.OnClickListener mTradeClickListener;
    private View.OnClickListener mSendUrlClickListener;
    /**
     * False until setShowGoodsBuyButton is called, so the buy button starts hidden.
     */
    private boolean mShowGoodsBuyButton;

    /**
     * The row views, kept as the row's tag by createConvertView so a bind finds them without
     * searching.
     */
    private static class Holder {
        ImageView picture;
        TextView itemId;
        Button sendUrl;
        Button buy;
    }

    public GoodsFocusViewManager(Activity context, List<YWMessage> list, Map<String, GoodsDetailInfo> goodsMap,
                                 Set<String> focusIdSet, BitmapCache bitmapCache,
                                 View.OnClickListener tradeClickListener, View.OnClickListener sendUrlClickListener) {
        mContext = context;
        mList = list;
        mGoodsMap = goodsMap;
        mFocusIdSet = focusIdSet;
        mBitmapCache = bitmapCache;
        mTradeClickListener = tradeClickListener;
        mSendUrlClickListener = sendUrlClickListener;
    }

    public void setShowGoodsBuyButton(boolean showGoodsBuyButton) {
        mShowGoodsBuyButton = showGoodsBuyButton;
    }

    public View createConvertView() {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.VERTICAL);
        Holder holder = new Holder();
        holder.picture = new ImageView(mContext);
        holder.itemId = new TextView(mContext);
        holder.sendUrl = new Button(mContext);
        holder.sendUrl.setText("发送链接");
        holder.buy = new Button(mContext);
        holder.buy.setText("购买");
        row.addView(holder.picture);
        row.addView(holder.itemId);
        row.addView(holder.sendUrl);
        row.addView(holder.buy);
        row.setTag(holder);
        return row;
    }

    public void handleConvertView(View convertView, int position) {
        // A row without this Holder, or a position outside the list, is left unchanged.
        if (convertView == null || !(convertView.getTag() instanceof Holder) || position < 0 || position >= mList.size()) {
            return;
        }
        Holder holder = (Holder) convertView.getTag();
        String itemId = mList.get(position).getMessageBody().getContent();
        holder.itemId.setText(itemId);
        holder.sendUrl.setTag(itemId);
        holder.sendUrl.setOnClickListener(mSendUrlClickListener);
        // The item id goes on the buy button under two keys, so the trade listener can read it
        // through either one.
        holder.buy.setTag(R.id.focus_goods_item_layout, itemId);
        holder.buy.setTag(R.id.focus_goods_detail_buy, itemId);
        holder.buy.setOnClickListener(mTradeClickListener);
        holder.buy.setVisibility(mShowGoodsBuyButton ? View.VISIBLE : View.GONE);
        GoodsDetailInfo info = TextUtils.isEmpty(itemId) ? null : mGoodsMap.get(itemId);
        // A missing detail or an empty picture url gives null, which clears any picture left from
        // the row's earlier item.
        Bitmap picture = info == null || TextUtils.isEmpty(info.getSmallPicUrl()) ? null : mBitmapCache.get(info.getSmallPicUrl());
        holder.picture.setImageBitmap(picture);
        // An empty item id is never queued, and the set ignores an id it already holds, so
        // rebinding the same row does not queue it twice.
        if (info == null && !TextUtils.isEmpty(itemId)) {
            mFocusIdSet.add(itemId);
        }
    }
}
