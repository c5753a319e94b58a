/*
 * Adapts Android's ResultReceiver callback to the LocalReceiver interface, so the target can be
 * wired after construction.
 */
package com.alibaba.tcms.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver sent along with a command to the push service; the reply is handed to the
 * LocalReceiver set on it.
 */
public class ServiceReceiver extends ResultReceiver {

    private LocalReceiver receiver;

    /**
     * With a non-null handler, replies are delivered on that handler's thread.
     */
    public ServiceReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(LocalReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Replies that arrive with no receiver set are dropped.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
