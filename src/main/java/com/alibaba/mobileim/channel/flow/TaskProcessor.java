/*
 * process does the work; getTaskDesc gives the step's display name.
 */
package com.alibaba.mobileim.channel.flow;

/**
 * One step of the diagnosis flow: it runs, says how it went and what it does.
 */
public interface TaskProcessor {

    ProcessResult process();

    String getTaskDesc();
}
