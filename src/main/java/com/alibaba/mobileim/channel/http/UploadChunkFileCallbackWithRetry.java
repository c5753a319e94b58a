/*
 * Runs one chunked file upload as the request of a web-token callback. execute writes the
 * account's current web token into the parameter map under "wx_web_token", then hands the URL,
 * file, parameters and chunk position to a FileChunkUpload with this object as its callback. It
 * returns the inherited mData field. getURL reports the same URL that the upload posts to.
 */
package com.alibaba.mobileim.channel.http;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.upload.FileChunkUpload;

import java.io.File;
import java.util.Map;

/**
 * Callback of a chunked upload that, when the server reports an expired web token, fetches a new
 * token once and runs the upload again; it goes on from the last saved block.
 */
public class UploadChunkFileCallbackWithRetry extends HttpWebTokenCallback {

    private String mUrl;
    private File mFile;
    private Map<String, String> mParams;
    private ChunkPosition mChunkPosition;

    public UploadChunkFileCallbackWithRetry(EgoAccount account, String url, File file, Map<String, String> params,
            ChunkPosition chunkPosition, JsonChunkUploadCallback callback) {
        super(account, WXType.WXAppTokenType.webToken, callback);
        mUrl = url;
        mFile = file;
        // The map is kept by reference, so execute writes the token into the caller's own map.
        mParams = params;
        mChunkPosition = chunkPosition;
    }

    @Override
    protected byte[] execute() {
        // With no account the map is sent as it is, and any token already in it stays.
        if (mAccount != null) {
            // The token is read again so a retry after a refresh sends the new one.
            mParams.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(mAccount));
        }
        // Passing this as the callback sends the upload's results back through the parent
        // callback.
        new FileChunkUpload(mUrl, mFile, mParams, mChunkPosition, this).upload();
        return mData;
    }

    @Override
    protected String getURL() {
        return mUrl;
    }
}
