/*
 * Results arrive as varargs, so a receiver must check their count and types itself, as the upload
 * interpreters here do.
 */
package com.alibaba.mobileim.channel.event;

/**
 * Result callback of an asynchronous call: onSuccess with the results, onError with a code and a
 * description, onProgress with the progress so far.
 */
public interface IWxCallback {

    void onSuccess(Object... result);

    void onError(int code, String info);

    void onProgress(int progress);
}
