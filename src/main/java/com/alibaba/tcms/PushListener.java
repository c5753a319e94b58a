/*
 * Three callbacks an app implements; the status one reports only whether the push service is
 * enabled.
 */
package com.alibaba.tcms;

import android.content.Context;

/**
 * App-side listener of the push service: client id changes, custom push data and service status.
 */
public interface PushListener {

    void onClientIdUpdate(String clientId);

    void onCustomPushData(Context context, String data);

    void onServiceStatus(boolean enable);
}
