/*
 * Both statuses arrive together in one call, the sdk's first and the app's second.
 */
package com.alibaba.mobileim.channel.event;

/**
 * Told when the degrade strategy of the sdk or of the app changes.
 */
public interface IDegradeStrategyChangeNotify {

    void onStrategyChangeNotify(int sdkStatus, int appStatus);
}
