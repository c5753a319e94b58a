/*
 * Two separate callbacks: the new network type as a WXType.WXCommuType, and the signal strength as
 * an int level.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.constant.WXType;

/**
 * Told when the network type or the signal strength changes.
 */
public interface ICommuStateListener {

    void onCommuTypeChange(WXType.WXCommuType type);

    void onCommuStrengthChange(int level);
}
