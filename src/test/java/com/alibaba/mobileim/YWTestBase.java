/*
 * Boots the SDK fresh for every test and tears it down afterwards. startApp resets the IM server
 * and HTTP state, puts the app key into the manifest meta-data and gives Robolectric a lazily
 * created binder for InetIOService. It then calls YWAPI.init and waits for the binding. stopApp
 * logs out peers and every core still connected, then drains the channel thread. The static
 * helpers await, ok and error make callback-based SDK calls blocking by spinning the main looper,
 * so callbacks posted there run while the test thread waits.
 */
package com.alibaba.mobileim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.WxThreadHandler;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ReadTimes;
import com.alibaba.mobileim.channel.service.InetIOService;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.mobileim.utility.AccountInfoTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.http.HttpStandIn;
import standin.inet.ImServer;
import standin.inet.PeerClient;

/**
 * The app's start, once per test, as an app does it: YWAPI.init(application, appKey) with the
 * local InetIOService bound (Robolectric binds only what it is given), against the IM and HTTP
 * stand-ins; accounts log in through YWIMCore. The channel keeps one logged-in account per
 * process (a second one is refused with 261), so the other side of a job is a PeerClient (peer).
 * Waits keep the main looper running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class YWTestBase {
    /**
     * Also written under the "appkey" meta-data entry in startApp, so both routes into the SDK see
     * the same key.
     */
    public static final String APP_KEY = "test-app-key";
    public static final String PW = "pw-1";
    /**
     * Upper bound in milliseconds for every wait in await, shared by all helpers.
     */
    public static final long WAIT_MS = 15000;
    /** Numbers the accounts of every test: the SDK keeps its database for the whole process. */
    protected static final AtomicInteger ACCOUNTS = new AtomicInteger();

    protected Application app;
    /**
     * Every core made through createIMCore, so stopApp can log each one out.
     */
    private final List<YWIMCore> cores = new ArrayList<YWIMCore>();
    private final List<PeerClient> peers = new ArrayList<PeerClient>();

    @Before
    public void startApp() {
        // Both servers are reset before each test so that no session or queued failure carries
        // over from the previous test.
        ImServer.reset();
        HttpStandIn.start();
        HttpStandIn.reset();
        app = RuntimeEnvironment.getApplication();
        // what the app's own manifest gives: an icon and the app key for the push channel
        app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        Bundle meta = new Bundle();
        meta.putString("appkey", APP_KEY);
        // Written into the package manager's copy of the package, because SDKUtils.getAppMeta
        // reads meta-data through getApplicationInfo with GET_META_DATA.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        // Without this mapping Robolectric's bindService connects to nothing; BoundService delays
        // creating the real service until the binding is used.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InetIOService.class),
                new BoundService());
        YWAPI.init(app, APP_KEY);
        // init binds asynchronously, so await runs the main looper until the channel reports the
        // binding.
        await("service bound", IMChannel::isBoundSuccess);
    }

    @After
    public void stopApp() {
        for (PeerClient p : peers) {
            p.logout();
        }
        // Cores from createIMCore and the kit's own cores are handled in one pass; a core already
        // logged out is idle and skipped.
        List<YWIMCore> all = new ArrayList<YWIMCore>(cores);
        all.addAll(YWAPI.getMultiAccountIMKitMap().values()); // the kit's, logged in by a test
        for (YWIMCore core : all) {
            // also a core forced off: the channel keeps its session until the app logs out
            if (core.getLoginState() != YWLoginState.idle) {
                // ok waits for the logout callback, so a failed logout fails the test during
                // teardown.
                ok(cb -> core.getLoginService().logout(cb));
            }
        }
        // Drained last, so work queued by the logouts cannot run into the next test.
        drainChannelThread();
    }

    /**
     * The binder Robolectric hands to the app's bindService: the system creates the service (after
     * the app's start has loaded the channel) when the binding is first used.
     */
    private final class BoundService extends Binder {
        /**
         * Created by the first queryLocalInterface call and reused afterwards.
         */
        private IBinder binder;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            if (binder == null) {
                // setupService creates and starts InetIOService under Robolectric, and onBind
                // yields its binder.
                binder = Robolectric.setupService(InetIOService.class).onBind(new Intent(app, InetIOService.class));
            }
            // The real binder's local interface is returned, so the channel calls the service
            // object in-process without marshalling.
            return binder.queryLocalInterface(descriptor);
        }
    }

    /** A core made as an app makes one (an open account of the app key), kept for logout at the end. */
    protected YWIMCore createIMCore() {
        YWIMCore core = YWAPI.createIMCore();
        cores.add(core);
        return core;
    }

    /** A new core with this account logged in (onSuccess called). */
    protected YWIMCore login(String userId, String password) {
        YWIMCore core = createIMCore();
        login(core, userId, password);
        return core;
    }

    /** Logs the account in on this core and waits for onSuccess. */
    protected void login(YWIMCore core, String userId, String password) {
        ok(cb -> core.getLoginService().login(YWLoginParam.createLoginParam(userId, password), cb));
    }

    /** The id the IM server knows an account of this app by: the app key's prefix and the user id. */
    protected static String longId(String userId) {
        // For "alice" this is the APP_KEY prefix followed by "alice"; StartAndLoginTest expects
        // the prefix to be eight characters.
        return AccountInfoTools.getPrefix(APP_KEY) + userId;
    }

    /** The account of this app on another device, logged in. */
    protected PeerClient peer(String userId) {
        // The same long id and app id the SDK logs in with, so the server sees the same account on
        // a second device.
        PeerClient p = new PeerClient(longId(userId), WXConstant.APPID.APPID_OPENIM);
        peers.add(p);
        // loginCode carries the server's refusal code into the failure message.
        if (!p.login(PW)) {
            fail("peer login refused: " + p.loginCode());
        }
        return p;
    }

    /** The peer reads its conversation with the user up to this time (seconds). */
    protected static void peerReads(PeerClient peer, String userId, int time) {
        // The contact is the user's long id and the timestamp marks how far the peer has read.
        ReadTimes readTime = new ReadTimes();
        readTime.setContact(longId(userId));
        readTime.setTimestamp(time);
        ImReqMessageRead read = new ImReqMessageRead();
        read.setReadTimes(readTime);
        // The command id and collection type go with the call as given; the call must answer ok.
        assertTrue(peer.call(16777746, read, WXType.MsgCollectionType.Biz_WW_P2P.getValue()).ok);
    }

    /** Waits until the channel's own thread has run all it was given, also what that posted on. */
    protected static void drainChannelThread() {
        // Each round posts a marker to the channel handler and waits for it to run, so everything
        // posted earlier has run by then. A queue that is still not idle means that work posted
        // more, so the round repeats.
        Looper looper = WxThreadHandler.getInstance().getLooper();
        do {
            CountDownLatch done = new CountDownLatch(1);
            WxThreadHandler.getInstance().getHandler().post(done::countDown);
            // await idles the main looper while waiting, so channel-thread work that depends on
            // the main thread can also finish.
            await("channel thread", () -> done.getCount() == 0);
        } while (!looper.getQueue().isIdle());
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds. */
    public static void await(String what, Condition condition) {
        // The deadline is fixed once, so the total wait is WAIT_MS however many rounds run.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            // Runs everything currently due on the main looper, such as callbacks the SDK posted
            // there.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so a condition made true by a queued task is seen in the same
            // round.
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A short sleep lets other threads progress without a busy spin.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of carrying on
                // with the condition unmet.
                throw new AssertionError(e);
            }
        }
    }

    public interface Request {
        void send(IWxCallback callback);
    }

    /** Sends a request and returns the first value of its success result. */
    public static <T> T ok(Request request) {
        // For example, ok(cb -> core.getLoginService().logout(cb)) blocks until the callback and
        // fails the test on onError.
        Answer a = new Answer();
        request.send(a);
        return a.ok();
    }

    /** Sends a request and returns its error code. */
    public static int error(Request request) {
        Answer a = new Answer();
        request.send(a);
        return a.error();
    }

    /** An IWxCallback that keeps its one answer. */
    public static final class Answer implements IWxCallback {
        /**
         * Opens on the first answer; ok() and error() block on it through await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile, because the callback may arrive on a different thread from the waiting test.
         */
        private volatile Object[] result;
        private volatile Integer code;
        private volatile String info;

        @Override
        public void onSuccess(Object... result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onError(int code, String info) {
            this.info = info;
            // A non-null code marks an error; info is written first, so a reader that sees the
            // code also sees its text.
            this.code = code;
            done.countDown();
        }

        @Override
        public void onProgress(int progress) {
        }

        /** The first value of the success result. */
        @SuppressWarnings("unchecked")
        public <T> T ok() {
            await("answer", () -> done.getCount() == 0);
            // A non-null code means onError arrived, and its info becomes the failure message.
            assertNull("request failed: " + info, code);
            // A null or empty result, as from onSuccess() with no arguments, gives null.
            return result == null || result.length == 0 ? null : (T) result[0];
        }

        public int error() {
            await("answer", () -> done.getCount() == 0);
            // A success answer fails here, since code stays null until onError sets it.
            assertNotNull("request did not fail", code);
            return code;
        }
    }
}
