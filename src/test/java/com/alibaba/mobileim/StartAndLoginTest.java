/*
 * Checks, against ImServer and HttpStandIn, what YWAPI.init leaves in place and the login
 * lifecycle of a core. The cases are: a login with show name, server time, reconnection and
 * logout; being forced off by a login on another device; a wrong password followed by the right
 * one; argument checks; a failing prefix lookup; and the kit singleton. Outcomes are read through
 * the ok and error helpers, and connection events through Connection, which queues listener calls
 * so the test can take them by name.
 */
package com.alibaba.mobileim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.Intent;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.gingko.model.provider.WXProvider;
import com.alibaba.mobileim.login.IYWConnectionListener;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.tcms.service.TCMSService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import standin.http.HttpStandIn;
import standin.inet.ImServer;

/** The app's start, an account's login and logout through YWIMCore, the kit. */
public class StartAndLoginTest extends YWTestBase {
    /**
     * Fixed names shared by every test here; stopApp logs each core and peer out after each test.
     */
    private static final String ALICE = "alice";
    private static final String BOB = "bob";

    @Test
    public void initPreparesChannelBindsServiceStartsPushAndOpensProvider() {
        assertSame(app, IMChannel.getApplication());
        assertSame(app, YWChannel.getApplication());
        assertEquals(APP_KEY, YWChannel.getInstance().getAppKey());
        assertEquals(WXConstant.APPID.APPID_OPENIM, YWAPI.getAppId());
        assertTrue(IMChannel.isBoundSuccess());
        // getNextStartedService pops the first startService intent Robolectric recorded, so this
        // must be the push service start issued by init.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(TCMSService.class.getName(), push.getComponent().getClassName());
        assertEquals("xpushnative://xpush/serviceStart", push.getStringExtra("command"));
        assertEquals(app.getPackageName(), push.getStringExtra("appName"));
        // The authority is derived from the package name; acquiring a client proves a provider is
        // registered under exactly that authority.
        assertEquals("content://" + app.getPackageName() + ".aliwxprovider", WXProvider.AUTHORITY_URI.toString());
        ContentProviderClient db = app.getContentResolver().acquireContentProviderClient(WXProvider.AUTHORITY_URI);
        assertNotNull("WXProvider declared under the authority the code computes", db);
        db.close();
    }

    @Test
    public void loginShowNameServerTimeReconnectAndLogout() {
        YWIMCore core = createIMCore();
        Connection connection = new Connection();
        core.addConnectionListener(connection);
        // Taken before login so the server time can be bounded from below.
        long before = System.currentTimeMillis();
        login(core, ALICE, PW);
        assertEquals(YWLoginState.success, core.getLoginState());
        assertTrue(ImServer.isOnline(longId(ALICE)));
        assertEquals(ALICE, core.getLoginUserId());
        assertEquals(longId(ALICE), core.getLongLoginUserId());
        // longId puts the app key's prefix before the user id, and the test pins that prefix at
        // eight characters, so "alice" becomes a 13-character id.
        assertEquals(8, longId(ALICE).length() - ALICE.length());
        assertEquals(ALICE, core.getShowName());
        core.setCurrentUserShowName("Alice A");
        assertEquals("Alice A", core.getShowName());
        long serverTime = core.getServerTime();
        // The lower bound truncates before to whole seconds, allowing a server time of second
        // precision; for example, before = 12345 ms gives a bound of 12000. The upper bound allows
        // one second of drift.
        assertTrue(serverTime >= before / 1000 * 1000 && serverTime <= System.currentTimeMillis() + 1000);
        // BOB stays online so the end of the test can show that logging ALICE out leaves other
        // accounts connected.
        peer(BOB);

        // Dropping and restoring reachability makes the client reconnect, and the listener must
        // report both phases.
        ImServer.setReachable(longId(ALICE), false);
        ImServer.setReachable(longId(ALICE), true);
        connection.next("onReConnecting");
        connection.next("onReConnected");
        assertEquals(YWLoginState.success, core.getLoginState());

        // A logout is an orderly disconnect: code 0, state idle and an empty login user id.
        ok(cb -> core.getLoginService().logout(cb));
        assertEquals(0, connection.next("onDisconnect").code);
        assertEquals(YWLoginState.idle, core.getLoginState());
        assertEquals("", core.getLoginUserId());
        // The server may register the logout after the callback has fired, hence a wait rather
        // than an assertion.
        await("alice off line", () -> !ImServer.isOnline(longId(ALICE)));
        assertTrue(ImServer.isOnline(longId(BOB)));
    }

    @Test
    public void loginOnAnotherDeviceForcesDisconnect() {
        YWIMCore core = login(ALICE, PW);
        Connection connection = new Connection();
        core.addConnectionListener(connection);
        // The same account logs in on another device, which must push the core off.
        peer(ALICE);
        Connection.Call kicked = connection.next("onDisconnect");
        // -3 with this text is what the core's listener receives when it is forced off.
        assertEquals(-3, kicked.code);
        assertEquals("logged in on another device", kicked.info);
        // Only "not success" is asserted; the exact state after being forced off is left open.
        assertFalse(core.getLoginState() == YWLoginState.success);
        // After being forced off, the core must still accept a login of another account, with no
        // duplicate success.
        assertEquals("another user logs in on this core once", 1, successes(core, BOB));
    }

