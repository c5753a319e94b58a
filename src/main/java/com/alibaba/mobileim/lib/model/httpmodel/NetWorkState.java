/*
 * Holds the last network type and strength set on it. Both checks compare the type against fixed
 * enum values, so both return false until a type is set.
 */
package com.alibaba.mobileim.lib.model.httpmodel;

import com.alibaba.mobileim.channel.constant.WXType;

/**
 * Network state as last reported by the channel (type and signal strength).
 */
public class NetWorkState {

    // null until the channel reports the first change
    private WXType.WXCommuType mCommuType;
    private int mCommuStrength;

    public void setCommuType(WXType.WXCommuType commuType) {
        mCommuType = commuType;
    }

    public void setCommuStrength(int commuStrength) {
        mCommuStrength = commuStrength;
    }

    public boolean isNetWorkNull() {
        return mCommuType == WXType.WXCommuType.commu_null;
    }

    public boolean isWifiNetWork() {
        return mCommuType == WXType.WXCommuType.commu_wifi;
    }
}
