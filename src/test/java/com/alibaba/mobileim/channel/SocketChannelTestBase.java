/*
 * Prepares the socket channel for the job tests, tears it down afterwards and supplies blocking
 * helpers. startChannel resets ImServer and prepares IMChannel. It binds an InetIOService built by
 * Robolectric and waits for the bind, then creates the ego account and a MessageDispatcher whose
 * six callback kinds all feed one recording proxy. Tests then use login(), peer(), ok() and
 * error(), which block by running the main looper through await until an answer arrives or ten
 * seconds pass. stopChannel logs out the peers and the account, then drains the channel thread so
 * no queued work reaches the next test.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IContactCallback;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IMessgaeReadedCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.IRoomMessageCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.InetIOService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/**
 * Start-up shared by the socket-job tests: the channel prepared and bound to the local
 * InetIOService (the native library's stand-in behind it), an account with a MessageDispatcher
 * whose callbacks all land in one event list, and waits that keep the main looper running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SocketChannelTestBase {
    static final String ALICE = "cnhhupanalice";
    static final String BOB = "cnhhupanbob";
    static final String PW = "pw-1";
    static final int APP_ID = 65;
    /** The reqBizId of a request, which the channel hands on as its timeout in seconds. */
    static final int TIMEOUT = 10;
    /**
     * Ten seconds, the limit of every await.
     */
    private static final long WAIT_MS = 10000;
    /**
     * Seeded from the clock so message ids differ between runs. incrementAndGet keeps them unique
     * within one run.
     */
    private static final AtomicLong MSG_IDS = new AtomicLong(System.currentTimeMillis());

    protected final SocketChannel channel = SocketChannel.getInstance();
    protected Application app;
    protected EgoAccount ego;
    protected MessageDispatcher dispatcher;
    protected final Events events = new Events();
    private final List<PeerClient> peers = new ArrayList<PeerClient>();

    @Before
    public void startChannel() {
        ImServer.reset();
        app = RuntimeEnvironment.getApplication();
        IMChannel.prepare(app, WXType.WXEnvType.online, APP_ID, "x");
        InetIOService service = Robolectric.setupService(InetIOService.class);
        // Robolectric does not start a bound service by itself. Registering this service's binder
        // for the component makes the bind below receive it directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InetIOService.class),
                service.onBind(new Intent(app, InetIOService.class)));
        IMChannel.getInstance().bindLocalInetService();
        await("service bound", () -> IMChannel.isBoundSuccess() && IMChannel.getIInetIO() != null);
        ego = IMChannel.createEgoAccount(ALICE);
        ego.getLoginParam().setPwdType(WXType.WXPwdType.password);
        ego.getLoginParam().setPassword(PW);
        dispatcher = new MessageDispatcher(ego, app);
        // One proxy implements all six interfaces, so every cast below succeeds and every callback
        // lands in the same ordered list.
        Object recorder = events.recorder();
        dispatcher.addLoginNotify((ILoginCallback) recorder);
        dispatcher.addMessageCallback((IP2PMessageCallback) recorder);
        dispatcher.addMessageReadCallback((IMessgaeReadedCallback) recorder);
        dispatcher.addTribeMsgCallback((ITribeMessageCallback) recorder);
        dispatcher.addRoomMsgCallback((IRoomMessageCallback) recorder);
        dispatcher.addContactCallback((IContactCallback) recorder);
    }

    @After
    public void stopChannel() {
        for (PeerClient p : peers) {
            p.logout();
        }
        // Skipped for tests that never logged in, where the state is still idle.
        if (ego != null && ego.getLoginState() != WXType.WXLoginState.idle) {
            channel.logout(ego);
            await("logged out", () -> ego.getLoginState() == WXType.WXLoginState.idle);
        }
        // Drained last, so tasks the logout posted have finished before the next test resets the
        // server.
        drainChannelThread();
    }

    /** Logs the account in and waits until the login's offline-message pull has ended. */
    protected void login() {
        channel.login(ego, dispatcher, null);
        // Each next() call removes the first event of its name. Other events stay in the list for
        // later calls.
        events.next("onLoginSuccess");
        events.next("onFinishPushOfflineMsg");
    }

    /** A second account on another device, logged in. */
    protected PeerClient peer(String account) {
        return peer(account, APP_ID);
    }

    /** An account on another device running the app of appId, logged in. */
    protected PeerClient peer(String account, int appId) {
        PeerClient p = new PeerClient(account, appId);
        peers.add(p);
        if (!p.login(PW)) {
            // Ends the test with the server's refusal code.
            fail("peer login refused: " + p.loginCode());
        }
        return p;
    }

    static MessageItem text(String content) {
        MessageItem m = new MessageItem(MSG_IDS.incrementAndGet());
        m.setSubType(0);
        m.setContent(content);
        m.setAuthorName(ALICE);
        // Seconds, the same unit as the sync window built from server time in HttpJobsTest.
        m.setTime(System.currentTimeMillis() / 1000);
        return m;
    }

    /** Waits until the channel's own thread has run all it was given, also what that posted on. */
    static void drainChannelThread() {
        Looper looper = WxThreadHandler.getInstance().getLooper();
        // A posted latch that has counted down proves that everything queued before it has run.
        // The loop repeats while the queue still holds messages, which covers work the drained
        // tasks posted themselves.
        do {
            CountDownLatch done = new CountDownLatch(1);
            WxThreadHandler.getInstance().getHandler().post(done::countDown);
            await("channel thread", () -> done.getCount() == 0);
        } while (!looper.getQueue().isIdle());
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds. */
    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            // Idles the main looper before each check, so callbacks posted to the main thread run
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // The deadline is tested after the condition, so a condition that holds in the last
            // round still passes.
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

    interface Request {
        void send(IWxCallback callback);
    }

    /** Sends a request and returns the first value of its success result. */
    static <T> T ok(Request request) {
        // send() may answer on another thread, so Answer waits on its latch through await.
        Answer a = new Answer();
        request.send(a);
        return a.ok();
    }

    /** Sends a request and returns its error code. */
    static int error(Request request) {
        Answer a = new Answer();
        request.send(a);
        return a.error();
    }

    /** An IWxCallback that keeps its one answer. */
    static final class Answer implements IWxCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile: written by the callback's thread and read by the test thread once the latch is
         * down.
         */
        private volatile Object[] result;
        private volatile Integer code;

        @Override
        public void onSuccess(Object... result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onError(int code, String info) {
            this.code = code;
            done.countDown();
        }

        @Override
        public void onProgress(int progress) {
        }

        /** The first value of the success result. */
        @SuppressWarnings("unchecked")
        <T> T ok() {
            await("answer", () -> done.getCount() == 0);
            // Any error code fails the test with "request failed".
            assertNull("request failed", code);
            // A success with no values gives null.
            return result == null || result.length == 0 ? null : (T) result[0];
        }

        int error() {
            await("answer", () -> done.getCount() == 0);
            assertNotNull("request did not fail", code);
            return code;
        }
    }

    /** One call of a dispatcher callback. */
    static final class Event {
        final String name;
        final Object[] args;

        Event(String name, Object[] args) {
            this.name = name;
            // A proxy receives null args for methods without parameters. Replacing them with an
            // empty array keeps arg() and toString() free of null.
            this.args = args == null ? new Object[0] : args;
        }

        @SuppressWarnings("unchecked")
        <T> T arg(int i) {
            return (T) args[i];
        }

        @Override
        public String toString() {
            return name + java.util.Arrays.deepToString(args);
        }
    }

    /** The calls of every callback the dispatcher hands on to, in order. */
    static final class Events {
        private final List<Event> list = new ArrayList<Event>();

        Object recorder() {
            Class<?>[] types = {ILoginCallback.class, IP2PMessageCallback.class, IMessgaeReadedCallback.class,
                    ITribeMessageCallback.class, IRoomMessageCallback.class, IContactCallback.class};
            // hashCode, equals and toString are answered here instead of recorded, so storing or
            // comparing the proxy adds nothing to the list.
            return Proxy.newProxyInstance(getClass().getClassLoader(), types, (proxy, method, args) -> {
                switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "events";
                default:
                    synchronized (list) {
                        list.add(new Event(method.getName(), args));
                    }
                    // Callbacks that return boolean get true, because returning null for a
                    // primitive return type would throw.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });
        }

        /** Takes the first call of this name, waiting for it. */
        Event next(String name) {
            Event[] found = new Event[1];
            // The lambda stores the match as a side effect, because await returns nothing.
            await(name, () -> (found[0] = take(name)) != null);
            return found[0];
        }

        private Event take(String name) {
            synchronized (list) {
                // Only the first match is taken and removed, so several events of one name come
                // out one at a time in arrival order.
                for (Iterator<Event> it = list.iterator(); it.hasNext();) {
                    Event e = it.next();
                    if (e.name.equals(name)) {
                        it.remove();
                        return e;
                    }
                }
                return null;
            }
        }
    }
}
