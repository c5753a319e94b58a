/*
 * Sits between the upload request and the caller's IWxCallback. It expects exactly one String
 * result, parses it and forwards a MessageItem. Errors and progress pass straight through, and a
 * null caller callback drops everything.
 */
package com.alibaba.mobileim.channel.helper;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.MessageItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the answer of the private file upload, {"data":{"url":...}}, into a MessageItem whose
 * content is the file url and whose preview is the thumbnail address of that file.
 */
public class UploadImageJsonInterpret implements IWxCallback {

    private static final String DOWNLOAD_PRI_FILE = "downloadPriFile";
    private static final String THUMBNAIL = "getThumbnail";

    private IWxCallback mCallback;

    public UploadImageJsonInterpret(IWxCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onSuccess(Object... results) {
        // Any other result shape is reported as code 11 without parsing.
        if (results == null || results.length != 1 || !(results[0] instanceof String)) {
            onError(11, "");
            return;
        }
        try {
            JSONObject json = new JSONObject((String) results[0]);
            // getJSONObject and getString throw when data or url is absent, which lands in the
            // catch as 254. A url that is present but empty is caught just below with the same
            // code.
            String url = json.getJSONObject("data").getString("url");
            if (TextUtils.isEmpty(url)) {
                onError(254, "url empty");
                return;
            }
            MessageItem item = new MessageItem();
            item.setContent(url);
            // The file server gives a private file's thumbnail under the same address with
            // getThumbnail in place of downloadPriFile.
            item.setImagePreviewUrl(url.replace(DOWNLOAD_PRI_FILE, THUMBNAIL));
            if (mCallback != null) {
                mCallback.onSuccess(item);
            }
        } catch (JSONException e) {
            onError(254, "");
        }
    }

    @Override
    public void onError(int code, String info) {
        if (mCallback != null) {
            mCallback.onError(code, info);
        }
    }

    @Override
    public void onProgress(int progress) {
        if (mCallback != null) {
            mCallback.onProgress(progress);
        }
    }
}