    @Test
    public void wrongPasswordEndsInOnErrorThenTheRightOneLogsIn() {
        // Logging the peer in and out leaves the account registered with PW, so "wrong" is a real
        // password mismatch and not an unknown user.
        peer(ALICE).logout(); // the account exists with its password
        YWIMCore core = createIMCore();
        Connection connection = new Connection();
        core.addConnectionListener(connection);
        int code = error(cb -> core.getLoginService().login(YWLoginParam.createLoginParam(ALICE, "wrong"), cb));
        assertEquals(WXConstant.LOGONTYPE.LOGON_FAIL_INVALIDPWD, code);
        // A rejected password also fires onDisconnect, with -253.
        assertEquals(-253, connection.next("onDisconnect").code);
        assertFalse(ImServer.isOnline(longId(ALICE)));
        assertEquals("another user logs in on this core once", 1, successes(core, BOB));
        // Logging out after the failure returns the core to idle, so the next login is accepted.
        ok(cb -> core.getLoginService().logout(cb));

        login(core, ALICE, PW);
        assertEquals(YWLoginState.success, core.getLoginState());
    }

    /** Logs the user in on this core and counts the successes that come within two seconds. */
    private int successes(YWIMCore core, String userId) {
        // Atomic, because the callback may run on a thread other than the waiting test.
        AtomicInteger successes = new AtomicInteger();
        core.getLoginService().login(YWLoginParam.createLoginParam(userId, PW), new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                successes.incrementAndGet();
            }

            @Override
            public void onError(int code, String info) {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // First wait for one success, then keep the main looper running two more seconds so that a
        // repeated onSuccess would also be counted.
        await("login", () -> successes.get() > 0);
        long end = System.currentTimeMillis() + 2000;
        // await keeps idling the main looper until the deadline passes, unlike Thread.sleep, which
        // would hold back late callbacks.
        await("later answers", () -> System.currentTimeMillis() > end);
        return successes.get();
    }

    @Test
    public void loginArgumentsAreCheckedBeforeAnyNetwork() {
        YWIMCore core = createIMCore();
        // An empty password fails with code 6, before any server contact.
        assertEquals(6, error(cb -> core.getLoginService().login(YWLoginParam.createLoginParam(ALICE, ""), cb)));
        login(core, ALICE, PW);
        // another user on a core that is logged in: logout first
        assertEquals(-4, error(cb -> core.getLoginService().login(YWLoginParam.createLoginParam(BOB, PW), cb)));
        // The refused second login leaves ALICE's session untouched.
        assertEquals(ALICE, core.getLoginUserId());
    }

    @Test
    public void withoutAPrefixForTheAppKeyNoAccountIsMade() {
        // A key unique to this run, unlike APP_KEY.
        String key = "key-" + System.nanoTime();
        YWAPI.init(app, key);
        for (int i = 0; i < 4; i++) { // the target keys' lookup and the account's own, each tried twice
            // With fewer queued failures a retry would obtain the prefix and the login below would
            // succeed.
            HttpStandIn.failNext("/getprefix", 0, 500);
        }
        YWIMCore core = createIMCore();
        // Without a prefix the login fails with code 0 and the core stays idle.
        assertEquals(0, error(cb -> core.getLoginService().login(YWLoginParam.createLoginParam(ALICE, PW), cb)));
        assertEquals(YWLoginState.idle, core.getLoginState());
    }

    @Test
    public void imKitInstanceIsTheKitOfTheApp() {
        Object kit = YWAPI.getIMKitInstance();
        assertTrue(kit instanceof YWIMKit);
        // Two calls return the same object, so the kit is created once.
        assertSame(kit, YWAPI.getIMKitInstance());
        assertNotNull(((YWIMKit) kit).getIMCore());
    }

    /** The calls of a connection listener, in order. */
    static final class Connection implements IYWConnectionListener {
        /**
         * An immutable record of one listener call; code is 0 and info null for the reconnect
         * events.
         */
        static final class Call {
            final String name;
            final int code;
            final String info;

            Call(String name, int code, String info) {
                this.name = name;
                this.code = code;
                this.info = info;
            }
        }

        /**
         * Guarded by the Connection's lock, because listener calls may arrive on other threads.
         */
        private final List<Call> calls = new ArrayList<Call>();

        @Override
        public synchronized void onDisconnect(int code, String info) {
            calls.add(new Call("onDisconnect", code, info));
        }

        @Override
        public synchronized void onReConnecting() {
            calls.add(new Call("onReConnecting", 0, null));
        }

        @Override
        public synchronized void onReConnected() {
            calls.add(new Call("onReConnected", 0, null));
        }

        /** Takes the first call of this name, waiting for it. */
        Call next(String name) {
            // A one-element array lets the lambda hand out the call it found, since captured
            // locals must be effectively final.
            Call[] found = new Call[1];
            // take removes what it returns, so two next("onDisconnect") calls need two separate
            // disconnects.
            await(name, () -> (found[0] = take(name)) != null);
            return found[0];
        }

        private synchronized Call take(String name) {
            // The earliest matching call wins; calls of other names stay queued for later next
            // calls.
            for (int i = 0; i < calls.size(); i++) {
                if (calls.get(i).name.equals(name)) {
                    return calls.remove(i);
                }
            }
            return null;
        }
    }
}
