/*
 * A caller claims the url with isPathInLoading, then runs the task with it. doInBackground first
 * tries a card PNG already written under the url's MD5 name plus VERSION. Otherwise it strips an
 * optional trade prefix, asks the shared matcher for a request url, downloads the goods JSON and
 * its picture, and draws the card through createItemBitmap. onPostExecute runs on the UI thread.
 * It stores a non-null card in the bitmap cache under the full url and redraws the adapter. It
 * always releases the claim.
 */
package com.alibaba.mobileim.kit.chat.task;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.ui.chat.task.TaobaoItemUrlMatch;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMUtil;
import com.alibaba.wxlib.config.StorageConstant;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns the goods url of a chat message into a card picture (name, picture, prices), kept in the
 * bitmap cache under the url and as a PNG file named after it. Self items get white text, the
 * others black.
 */
public class AsyncLoadMessageTaobaoItemTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "AsyncLoadMessageTaobaoItemTask";
    /**
     * Urls claimed and not yet released, shared by all instances. Every access locks the set
     * itself.
     */
    private static final Set<String> inLoadPaths = new HashSet<String>(8);
    /**
     * Only matching uses the url without this prefix. The full url, prefix included, stays the
     * cache key, the file-name source and the input of the self-item check.
     */
    private static final String TRADE_FOCUS_PREFIX = "trade:";
    /**
     * Suffix on the card's file name. Changing it means earlier card files are no longer found, so
     * each card is drawn again.
     */
    private static final String VERSION = "v0";
    /**
     * Shared by every task and also used by the adapter to read item ids from urls. init is called
     * on it at the start of each doInBackground.
     */
    public final static TaobaoItemUrlMatch mMatcher = new TaobaoItemUrlMatch();

    private BitmapCache mBitmapCache;
    private ChattingDetailAdapter mAdapter;
    private String mUrl;

    public AsyncLoadMessageTaobaoItemTask(BitmapCache bitmapCache, ChattingDetailAdapter adapter, Activity context) {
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
        mMatcher.init();
        mUrl = params[0];
        // mUrl keeps any trade prefix, so the same item with and without it gets two file names
        // and two cache entries.
        String fileName = WXUtil.getMD5FileName(mUrl) + VERSION;
        File file = new File(StorageConstant.getFilePath(), fileName);
        // A file that exists but does not decode falls through to a fresh download, which rewrites
        // it.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        // For example, "trade:" followed by an item url is matched as the item url alone.
        String itemUrl = mUrl.startsWith(TRADE_FOCUS_PREFIX) ? mUrl.substring(TRADE_FOCUS_PREFIX.length()) : mUrl;
        String requestUrl = mMatcher.matchItemUrl(itemUrl);
        // No request url means the text is not a known item link. The task ends with null and
        // nothing is cached.
        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }
        byte[] data = HttpChannel.getInstance().syncGetRequest(requestUrl, null);
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // The response is decoded as GBK before parsing. A body that is not valid JSON ends in
            // the JSONException branch and yields null.
            JSONObject goods = new JSONObject(new String(data, "GBK"));
            byte[] picture = HttpChannel.getInstance().syncGetRequest(goods.optString("picUrl"), null);
            // A null picture response, or one BitmapFactory cannot decode, leaves image null, and
            // createItemBitmap then returns null.
            Bitmap image = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
            return createItemBitmap(image, goods, fileName, IMUtil.isSelfItemUrl(mUrl) ? Color.WHITE : Color.BLACK);
        } catch (JSONException e) {
            WxLog.w(TAG, e);
        } catch (UnsupportedEncodingException e) {
            WxLog.w(TAG, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result caches nothing and skips the redraw. The claim is still released below, so
        // the next bind can retry.
        if (result != null) {
            mBitmapCache.save(mUrl, result);
            mAdapter.notifyDataSetChanged();
        }
        synchronized (inLoadPaths) {
            inLoadPaths.remove(mUrl);
        }
    }

    /**
     * Draws the card of one goods item, 170 by 120 dp: its name, its picture and its price, list
     * price and post fee from the JSON; the card is also written as fileName in the file folder.
     */
    public Bitmap createItemBitmap(Bitmap image, JSONObject goods, String fileName, int color) {
        // Both inputs are required. Either one null gives null, and no file is written.
        if (image == null || goods == null) {
            return null;
        }
        // The system density is used for every size. At density 2 the card is 340 by 240 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        Bitmap result;
        try {
            // Running out of memory while allocating the card is caught and reported as null.
            result = Bitmap.createBitmap((int) (170 * density), (int) (120 * density), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, Resources.getSystem().getDisplayMetrics()));
        int left = (int) (2 * density);
        String name = goods.optString("name");
        // breakText counts how many characters fit in the width less both margins. At density 2
        // the room is 340 - 2*4 = 332 px. If 20 of 30 characters fit, 19 are kept and an ellipsis
        // is added.
        int count = paint.breakText(name, true, result.getWidth() - left * 2, null);
        // With one or no fitting character, the name is drawn whole.
        if (count < name.length() && count > 1) {
            name = name.substring(0, count - 1) + "…";
        }
        canvas.drawText(name, left, 18.6f * density, paint);
        int top = (int) (47 * density);
        int size = (int) (70 * density);
        // The whole picture is scaled into a 70 dp square, 2 dp from the left and 47 dp from the
        // top, without keeping its aspect ratio.
        canvas.drawBitmap(image, new Rect(0, 0, image.getWidth(), image.getHeight()),
                new Rect(left, top, left + size, top + size), paint);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, Resources.getSystem().getDisplayMetrics()));
        // Price text starts at 82 dp, just right of the picture, which ends at 72 dp.
        float textLeft = 82 * density;
        String pricing = goods.optString("pricingAsString");
        String price = goods.optString("priceAsString");
        // Without a sale price the list price is the price and no list price line is drawn.
        boolean hasPricing = !TextUtils.isEmpty(pricing) && !"0.00".equals(pricing);
        // A sale price of "0.00" counts as absent, so the list price is shown here instead.
        canvas.drawText("价格: " + (hasPricing ? pricing : price), textLeft, 64 * density, paint);
        // The fee line sits at 86 dp. It moves down to 108 dp when the struck-through list price
        // takes the 86 dp line.
        float feeTop = 86 * density;
        if (hasPricing) {
            paint.setStrikeThruText(true);
            canvas.drawText("原价: " + price, textLeft, 86 * density, paint);
            // Strike-through is turned off right after, so only the list price line is struck.
            paint.setStrikeThruText(false);
            feeTop = 108 * density;
        }
        String post = goods.optString("postFeeAsString");
        // An empty post fee is shown as 0.00.
        canvas.drawText("运费: " + (TextUtils.isEmpty(post) ? "0.00" : post), textLeft, feeTop, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The card is written as a PNG, so a later run decodes it from the file instead of
        // downloading again.
        result.compress(Bitmap.CompressFormat.PNG, 100, out);
        WXFileTools.writeFile(StorageConstant.getFilePath(), fileName, out.toByteArray());
        return result;
    }
}
