/*
 * Adds nothing to JsonChunkUploadCallback except the constructor, so any change to that class's
 * parsing also changes how tribe image answers are read.
 */
package com.alibaba.mobileim.channel.helper;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.http.JsonChunkUploadCallback;

/**
 * Interprets the tribe file server's answer to an image upload, forward or gif upload. It
 * carries the same fields as the answer to a chunked upload (ftsip, ftsport, ssession, filehash,
 * filelen, ...), so the parsing is that of JsonChunkUploadCallback.
 */
public class UploadTribeImageJsonInterpret extends JsonChunkUploadCallback {

    public UploadTribeImageJsonInterpret(IWxCallback callback) {
        super(callback);
    }
}
