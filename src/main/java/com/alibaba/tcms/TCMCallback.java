/*
 * Generic callback: a typed result on success, or an error code and message.
 */
package com.alibaba.tcms;

/**
 * Asynchronous result of a push-side request.
 */
public interface TCMCallback<T> {

    void onSuccess(T result);

    void onError(int code, String msg);
}
