/*
 * Declares an executor that takes Runnables at high, normal, low or an explicit priority, or for
 * HTTP, returning itself so submissions chain.
 */
package com.alibaba.mobileim.channel.priority;

import com.alibaba.mobileim.channel.threadpool.ExecutedTask;

public interface WxExecutor extends ExecutedTask {

	 WxExecutor submitHighPriority(Runnable r);

	
	WxExecutor submitNormalPriority(Runnable r);

	
	WxExecutor submitLowPriority(Runnable r);

	
	WxExecutor submitHttp(Runnable r);

	
	WxExecutor submit(Runnable r, int priority);

	public void executeHttp(final Runnable task);

	public void executeLocal(final Runnable task);
}
