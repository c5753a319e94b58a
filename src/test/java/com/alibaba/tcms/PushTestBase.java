/*
 * Shared start-up and driving for the push-channel tests. setUpPush resets process-wide singletons
 * and PushServer, then installs the app's meta-data. Tests then advance everything through pump:
 * it runs the main looper, delivers every recorded broadcast once to the receivers the manifest
 * declares, and feeds Intents aimed at TCMSService to one lazily created instance, recording each
 * command and target package. await and awaitFor repeat pump until a condition holds or time runs
 * out. offMain and send build on them for blocking calls and replied commands.
 */
package com.alibaba.tcms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.notice.PushNotificationManager;
import com.alibaba.tcms.notice.XPushHandlerThread;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.vconn.VConnListenerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.push.PushServer;

/**
 * Start-up shared by the push-channel tests. The test thread plays the system: it runs the main
 * looper (broadcasts, replies) and hands every Intent sent to TCMSService to one service instance,
 * created at the first one. The app's meta-data (appkey, clientsecret) are test values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {
    static final String APP_KEY = "test-app-key";
    static final String SECRET = "test-client-secret";
    /**
     * The default limit for await. Slower jobs use awaitFor with their own limit.
     */
    private static final long WAIT_MS = 15000;

    protected Application app;
    protected TCMSService service;
    /** The command of every Intent handed to the service, and the package it was sent to, in order. */
    protected final List<String> commands = new ArrayList<String>();
    protected final List<String> hosts = new ArrayList<String>();
    protected final Calls listener = new Calls();
    /** Log lines the app's log monitor got. */
    protected final List<String> monitored = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Passed to onStartCommand and incremented before each use, so the first delivered Intent gets
     * startId 1.
     */
    private int startId;
    /**
     * The index of the next broadcast not yet handed to manifest receivers. It is kept across pump
     * calls, so each broadcast is dispatched exactly once.
     */
    private int delivered;

    /**
     * Singletons outlive a test in the same JVM, so status, listeners and server state are reset
     * before each test.
     */
    @Before
    public void setUpPush() {
        // a fresh process: no server state, no status or listeners of an earlier test
        PushServer.reset();
        TCMSStatusManager.getInstance().setStatus(0);
        VConnListenerManager.getInstance().getTcmConnectedListeners().clear();
        VConnListenerManager.getInstance().getAppInstallListeners().clear();
        TCMListenerManager.getInstance().setTcmListener(null);
        PushLog.initLogLevel(255);
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        Bundle meta = new Bundle();
        meta.putString("appkey", APP_KEY);
        meta.putString("clientsecret", SECRET);
        // Set on the package info the shadow package manager holds, so the SDK's reads of the
        // app's meta-data see appkey and clientsecret.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /**
     * tearDownPush recycles the SDK and the notice manager. It then pumps until
     * XPushHandlerThread's looper is gone, and puts EnvManager back to ONLINE for the next test.
     */
    @After
    public void tearDownPush() {
        XPushManager.getInstance().recycle();
        PushNotificationManager.getInstance(app).recycle();
        await("notice thread ended", () -> XPushHandlerThread.getInstance().getLooper() == null);
        EnvManager.getInstance().setEnvType(TcmsEnvType.ONLINE);
    }

    /** Inits the push SDK as an app does and waits until the app has its client id. */
    protected void initPush() {
        // init returns at once. The status and client id callbacks only arrive as pump delivers
        // the service's Intents and replies.
        XPushManager.getInstance().init(app, listener);
        await("service enabled", () -> listener.has("onServiceStatus", true));
        await("client id", () -> listener.last("onClientIdUpdate") != null);
    }

    /** The service, created (as the system does) at the first Intent sent to it. */
    private TCMSService service() {
        // Created on the first Intent only. splitLogMonitor therefore runs once, against the
        // listener present right after the service's create.
        if (service == null) {
            service = Robolectric.buildService(TCMSService.class).create().get();
            splitLogMonitor();
        }
        return service;
    }

    /**
     * In one process the app's LogMonitorManager is the service's: lines the app receives (on the
     * main thread) go to the app's monitor, the service's own lines to the service's forwarder.
     */
    private void splitLogMonitor() {
        try {
            // mListener is private, so reflection reads the listener that is current now. The new
            // listener sends every line that is not logged on the main thread to it.
            Field f = LogMonitorManager.class.getDeclaredField("mListener");
            f.setAccessible(true);
            final LogMonitorListener forwarder = (LogMonitorListener) f.get(LogMonitorManager.getInstance());
            LogMonitorManager.getInstance().setListener(new LogMonitorListener() {
                @Override
                public void log(int level, String tag, String msg) {
                    // Lines handled on the main looper are the app's and are recorded in
                    // monitored. All others keep their previous route.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        monitored.add(level + "/" + tag + ": " + msg);
                    } else {
                        forwarder.log(level, tag, msg);
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One turn of the system: the main looper (replies, registered receivers), the receivers the
     * manifest declares for each new broadcast, then the Intents sent to the service.
     */
    protected void pump() {
        // the clock moves with the system, so that delayed work (e.g. of a notice thread) comes due
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // The shadow returns every broadcast sent so far. The loop resumes at delivered and stops
        // at a null entry.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        while (delivered < broadcasts.size() && broadcasts.get(delivered) != null) {
            Intent sent = broadcasts.get(delivered++);
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
                try {
                    // Each delivery gets a new receiver instance and a copy of the Intent, so the
                    // recorded broadcast is not altered by onReceive.
                    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(r.activityInfo.name)
                            .getDeclaredConstructor().newInstance();
                    receiver.onReceive(app, new Intent(sent));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Intent intent;
        // Drains all started-service Intents. Those for components other than TCMSService are
        // taken off the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && TCMSService.class.getName().equals(intent.getComponent().getClassName())) {
                // Must come before the field is used below, because it creates the service on the
                // first Intent.
                service();
                commands.add(intent.getStringExtra("command"));
                hosts.add(intent.getComponent().getPackageName());
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * holds may throw. awaitFor turns any exception into an AssertionError, which fails the test.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    protected void await(String what, Condition condition) {
        awaitFor(WAIT_MS, what, condition);
    }

    /**
     * Pumps before each check, so the system always runs at least once. The deadline is tested
     * only after a failed check, so one last check happens at the limit. Turns are spaced 5 ms
     * apart.
     */
    protected void awaitFor(long ms, String what, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a blocking SDK call on a worker thread (as the SDK requires) while the system runs. */
    protected <T> T offMain(Callable<T> call) {
        // The call runs on thread app-worker while await keeps pumping, so the Intents and replies
        // the call waits for get processed. An exception from the worker comes back through get
        // and becomes an AssertionError.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "app-worker").start();
        await("worker call", task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a command to the service with a ResultReceiver and returns its reply: resultCode and data. */
    protected Object[] send(String command) {
        final Object[] reply = new Object[2];
        // With a null handler the result is delivered on the thread that sends it. reply[0] is
        // written last and is what await checks, so the data is in place once it is seen.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply[1] = resultData.getString("data");
                reply[0] = resultCode;
            }
        };
        Intent intent = new Intent(app, TCMSService.class);
        intent.putExtra("command", command);
        intent.putExtra("receiver", receiver);
        // The shadow only records the start. The Intent reaches the service at the next pump,
        // inside the await below.
        app.startService(intent);
        await("reply to " + command, () -> reply[0] != null);
        return reply;
    }

    /** The PushListener calls, in order. */
    static final class Calls implements PushListener {
        /**
         * Guarded by its own lock, since the SDK may call the listener from threads other than the
         * test thread.
         */
        final List<Object[]> list = new ArrayList<Object[]>();

        @Override
        public void onClientIdUpdate(String clientId) {
            add("onClientIdUpdate", clientId);
        }

        @Override
        public void onCustomPushData(Context context, String data) {
            add("onCustomPushData", data);
        }

        @Override
        public void onServiceStatus(boolean enable) {
            add("onServiceStatus", enable);
        }

        private void add(String name, Object arg) {
            synchronized (list) {
                list.add(new Object[] {name, arg});
            }
        }

        /** The argument of the last call of the method so far, or null. */
        Object last(String name) {
            synchronized (list) {
                // Scans from the newest entry, so the most recent call's argument wins.
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i)[0].equals(name)) {
                        return list.get(i)[1];
                    }
                }
                return null;
            }
        }

        /**
         * A null arg matches any argument of a call with that name.
         */
        boolean has(String name, Object arg) {
            synchronized (list) {
                for (Object[] c : list) {
                    if (c[0].equals(name) && (arg == null || arg.equals(c[1]))) {
                        return true;
                    }
                }
                return false;
            }
        }

        void clear() {
            synchronized (list) {
                list.clear();
            }
        }
    }
}
