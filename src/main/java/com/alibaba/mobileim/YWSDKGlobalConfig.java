/*
 * A plain mutable holder: the switches are bare boolean fields with no synchronisation, so a
 * change made on one thread is not guaranteed visible on another.
 */
package com.alibaba.mobileim;

/**
 * SDK-wide feature switches, read through YWAPI.getYWSDKGlobalConfig; both are off by default.
 */
public class YWSDKGlobalConfig {

    private boolean mEnableMsgReadStatus;
    private boolean mEnableTheTribeAtRelatedCharacteristic;

    /**
     * Whether chat messages show their read / unread state.
     */
    public boolean enableMsgReadStatus() {
        return mEnableMsgReadStatus;
    }

    /**
     * Turns the read / unread state of chat messages on or off; the chat pages opened after it follow.
     */
    public void setEnableMsgReadStatus(boolean enable) {
        mEnableMsgReadStatus = enable;
    }

    /**
     * Whether the tribe @ features (member picker, @ read counts) are on.
     */
    public boolean enableTheTribeAtRelatedCharacteristic() {
        return mEnableTheTribeAtRelatedCharacteristic;
    }
}
