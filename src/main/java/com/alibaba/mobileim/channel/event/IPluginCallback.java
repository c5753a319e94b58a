/*
 * Two overloads deliver one NotifyPlugin or a list of them, each with a msgCollectionType and the
 * dingdong flag, and both return a boolean.
 */
package com.alibaba.mobileim.channel.event;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;

import java.util.List;

/**
 * Plugin and system message events.
 */
public interface IPluginCallback {

    boolean onPushPlugin(NotifyPlugin plugin, int msgCollectionType, boolean dingdong);

    boolean onPushPlugin(List<NotifyPlugin> plugins, int msgCollectionType, boolean dingdong);
}
