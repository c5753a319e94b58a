/*
 * Parses the JSON reply of an avatar upload and hands the outcome to a wrapped callback. onSuccess
 * reads data.url from the single string result and forwards a non-empty url through success; every
 * failure goes through onError. Both forwards do nothing when the wrapped callback is null.
 */
package com.alibaba.mobileim.channel.account;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传头像请求回调
 *
 */
public class AccountUploadAvatarJsonInterpret implements IWxCallback {
    private IWxCallback mPresenterResult;

    public AccountUploadAvatarJsonInterpret(IWxCallback presenterResult) {
        this.mPresenterResult = presenterResult;
    }

    private void success(String imgUrl) {
        if (mPresenterResult != null) {
            mPresenterResult.onSuccess(imgUrl);
        }
    }

    @Override
    public void onSuccess(Object... results) {
        // A null result string is reported as error 11.
        if (results != null && results.length == 1 && results[0] != null) {
            String result = (String) results[0];
            try {
                JSONObject jsonObj = new JSONObject(result);
                // getJSONObject and getString throw JSONException when data or url is missing or
                // not convertible, which lands in the 254 branch; e.g. {"data":{}} yields
                // onError(254, "").
                JSONObject jsonObject = jsonObj.getJSONObject("data");
                String imgUrl = jsonObject.getString("url");
                if (!TextUtils.isEmpty(imgUrl)) {
                    success(imgUrl);
                } else {
                    // A present but empty url is reported with the same code 254 as a parse
                    // failure, only with a different message.
                    onError(254, "url empty");
                }
            } catch (JSONException e) {
                onError(254, "");
            }
        } else {
            // Also reached when results is empty or holds more than one element.
            onError(11, "");
        }
    }

    /**
     * Progress is ignored and not forwarded.
     */
    @Override
    public void onProgress( int progress) {

    }

    @Override
    public void onError(int errCode, String errMsg) {
        if (mPresenterResult != null) {
            mPresenterResult.onError(errCode, errMsg);
        }
    }
}
