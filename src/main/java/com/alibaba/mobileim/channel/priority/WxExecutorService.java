/*
 * Exposes an HTTP ExecutorService and a ScheduledExecutorService for priority work, plus destory.
 */
package com.alibaba.mobileim.channel.priority;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface WxExecutorService {
	ExecutorService getHttpExecutorService();

	ScheduledExecutorService getPriorityExecutorService();

	public void destory();
}
