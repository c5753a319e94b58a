/*
 * One call per change carries the fromId, a userId and the new WXType.WxOrderStatus.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.constant.WXType;

/**
 * Order status events.
 */
public interface ITradeInfoCallback {

    void onOrderStatusChange(long fromId, String userId, WXType.WxOrderStatus orderStatus);
}
