/*
 * One-method callback to which ServiceReceiver forwards each reply code and bundle.
 */
package com.alibaba.tcms.client;

import android.os.Bundle;

/**
 * Client-side receiver of a push service reply.
 */
public interface LocalReceiver {

    void onReceiveResult(int resultCode, Bundle resultData);
}
