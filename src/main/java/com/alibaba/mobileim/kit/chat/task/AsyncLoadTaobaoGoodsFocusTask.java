/*
 * Turns an item id into a request url with the matcher shared with AsyncLoadMessageTaobaoItemTask,
 * fetches it off the main thread and keeps only the picture url from the JSON reply. On success
 * the result is stored in the caller's map under the id and handed to the listener on the main
 * thread. Any failure yields null and leaves both the map and the listener untouched.
 */
package com.alibaba.mobileim.kit.chat.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.goods.GoodsDetailInfo;
import com.alibaba.mobileim.ui.chat.task.TaobaoItemUrlMatch;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Fetches the details of a focused goods item by its id, keeps them in the goods map under the
 * id and hands them to the listener.
 */
public class AsyncLoadTaobaoGoodsFocusTask extends AsyncTask<String, Void, GoodsDetailInfo> {

    private static final String TAG = "AsyncLoadTaobaoGoodsFocusTask";

    /**
     * Told on the main thread when the details of an item arrived.
     */
    public interface OnGoodsRefreshListener {
        void refresh(GoodsDetailInfo goodsDetailInfo);
    }

    private Map<String, GoodsDetailInfo> mGoodsMap;
    private OnGoodsRefreshListener mListener;
    private String mItemId;

    public AsyncLoadTaobaoGoodsFocusTask(Map<String, GoodsDetailInfo> goodsMap, OnGoodsRefreshListener listener) {
        mGoodsMap = goodsMap;
        mListener = listener;
    }

    @Override
    protected GoodsDetailInfo doInBackground(String... params) {
        if (params == null || params.length != 1) {
            return null;
        }
        mItemId = params[0];
        // The shared matcher is initialized before each use; the id is appended to
        // TaobaoItemUrlMatch.DUMY_ITEM_URL so that it can be matched.
        AsyncLoadMessageTaobaoItemTask.mMatcher.init();
        String requestUrl = AsyncLoadMessageTaobaoItemTask.mMatcher.matchItemUrl(TaobaoItemUrlMatch.DUMY_ITEM_URL + mItemId);
        // No matching url means no request is made.
        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }
        byte[] data = HttpChannel.getInstance().syncGetRequest(requestUrl, null);
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // The reply bytes are decoded as GBK before parsing; only picUrl is kept, as the small
            // picture url.
            JSONObject goods = new JSONObject(new String(data, "GBK"));
            GoodsDetailInfo info = new GoodsDetailInfo();
            info.setSmallPicUrl(goods.optString("picUrl"));
            return info;
        } catch (JSONException e) {
            // Parse and encoding errors are logged and end in a null result.
            WxLog.w(TAG, e);
        } catch (UnsupportedEncodingException e) {
            WxLog.w(TAG, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(GoodsDetailInfo result) {
        if (result != null) {
            // mItemId is set in doInBackground, which runs before this method.
            mGoodsMap.put(mItemId, result);
            if (mListener != null) {
                mListener.refresh(result);
            }
        }
    }
}
