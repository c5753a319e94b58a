/*
 * Runs a Service that queues each start intent onto one background HandlerThread and handles the
 * intents one at a time, in arrival order, through onHandleIntent. onCreate must run first,
 * because it builds the looper and the handler that onStartCommand and onDestroy use. Subclasses
 * do their work only in onHandleIntent, which always runs off the main thread.
 */
package com.alibaba.tcms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Service that handles each start intent in order on its own worker thread. Unlike a one-shot
 * intent service it keeps running after the queue is empty, since the push channel lives in it;
 * it ends only through stopSelf() or the system.
 */
public abstract class TCMSIntentService extends Service {

    private final String name;

    /**
     * Volatile, so values set in onCreate are visible when onStartCommand and onDestroy read them.
     */
    private volatile Looper serviceLooper;

    private volatile ServiceHandler serviceHandler;

    private final class ServiceHandler extends Handler {

        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // After a sticky restart the system may deliver a null intent, so onHandleIntent must
            // accept null.
            onHandleIntent((Intent) msg.obj);
        }
    }

    public TCMSIntentService(String name) {
        super();
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread name carries the subclass's name, so it can be told apart in thread dumps.
        HandlerThread thread = new HandlerThread("TCMSIntentService[" + name + "]");
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        // The start id is stored with the message, but handleMessage reads only the intent.
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        // Sticky, so the system recreates the service after killing it instead of leaving the
        // queue gone.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting drops queued intents that have not started yet; the one being handled runs to
        // its end.
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
