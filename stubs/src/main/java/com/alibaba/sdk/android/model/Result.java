// Stand-in for the sign-in SDK (not served by any registry): the result of a session call.
package com.alibaba.sdk.android.model;

public class Result<T> {

    public T data;
}
