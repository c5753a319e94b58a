/*
 * Single-method callback given the integer code of the rejection.
 */
package com.alibaba.tcms;

/**
 * Told when the server rejects the cached device during login.
 */
public interface DeviceInvalidCallback {

    void callback(int code);
}
