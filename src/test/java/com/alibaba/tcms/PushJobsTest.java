/*
 * Exercises each job of the push channel end to end. Every test drives the SDK the way an app
 * would, mostly through XPushManager and VConnManager. PushTestBase's pump then hands the
 * resulting Intents to the single TCMSService instance. The test checks the outcome in PushServer,
 * in the recorded PushListener calls, in preferences, in notifications or in the uploaded log
 * files. Blocking SDK calls go through offMain so the test thread stays free to run the main
 * looper. Asynchronous results are polled with await or awaitFor, which pump on every turn, and
 * most tests first call initPush to wait for an enabled service and a client id.
 */
package com.alibaba.tcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.alibaba.tcms.client.ClientRegInfo;
import com.alibaba.tcms.client.SDKHelper;
import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.env.TcmsEnvType;
import com.alibaba.tcms.env.TestEnv;
import com.alibaba.tcms.env.YWEnvManager;
import com.alibaba.tcms.env.YWEnvType;
import com.alibaba.tcms.parser.ClientRegInfoParser;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.track.operator.LogClickedOperator;
import com.alibaba.tcms.track.operator.LogTrackOperator;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.util.CallJavaNode;
import com.alibaba.util.JNIUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

import org.junit.Test;

import standin.http.HttpStandIn;
import standin.push.PushNative;
import standin.push.PushServer;

/** One test per job of the push channel, from the app's calls through TCMSService to the stand-in server. */
public class PushJobsTest extends PushTestBase {

