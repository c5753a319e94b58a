/*
 * Drives DegradeStrategyMgr under Robolectric and checks the code getSDKEnableStatus returns and
 * the sdkStatus values passed to the registered listener. Crash reports go in through onCrash, and
 * login events through handleStartLogin, handleLoginFinish and a broadcast. setUp fills in the
 * IMChannel statics the manager reads, installs a package record and starts a manager. start()
 * builds a fresh manager, waits for its background load and registers the listener. Because
 * records carry over between start() calls, a test can restart the manager to see what is kept.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IDegradeStrategyChangeNotify;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

// instrumented so that its System.currentTimeMillis() follows ShadowSystemClock
@Config(instrumentedPackages = "com.alibaba.mobileim.channel")
@RunWith(RobolectricTestRunner.class)
public class DegradeStrategyMgrTest {
    private static final String SDK_CRASH = "java.lang.NullPointerException at com.alibaba.mobileim.channel.IMChannel";
    private static final String LINK_ERROR = "java.lang.UnsatisfiedLinkError at com.alibaba.mobileim.channel.service.InetIO";

    /**
     * Filled by the listener with each sdkStatus it receives, in order, so a test can see how
     * often a change was reported.
     */
    private final List<Integer> notified = new ArrayList<Integer>();
    // held here: the manager keeps its listener only weakly
    private final IDegradeStrategyChangeNotify notify = new IDegradeStrategyChangeNotify() {
        @Override
        public void onStrategyChangeNotify(int sdkStatus, int appStatus) {
            notified.add(sdkStatus);
        }
    };
    private DegradeStrategyMgr mgr;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(IMChannel.class, "sApp", RuntimeEnvironment.getApplication());
        // The persisted crash count belongs to the version set here;
        // crashCountSurvivesARestartOfTheSameVersionOnly changes it to 3.2.1 and finds the count
        // gone.
        ReflectionHelpers.setStaticField(IMChannel.class, "sImVersionCode", "3.2.0");
        // Matches the app id given to init and the EXTRA_APP_ID carried by the broadcasts.
        IMChannel.sAppId = 1;
        // login timeouts come in by broadcast and count only when this app is new enough
        PackageInfo info = new PackageInfo();
        info.packageName = "com.alibaba.mobileim";
        info.versionCode = 259;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        mgr = start();
    }

    @After
    public void tearDown() {
        IMChannel.sAppId = 0;
    }

    /** A manager as after an app start: its crash records are loaded on a pool thread. */
    private DegradeStrategyMgr start() throws InterruptedException {
        // Builds a new instance through the constructor on each call, so after a restart its state
        // comes only from what the previous instance stored.
        DegradeStrategyMgr m = ReflectionHelpers.callConstructor(DegradeStrategyMgr.class);
        m.init(1, WXType.WXEnvType.online);
        // Polls at most 500 times at 10 ms, about five seconds, and stops early once the field is
        // set. If the field is never set, the test continues anyway.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(m, "mWangXinApkDegradeEventInfo") == null; i++) {
            Thread.sleep(10);
        }
        m.setDegradeChangeNotify(notify);
        return m;
    }

    private void crash(String info, int times) {
        for (int i = 0; i < times; i++) {
            // Each report is a two-element array holding an exception class name and its text;
            // only the text differs between the kinds these tests send.
            mgr.onCrash(new String[] {"java.lang.RuntimeException", info});
        }
    }

    @Test
    public void tenSdkCrashesWithinFiveMinutesDisableTheSdk() {
        crash("java.lang.NullPointerException at org.other.App", 20);
        crash(SDK_CRASH, 9);
        assertEquals(0, mgr.getSDKEnableStatus());
        // Six minutes later the first nine crashes no longer count: nine more still give 0, the
        // tenth gives 4, and notified holds 4 only once.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        crash(SDK_CRASH, 9); // the count starts again
        assertEquals(0, mgr.getSDKEnableStatus());
        crash(SDK_CRASH, 1);
        assertEquals(4, mgr.getSDKEnableStatus());
        assertEquals(Arrays.asList(4), notified);
    }

    @Test
    public void crashCountSurvivesARestartOfTheSameVersionOnly() throws Exception {
        // Nine crashes before the restart plus one after make ten, which shows the count was
        // stored. Once the version changes, a fresh start reports 0.
        crash(SDK_CRASH, 9);
        mgr = start();
        crash(SDK_CRASH, 1);
        assertEquals(4, mgr.getSDKEnableStatus());

        ReflectionHelpers.setStaticField(IMChannel.class, "sImVersionCode", "3.2.1");
        mgr = start();
        assertEquals(0, mgr.getSDKEnableStatus());
    }

    @Test
    public void sixNativeLinkErrorsDisableTheSdk() {
        crash(LINK_ERROR, 5);
        assertEquals(0, mgr.getSDKEnableStatus());
        crash(LINK_ERROR, 1);
        // Five link errors give 0 and the sixth gives 512, a lower limit than the ten needed for
        // ordinary SDK crashes.
        assertEquals(512, mgr.getSDKEnableStatus());
    }

    @Test
    public void twoLoginTimeoutsInADayDisableTheSdkForThatDay() {
        // a login still running a minute on is checked for a timeout, a finished one is not
        mgr.handleStartLogin();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // handleStartLogin posts a task on the main looper for one minute after the current
        // uptime; handleLoginFinish removes it, leaving nothing scheduled.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis()).plusMinutes(1), main.getNextScheduledTaskTime());
        mgr.handleLoginFinish(0);
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
        loginTimeout();
        mgr.handleLoginFinish(0); // a finished login clears the earlier timeout
        // The sequence is one timeout, then a finish that clears it, then a timeout that gives 0
        // and a second one that gives 32. Twenty-five hours later the status is 0 again.
        loginTimeout();
        assertEquals(0, mgr.getSDKEnableStatus());
        loginTimeout();
        assertEquals(32, mgr.getSDKEnableStatus());
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        assertEquals(0, mgr.getSDKEnableStatus());
    }

    private void loginTimeout() {
        Intent intent = new Intent(DegradeStrategyMgr.WANGXING_CRASH_BROADCAST_ACTION);
        intent.putExtra(DegradeStrategyMgr.EXTRA_CRASH_INFO, "loginTimeOutEvent");
        intent.putExtra(DegradeStrategyMgr.EXTRA_APP_ID, 1);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // idle runs the main-looper receiver for the broadcast before the caller checks the
        // status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginRefusedWithCode34DisablesTheSdkAlsoAfterARestart() throws Exception {
        mgr.handleLoginFinish(34);
        assertEquals(16, mgr.getSDKEnableStatus());
        assertEquals(Arrays.asList(16), notified);
        // A freshly started manager still reports 16, so this refusal is stored across the
        // restart.
        assertEquals(16, start().getSDKEnableStatus());
    }

    @Test
    public void nonArmDevicesCannotRunTheSdk() throws Exception {
        String abi = Build.CPU_ABI;
        try {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
            // With CPU_ABI set to x86 a fresh manager reports 2; the finally block restores the
            // real value for later tests.
            assertEquals(2, start().getSDKEnableStatus());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }
}
