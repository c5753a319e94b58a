/*
 * Ties each account kind to a fixed int code and converts codes back to constants.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.exception.WXRuntimeException;

/**
 * 账号类型
 */
public enum YWAccountType {
    open(1), // 手机Open账号
    wx(2); // Wx账号


    private final int value;

    private YWAccountType(int value) {
        this.value = value;
    }

    /**
     * Inverse of getValue: 1 gives open, 2 gives wx, and any other code throws WXRuntimeException
     * instead of returning null.
     */
    public static YWAccountType valueOf(int value) {
        switch (value) {
            case 1:
                return open;
            case 2:
                return wx;
            default:
                throw new WXRuntimeException("bad YWAccountType value:" + value);
        }
    }

    public int getValue() {
        return value;
    }
}
