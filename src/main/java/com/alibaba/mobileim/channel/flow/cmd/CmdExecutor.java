/*
 * Generic over the parsed output type T, so each command chooses its own.
 */
package com.alibaba.mobileim.channel.flow.cmd;

/**
 * Runs a command and returns its parsed output, or null when it gave none.
 */
public interface CmdExecutor<T> {

    T executeCmd();
}
