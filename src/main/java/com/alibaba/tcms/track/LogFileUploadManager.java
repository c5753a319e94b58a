/*
 * Lazily creates one manager per process. On that first creation it starts a background thread
 * that sets up LogClickedOperator and uploads whatever packed files already wait in the log
 * directory. Later calls return the same manager and start no new upload.
 */
package com.alibaba.tcms.track;

import android.content.Context;

import com.alibaba.tcms.track.operator.LogClickedOperator;

/**
 * Uploads the packed event files left over from earlier runs (for instance after a failed
 * upload), once per process when first asked for.
 */
public class LogFileUploadManager {

    /**
     * Guarded by the class lock through the synchronized getInstance.
     */
    private static LogFileUploadManager instance;

    private final Context context;

    private LogFileUploadManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; the contexts of later callers are ignored.
     */
    public static synchronized LogFileUploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new LogFileUploadManager(context);
            instance.uploadPending();
        }
        return instance;
    }

    private void uploadPending() {
        // The upload runs on its own thread, so file and network work never blocks the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogClickedOperator operator = LogClickedOperator.getInstance();
                // Set up before the upload, because getLogFileDir needs the context when external
                // storage is not mounted.
                operator.init(context);
                operator.uploadFile();
            }
        }, "LogFileUpload").start();
    }
}
