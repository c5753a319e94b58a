/*
 * Contract for log operators, with event level constants and the archive upload size cap.
 */
package com.alibaba.tcms.track.operator;

import android.content.Context;

import java.io.File;

public interface LogOperator {

    /**
     * 高级别点击事件
     */
    int CLICK_HIGH_LEVEL = 1;
    /**
     * 低级别点击事件
     */
    int CLICK_LOW_LEVEL = 2;
    /**
     * LOG_TRACK事件
     */
    int LOG_TRACK = 3;

    /**
     * 2 MiB (2,097,152 bytes), the total upload budget per batch given to ZipFileFilter.
     */
    long MAX_ZIP_LENGTH = 2 * 1024 * 1024;

    File getLogFileDir();

    boolean uploadFile();

    boolean zipFile(File file,int count,boolean isDelete);

    void init(Context ctx);

    void writeLog(String arg0, int level);
}
