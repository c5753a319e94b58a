/*
 * Installs itself as the default handler for uncaught exceptions and remembers the handler it
 * replaced. A crash is first written to the collected log and passed to the optional callback, and
 * only then sent on to that earlier handler. uploadLog sends all collected log sessions, either on
 * the calling thread or on the thread pool. One shared instance holds the application, the earlier
 * handler and the callback.
 */
package com.alibaba.mobileim.utility;

import android.app.Application;
import android.util.Log;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.log.LogHelper;
import com.alibaba.mobileim.log.LogUpload;

/**
 * Uncaught exception handler: records the crash in the collected log, tells the callback, then
 * hands the exception on to the handler that was installed before. Also uploads the collected log.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static CrashHandler sInstance = new CrashHandler();

    private Application mContext;
    /**
     * Null when nothing was installed before init, and then the crash goes no further.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private WXCrashCallBack mCrashCallBack;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Application context) {
        // The context is always updated, even when the handler is already installed.
        mContext = context;
        // Installed once; a second init keeps the handler found the first time.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setCrashCallBack(WXCrashCallBack callBack) {
        mCrashCallBack = callBack;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logged before the earlier handler runs, since that handler may end the process.
        LogHelper.log(Log.ERROR, TAG, IMUtil.getErrorInfoFromException(e));
        if (mCrashCallBack != null) {
            mCrashCallBack.onCrash(t, e);
        }
        // Runs last so that the usual crash handling still follows our own.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * Uploads all collected log sessions; sync runs it on the calling thread, otherwise on the
     * thread pool.
     */
    public void uploadLog(boolean sync) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Without init the channel's application is used.
                LogUpload.uploadLog(LogHelper.getAllLogSession(),
                        mContext != null ? mContext : IMChannel.getApplication());
            }
        };
        if (sync) {
            // Blocks the caller until the upload call returns.
            task.run();
        } else {
            WXThreadPoolMgr.getInstance().doAsyncRun(task);
        }
    }

    public interface WXCrashCallBack {
        void onCrash(Thread t, Throwable e);
    }
}
