/*
 * One-method sink for forwarded log lines, each with a level, tag and text.
 */
package com.alibaba.tcms;

/**
 * Receives the push log lines forwarded by LogMonitorManager.
 */
public interface LogMonitorListener {

    void log(int level, String tag, String msg);
}
