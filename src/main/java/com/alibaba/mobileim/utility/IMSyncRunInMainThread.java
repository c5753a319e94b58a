/*
 * Runs a task on the main looper and blocks the calling thread until the task has finished,
 * signalling completion through a flag guarded by this object's monitor.
 */
package com.alibaba.mobileim.utility;

import android.os.Handler;
import android.os.Looper;

public class IMSyncRunInMainThread {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mExecuteFinished;
    public IMSyncRunInMainThread(){

    }
    public void syncRun(final Runnable runnable){
        if(runnable == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                synchronized (IMSyncRunInMainThread.this) {
                    mExecuteFinished = true;
                    IMSyncRunInMainThread.this.notify();
                }
            }
        });
        try{
            synchronized (this) {
                // Looping on the flag guards against spurious wakeups; an interrupt prints the
                // trace and returns, possibly before the task ran.
                while(!mExecuteFinished) {
                    this.wait();
                }
            }

        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

}
