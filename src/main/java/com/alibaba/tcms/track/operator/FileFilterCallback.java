/*
 * Decides which files in the log directory take part in an upload.
 */
package com.alibaba.tcms.track.operator;

import java.io.File;

/**
 * Decides whether a log file is taken.
 */
public interface FileFilterCallback {

    /**
     * Returns true to take the file.
     */
    boolean callback(File pathname);
}
