/*
 * Wraps the caller's IWxCallback. It accepts a single String result, builds the MessageItem from
 * whichever fields are present, and forwards success only when the answer gives a url or a file
 * server session. Progress and errors pass through unchanged, and a null wrapped callback drops
 * all outcomes. setFileHash takes effect only if called before the answer arrives.
 */
package com.alibaba.mobileim.channel.http;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.MessageItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's answer to a finished upload into a MessageItem for the caller. The fields
 * are read from "data" when the answer has it, else from the top level: "url" (where the file
 * can be fetched) and, for files kept on the tribe file server, "ftsip", "ftsport", "ssession",
 * "filehash", "filelen", "fileextend", "width" and "height".
 */
public class JsonChunkUploadCallback implements IWxCallback {

    private IWxCallback mCallback;
    private String mFileHash;

    public JsonChunkUploadCallback(IWxCallback callback) {
        mCallback = callback;
    }

    /**
     * The hash the caller computed for the file; it wins over any "filehash" in the answer.
     */
    public void setFileHash(String fileHash) {
        mFileHash = fileHash;
    }

    @Override
    public void onSuccess(Object... results) {
        // Anything other than exactly one String is reported as code 11.
        if (results == null || results.length != 1 || !(results[0] instanceof String)) {
            onError(11, "");
            return;
        }
        try {
            JSONObject json = new JSONObject((String) results[0]);
            // optJSONObject gives null when data is missing or not an object, so both answer
            // layouts are read the same way.
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                data = json;
            }
            MessageItem item = new MessageItem();
            String url = data.optString("url");
            if (!TextUtils.isEmpty(url)) {
                item.setContent(url);
                // Here the preview is the url itself, unlike UploadImageJsonInterpret's thumbnail
                // address.
                item.setImagePreviewUrl(url);
            }
            // The fts fields are read only when ssession is present. A missing ftsport then
            // becomes 0 and a missing ftsip an empty string.
            if (data.has("ssession")) {
                item.setFtsip(data.optString("ftsip"));
                item.setFtsport(data.optInt("ftsport"));
                item.setSsession(data.optString("ssession"));
            }
            if (data.has("filelen")) {
                item.setFileSize(data.optInt("filelen"));
            }
            if (data.has("fileextend")) {
                item.setMimeType(data.optString("fileextend"));
            }
            if (data.has("width")) {
                item.setWidth(data.optInt("width"));
            }
            if (data.has("height")) {
                item.setHeight(data.optInt("height"));
            }
            if (!TextUtils.isEmpty(mFileHash)) {
                item.setFileHash(mFileHash);
            } else {
                // Without a caller hash, a missing filehash becomes an empty string.
                item.setFileHash(data.optString("filehash"));
            }
            if (TextUtils.isEmpty(url) && TextUtils.isEmpty(item.getSsession())) {
                // Neither a url nor a file server session: nothing to send the message with.
                onError(254, "url empty");
                return;
            }
            if (mCallback != null) {
                mCallback.onSuccess(item);
            }
        } catch (JSONException e) {
            // Only JSON that cannot be parsed at all reaches here, since every field read uses opt
            // or has.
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
