/*
 * Single callback receiving the numeric push type with the raw message text.
 */
package com.alibaba.tcms;

import android.content.Context;

/**
 * Handles push messages whose type is not one of the built-in ones.
 */
public interface PushTypeMessageListener {

    void processPushMessage(Context context, int pushType, String msg);
}