    /**
     * Covers the service start path. While a second host app is installed and registered earlier,
     * that app is elected to host the service. Once it is removed, this app hosts, and initPush
     * logs in and gets a client id. The test ends with a heartbeat and a stop.
     */
    @Test
    public void startElectsTheHostConnectsLogsInAndStops() {
        // another app on the device hosts the push service and registered first: it is elected
        String other = "com.example.pushhost";
        // Makes PackageManager report a package that exports TCMSService, so it counts as a
        // possible host.
        installHost(other);
        ClientRegInfo otherInfo = new ClientRegInfo();
        // A registration record written straight into PersistManager under the key the SDK reads,
        // packed by ClientRegInfoParser. With regTime 1 it appears registered before this app.
        otherInfo.clientPriority = 14403237;
        otherInfo.appKey = "other-app-key";
        otherInfo.regTime = 1L;
        PersistManager.getInstance().putString(app, "XPUSH_SDK_INFO_V1",
                ClientRegInfoParser.getInstance().packData(Collections.singletonMap(other, otherInfo)));

        // the IM channel's way: a connection listener only
        final AtomicInteger connected = new AtomicInteger();
        VConnManager.getInstance().init(app, new ChannelConnectionListener() {
            @Override
            public void channelConnectSuccess() {
                connected.incrementAndGet();
            }

            @Override
            public void channelConnectFails() {
            }
        }, null);
        // await pumps on every turn, so the serviceStart Intent raised by init is delivered to the
        // service while this waits.
        await("channel connected", () -> connected.get() > 0);
        assertTrue(commands.get(0).startsWith("xpushnative://xpush/serviceStart"));
        // hosts holds the target package of each Intent in order, so the first start was addressed
        // to the other app.
        assertEquals(other, hosts.get(0));
        // once it is gone, this app hosts the service
        shadowOf(app.getPackageManager()).deletePackage(other);
        // Read right after the removal with no pump in between. The status is 3, and getAppName
        // now resolves APP_KEY to this app's own package.
        assertEquals(3, TCMSStatusManager.getInstance().getStatus());
        assertEquals(app.getPackageName(), SDKHelper.getAppName(app, APP_KEY));
        // No device is online at PushServer yet: the connection made by the listener-only init did
        // not include a login.
        assertNull(PushServer.onlineDevice());

        // the push SDK's way: on connection it starts the service again with login
        initPush();
        // The latest start Intent, which initPush triggered, was addressed to this app's own
        // package.
        assertEquals(app.getPackageName(), hosts.get(hosts.size() - 1));
        // The removed app's registration record is no longer returned.
        assertNull(SDKHelper.getClient(app, other));
        String device = PushServer.onlineDevice();
        assertNotNull(device);
        // The parameters sent at login identify the device's OS as android.
        assertEquals("android", PushServer.deviceParams(device).get("os"));
        assertTrue(TCMSStatusManager.getInstance().isLogined());
        // Login also leaves a client id under app key "1", besides the one under APP_KEY.
        assertNotNull("default client id", PushServer.clientId("1"));
        // The id handed to the app's listener is exactly the one the server holds for APP_KEY.
        assertEquals(PushServer.clientId(APP_KEY), listener.last("onClientIdUpdate"));
        // After login the native side holds a heartbeat interval of 120.
        assertEquals(120, PushNative.heartbeatInterval());

        // Exactly one heartbeat is expected, so login itself must not have counted as one.
        VConnManager.getInstance().sendHeartbeat();
        await("heartbeat", () -> PushServer.heartbeats() == 1);

        // Stopping ends with the service stopping itself, which the Robolectric shadow records as
        // stopped by self.
        XPushManager.getInstance().stopService();
        await("service stopped", () -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * Checks three things. getClientId answers from the cache. unRegClientId removes the id on the
     * server. A later call that finds no id on the server gets a new id, tells the app, and still
     * succeeds.
     */
    @Test
    public void clientIdIsCachedRepairedAfterServerCode310AndUnregistered() {
        initPush();
        String first = (String) listener.last("onClientIdUpdate");
        // Counts the Intents sent so far. An unchanged count after getClientId proves the cached
        // answer reached no service.
        int sent = commands.size();
        assertEquals(first, offMain(() -> XPushManager.getInstance().getClientId()).getData());
        assertEquals("cached: no request", sent, commands.size());

        // offMain is needed because these SDK calls block until the service replies.
        assertTrue(offMain(() -> XPushManager.getInstance().unRegClientId()).getData());
        assertNull(PushServer.clientId(APP_KEY));

        // the server has no client id for the app: the service fetches one, tells the app, retries
        assertTrue(offMain(() -> XPushManager.getInstance().setTag("news")).getData());
        // setTag succeeded although the server had no id. The service fetched a fresh one, which
        // must differ from the first.
        final String second = PushServer.clientId(APP_KEY);
        assertNotEquals(first, second);
        // The listener is told of the new id asynchronously, so the test waits for it.
        await("client id update", () -> second.equals(listener.last("onClientIdUpdate")));
        // The new id is also persisted in the default shared preferences. The empty default only
        // keeps the comparison free of null.
        assertEquals(second, PreferenceManager.getDefaultSharedPreferences(app).getString("push_client_id_key", ""));
        // The tag was applied after the repair and is the app's only tag.
        assertEquals(Collections.singleton("news"), PushServer.tags(APP_KEY));
    }

    /**
     * Checks that setTag and bindAlias make a pushed message reach this device, and that unsetting
     * them stops it. disablePush turns off delivery on the server and marks the local client
     * record.
     */
    @Test
    public void tagsAliasesAndAppStatus() {
        initPush();
        XPushManager push = XPushManager.getInstance();
        assertTrue(offMain(() -> push.setTag("sports")).getData());
        assertTrue(offMain(() -> push.bindAlias("alice")).getData());
        // pushToTag and pushToAlias return the number of devices reached: 1 here is this device,
        // and 0 below is none.
        assertEquals(1, PushServer.pushToTag(APP_KEY, "sports", "{\"type\":9}"));
        assertEquals(1, PushServer.pushToAlias(APP_KEY, "alice", "{\"type\":9}"));

        assertTrue(offMain(() -> push.unsetTag("sports")).getData());
        assertTrue(offMain(() -> push.unbindAlias("alice")).getData());
        assertEquals(0, PushServer.pushToTag(APP_KEY, "sports", "{\"type\":9}"));
        assertEquals(0, PushServer.pushToAlias(APP_KEY, "alice", "{\"type\":9}"));

        // Disabling flips the server flag and the client record's disable flag. A plain push then
        // reaches no device until enablePush restores both.
        assertTrue(offMain(push::disablePush).getData());
        assertFalse(PushServer.isPushEnabled(APP_KEY));
        assertTrue(SDKHelper.getClient(app, app.getPackageName()).isDisable());
        assertEquals(0, PushServer.push(APP_KEY, "{\"type\":9}"));
        assertTrue(offMain(push::enablePush).getData());
        assertTrue(PushServer.isPushEnabled(APP_KEY));
        assertFalse(SDKHelper.getClient(app, app.getPackageName()).isDisable());
    }

    @Test
    public void serviceTimeConnectStatusDebugAndEnvironment() {
        // Checks service time and status, the debug level, and environment switching. A release
        // build ignores switches; a debuggable one applies and persists them.
        initPush();
        // Bracketing the call with two clock reads proves the service time is the current time,
        // not a stale or zero value.
        long before = System.currentTimeMillis();
        long time = offMain(() -> XPushManager.getInstance().getServiceTime());
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // getTcmsStatus answers 1 once initPush has finished.
        assertEquals(1, (int) offMain(() -> VConnManager.getInstance().getTcmsStatus()));

        // setDebug is not awaited by the SDK, so the test polls the level the native side
        // received.
        XPushManager.getInstance().setDebug(1);
        await("debug level", () -> PushNative.debugLevel() == 1);

        // a release build keeps its environment: the service ignores the switch
        XPushManager.getInstance().switchEnv(TcmsEnvType.TEST);
        // The app side reports TEST at once, and the command sent to the service carries the TEST
        // switch.
        assertEquals(TcmsEnvType.TEST, XPushManager.getInstance().getCurrentEnv());
        await("switch sent", () -> commands.contains("xpushnative://xpush/switchEnv?1"));
        // The reply's result code is 0 for getConnectStatus.
        assertEquals(0, (int) (Integer) send("xpushnative://xpush/getConnectStatus?")[0]);
        // Inside the service EnvManager is still ONLINE: the release build ignored the switch.
        assertEquals(TcmsEnvType.ONLINE, EnvManager.getInstance().getCurrentEnvType());
        // YWEnvManager.prepare is also ignored while the app is not debuggable.
        YWEnvManager.prepare(app, YWEnvType.TEST);
        assertEquals(YWEnvType.ONLINE, YWEnvManager.getEnv());

        // a debug build switches
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The finally block clears FLAG_DEBUGGABLE again, because the application object outlives
        // this test.
        try {
            YWEnvManager.prepare(app, YWEnvType.TEST);
            assertEquals(YWEnvType.TEST, YWEnvManager.getEnv());
            assertTrue(EnvManager.getInstance().getEnv() instanceof TestEnv);
            // The switch is persisted as TCMS_ENV 1. The -1 default tells a missing value apart
            // from a stored one.
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("TCMS_ENV", -1));
        } finally {
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    public void pushedDataReachesTheAppAsDataOrNotice() throws Exception {
        // HttpStandIn is started and cleared, so the icon URL below resolves and files from an
        // earlier test do not count.
        HttpStandIn.start();
        HttpStandIn.reset();
        initPush();
        // A type 0 push with data reaches the app unchanged through onCustomPushData. The call
        // returns 1 because one device is online.
        assertEquals(1, PushServer.push(APP_KEY, "{\"type\":0,\"data\":\"hello\"}"));
        await("custom data", () -> listener.has("onCustomPushData", "hello"));

        // An 8 by 8 PNG is served at the returned URL as the notice's large icon.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        String iconUrl = HttpStandIn.putFile("upload.push.example", "icon.png", "image/png", png.toByteArray());
        // The action's query is URL-encoded. Tapping the notice decodes "order%3D7" to "order=7",
        // which the app receives as custom data.
        PushServer.push(APP_KEY, notice("Order", "shipped", "tcms://openapp?order%3D7", iconUrl));
        Notification order = awaitNotice("Order");
        assertEquals("shipped", order.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A non-null large icon proves the service downloaded the icon from iconUrl.
        assertNotNull("icon fetched", order.getLargeIcon());
        // Sending contentIntent plays the tap. The following await pumps the resulting broadcast
        // to the receiver the manifest declares.
        order.contentIntent.send();
        await("tap hands the action's data to the app", () -> listener.has("onCustomPushData", "order=7"));

        // An openurl action carries an encoded http URL and no icon.
        PushServer.push(APP_KEY, notice("News", "read on", "tcms://openurl?http%3A%2F%2Fnews.example%2F1", null));
        Notification news = awaitNotice("News");
        news.contentIntent.send();
        final Intent[] view = new Intent[1];
        // The activity is stored inside the condition because getNextStartedActivity consumes it.
        await("url view", () -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("http://news.example/1", view[0].getDataString());
        // clearing a notice acks that notice's own message
        assertNotEquals(shadowOf(order.deleteIntent).getSavedIntent().getExtras().get("xpush_msg_id"),
                shadowOf(news.deleteIntent).getSavedIntent().getExtras().get("xpush_msg_id"));
    }

    /**
     * Checks event logging and the server's log commands. A committed event is written to the
     * level-1 log file and uploaded on request. The debug-log command routes service log lines to
     * the app's monitor and to captured files, and switching it off uploads them. An app-side
     * uploadLogFile captures for a while, then posts the result.
     */
    @Test
    public void logsEventsAndRemoteCommands() throws Exception {
        HttpStandIn.start();
        HttpStandIn.reset();
        initPush();
        // The properties end up inside the event's JSON line, as "screen":"chat".
        final Properties props = new Properties();
        props.setProperty("screen", "chat");
        // The lambda returns null only because offMain takes a Callable.
        offMain(() -> {
            XPushManager.getInstance().commitEvent(1, "open", "home", "a1", "a2", "a3", props, false, null);
            return null;
        });
        // Level 1 events land in the file 1.log in LogClickedOperator's log directory.
        final File events = new File(LogClickedOperator.getInstance().getLogFileDir(), "1.log");
        await("event written", () -> events.exists() && read(events).contains("\"eventId\":\"open\""));
        assertTrue(read(events).contains("\"screen\":\"chat\""));

        // the server asks for the level-1 event file
        PushServer.push("1", command(1, 0));
        // Commands are pushed to app key "1". uploaded("1_") gunzips every upload whose name
        // starts with "1_". The 45 s limit leaves room for a delayed upload.
        awaitFor(45000, "event file uploaded", () -> uploaded("1_").contains("\"eventId\":\"open\""));

        // and switches the debug log on: the service's lines reach the app's log monitor
        PushServer.push("1", command(3, 0));
        // The directory where LogTrackOperator stores captured log lines.
        final File logcat = LogTrackOperator.getInstance().getLogFileDir();
        // Each turn sends a fresh getConnectStatus so new service lines keep appearing. The
        // condition needs both the main-thread monitor copy and a captured file copy.
        await("log monitor and capture", () -> {
            send("xpushnative://xpush/getConnectStatus?");
            return monitoredContains("getConnectStatus") && dirContains(logcat, "getConnectStatus");
        });
        // then off, with the captured log uploaded
        PushServer.push("1", command(3, 1));
        await("push log uploaded", () -> uploaded("3_").contains("getConnectStatus"));

        // the app asks for the log: captured for 30 s, then packed and posted
        XPushManager.getInstance().uploadLogFile();
        // next[0] throttles the probe to one send per second. The "while-capturing" query marks
        // lines logged during this capture, so they cannot be confused with the earlier 3_ upload.
        final long[] next = {0};
        awaitFor(45000, "log file uploaded", () -> {
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                send("xpushnative://xpush/getConnectStatus?while-capturing");
            }
            return uploaded("3_").contains("getConnectStatus?while-capturing");
        });
        // Confirms the app's request reached the service as a fileLogUpload command.
        assertTrue(commands.contains("xpushnative://xpush/fileLogUpload?"));
    }

    /**
     * Plays the native side. Each CallJavaNode names a cmd plus arguments in a1, a2, s1, i1 and
     * l1. JNIUtil.callJavaFunc runs the Java handler for that cmd, which writes results into ra1,
     * rcode or rl1.
     */
    @Test
    public void nativeSideCallsIntoJava() throws Exception {
        // cmd 1 returns the MD5 digest of a1 in ra1.
        CallJavaNode md5 = node(1);
        md5.a1 = "abc".getBytes(StandardCharsets.UTF_8);
        JNIUtil.callJavaFunc(md5);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(md5.a1), md5.ra1);

        // cmd 2 encrypts a1 with the Base64 X.509 public key in s1. Decrypting with the matching
        // private key under PKCS#1 padding must give a1 back.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        CallJavaNode rsa = node(2);
        rsa.a1 = "session-key-0123".getBytes(StandardCharsets.UTF_8);
        rsa.s1 = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        JNIUtil.callJavaFunc(rsa);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(rsa.a1, cipher.doFinal(rsa.ra1));

        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // cmds 3 and 4 encrypt and decrypt with the 16-byte key in a1, tried under both i1 values.
        // The ciphertext must differ from the text, and decryption must restore it.
        for (int mode : new int[] {1, 0}) {
            CallJavaNode enc = node(3);
            enc.a1 = key;
            enc.a2 = "sixteen byte txt".getBytes(StandardCharsets.UTF_8);
            enc.i1 = mode;
            JNIUtil.callJavaFunc(enc);
            assertFalse(Arrays.equals(enc.a2, enc.ra1));
            CallJavaNode dec = node(4);
            dec.a1 = key;
            dec.a2 = enc.ra1;
            dec.i1 = mode;
            JNIUtil.callJavaFunc(dec);
            assertArrayEquals(enc.a2, dec.ra1);
        }

        // cmd 7 with no arguments set answers rcode 1.
        CallJavaNode inactive = node(7);
        JNIUtil.callJavaFunc(inactive);
        assertEquals(1, inactive.rcode);
        // cmd 11 with key "k" and value 5 answers rl1 0.
        CallJavaNode stored = node(11);
        stored.s1 = "k";
        stored.l1 = 5;
        JNIUtil.callJavaFunc(stored);
        assertEquals(0, stored.rl1);
        // An unhandled cmd does not throw and leaves ra1 null.
        CallJavaNode unknown = node(99);
        JNIUtil.callJavaFunc(unknown);
        assertNull(unknown.ra1);
    }

    /**
     * The ServiceInfo and the PackageInfo share one ApplicationInfo. An exported TCMSService entry
     * is what makes the package show up when the SDK queries for hosts.
     */
    private void installHost(String packageName) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = TCMSService.class.getName();
        service.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        service.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static CallJavaNode node(int cmd) {
        CallJavaNode n = new CallJavaNode();
        n.cmd = cmd;
        return n;
    }

    /**
     * Builds a type 1 notice message. Its data field is a JSON object serialised to a string, not
     * a nested object. The icon key is left out when null rather than written as null.
     */
    private static String notice(String title, String content, String action, String icon) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject();
        data.put("title", title);
        data.put("content", content);
        data.put("action", action);
        if (icon != null) {
            data.put("icon", icon);
        }
        return new org.json.JSONObject().put("type", 1).put("data", data.toString()).toString();
    }

    /**
     * Three levels of JSON, each inner one stored as a string: {"code","param"} inside {"command"}
     * inside {"type": TRANSMISSION_TYPE, "data"}. For example, command(3,0) carries code 3 and
     * param 0.
     */
    private static String command(int code, int param) throws Exception {
        String cmd = new org.json.JSONObject().put("code", code).put("param", param).toString();
        String data = new org.json.JSONObject().put("command", cmd).toString();
        return new org.json.JSONObject().put("type", PushConstant.TRANSMISSION_TYPE).put("data", data).toString();
    }

    /**
     * Scans the active notifications on every turn and keeps the last one with the title.
     * String.valueOf turns a missing title into "null" instead of throwing.
     */
    private Notification awaitNotice(final String title) {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] found = new Notification[1];
        await("notice " + title, () -> {
            for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
                if (title.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    found[0] = n.getNotification();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private boolean monitoredContains(String text) {
        // Iterating a synchronizedList requires holding its lock, because service threads may add
        // lines during the scan.
        synchronized (monitored) {
            for (String line : monitored) {
                if (line.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The text of the uploaded log files whose names start so. */
    private static String uploaded(String prefix) throws Exception {
        // Uploads are joined in the map's order, each one gunzipped and decoded as UTF-8. No match
        // gives an empty string, so conditions simply fail that turn.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> e : HttpStandIn.uploadedLogs().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                text.append(gunzip(e.getValue()));
            }
        }
        return text.toString();
    }

    private static boolean dirContains(File dir, String text) {
        // listFiles gives null for a missing directory, which is treated as empty.
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (read(f).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String read(File f) {
        // A file that is missing or unreadable reads as "", so a polled condition fails that turn
        // instead of ending the test.
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static String gunzip(byte[] gz) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reads until the stream reports end, since a single read may return only part of the
        // data.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
