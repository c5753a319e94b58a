package com.alibaba.mobileim.channel.threadpool;

/**
 * Handle returned for work handed to an executor.
 */
public interface ExecutedTask {
}
