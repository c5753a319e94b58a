/*
 * run() takes the app through seven printed steps: start, two logins, a message each way, the
 * kit's chat screen, the push channel and logout. Each SDK request goes through call, which turns
 * its callback into a returned value. Every wait goes through await, which keeps running idle so
 * the main looper, the manifest's receivers and the push service make progress between polls. idle
 * keeps its progress in two static fields, the count of broadcasts already delivered and the push
 * service it created, so each broadcast and service Intent is handled once. The steps depend on
 * their order: the server before the app, the push listener before bob answers.
 */
package com.example.imhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.conversation.YWP2PConversationBody;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.mobileim.utility.AccountInfoTools;
import com.alibaba.tcms.PushListener;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.service.TCMSService;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.http.HttpStandIn;
import standin.inet.PeerClient;

/**
 * Runs the example app under Robolectric (the Android host here) against the stand-in servers and
 * prints what the SDK answers at each step. Robolectric plays the device: it creates the app (and
 * with it YWAPI.init) and binds the SDK's service; this class hands the Intents of the push channel
 * to its service and receiver. The SDK keeps one logged-in account per process, so the second
 * account is on another device: a client of the IM stand-in.
 */
@RunWith(ExampleLauncher.Device.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleLauncher {
    /** Robolectric with the app's own package (target/example.ap_: its manifest, the SDK's resources). */
    public static class Device extends RobolectricTestRunner {
        static {
            // the device's own output (Robolectric's notes, traces the SDK logs) goes to a file
            try {
                // Set in the runner's static initialiser, so the redirect is in place before
                // Robolectric starts writing; System.out stays on the console for the printed
                // steps.
                System.setErr(new PrintStream("target/example-device.log"));
            } catch (FileNotFoundException e) {
                // Failing here fails the runner class's initialisation, so the test cannot start
                // rather than running without its log.
                throw new ExceptionInInitializerError(e);
            }
        }

        public Device(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // Robolectric takes the manifest and resources from the file this key names; no other
            // build property is supplied.
            properties.setProperty("android_resource_apk", "target/example.ap_");
            return properties;
        }
    }

    private static final String ALICE = "alice";
    private static final String BOB = "bob";
    private static final String PASSWORD = "example-password";
    /** The cmdid of the IM server's push of a message to a client. */
    private static final int MESSAGE_PUSH = 16908304;
    /**
     * 20 000 ms caps every await and also bob's wait for a pushed packet.
     */
    private static final long WAIT_MS = 20000;

    /**
     * Created by idle at the first Intent for the push service and reused afterwards, so the
     * service's onCreate runs once.
     */
    private static TCMSService pushService;
    /**
     * How many of the recorded broadcasts idle has already handed on; each round resumes from this
     * index.
     */
    private static int broadcastsDelivered;

    @Test
    public void run() {
        // With LazyApplication ON, getApplication is what creates the app, so the HTTP server
        // started here is already running when YWAPI.init runs.
        HttpStandIn.start(); // the servers run before the app; the IM and push servers are in-process
        Application app = RuntimeEnvironment.getApplication(); // the process starts: ExampleApp.onCreate
        // Binding happens asynchronously; await keeps idling the device until it is done or the
        // time limit passes.
        await("the SDK's service bound", IMChannel::isBoundSuccess);
        print("1. app started", app.getClass().getSimpleName() + " ran YWAPI.init(app, \"" + ExampleApp.APP_KEY
                + "\"), IM service bound " + IMChannel.isBoundSuccess());

        YWIMKit kit = YWAPI.getIMKitInstance();
        YWIMCore alice = kit.getIMCore();
        // call blocks until the login callback fires and throws if it reports an error, so the
        // next line sees a finished login.
        call(cb -> alice.getLoginService().login(YWLoginParam.createLoginParam(ALICE, PASSWORD), cb));
        print("2. alice logged in on the kit's core", "state " + alice.getLoginState() + ", user id "
                + alice.getLoginUserId() + ", long id " + alice.getLongLoginUserId());
        // bob's id is the prefix AccountInfoTools derives from the same app key ExampleApp used,
        // followed by the bare name.
        PeerClient bob = new PeerClient(AccountInfoTools.getPrefix(ExampleApp.APP_KEY) + BOB,
                WXConstant.APPID.APPID_OPENIM);
        print("   bob logged in on another device", bob.login(PASSWORD) + ", long id " + bob.userId());

        YWConversationManager conversations = alice.getConversationManager();
        Listener listener = new Listener();
        // Registered before anything is sent, so bob's reply at step 4 is not missed.
        conversations.addPushListener(listener);
        YWConversation toBob = conversations.getConversationCreater().createConversationIfNotExist(BOB);
        YWMessage sent = call(cb -> toBob.sendMessage(YWMessageChannel.createTextMessage("Hello Bob!"), 10, cb));
        print("3. alice sent bob a text", "\"" + sent.getContent() + "\", " + sent.getHasSend());
        // awaitPush waits up to WAIT_MS for a packet with the push cmdid; its data decodes to the
        // notification, whose message field is itself an encoded MessageBody.
        ImNtfImmessage got = PeerClient.decode(ImNtfImmessage.class, bob.awaitPush(MESSAGE_PUSH, WAIT_MS).data);
        MessageBody body = PeerClient.decode(MessageBody.class, got.getMessage());
        print("   bob's device got", "\"" + new String(body.getMessageList().get(0).getData(), StandardCharsets.UTF_8)
                + "\" from " + got.getSendId());
        bob.sendText(alice.getLongLoginUserId(), "Hi Alice!", System.currentTimeMillis(),
                WXType.MsgCollectionType.Biz_WW_P2P.getValue());
        // Listener keeps the first pushed message, so this wait ends once bob's answer has reached
        // alice's core.
        await("bob's answer", () -> listener.message != null);
        print("4. alice got", "\"" + listener.message.getContent() + "\" from " + listener.message.getAuthorUserId());
        List<YWConversation> list = conversations.getConversationList();
        print("   alice's conversations", list.size() + ", unread messages " + conversations.getAllUnreadCount());
        for (YWConversation c : list) {
            // A one-element array lets the lambda store loadMessage's return value, which a
            // captured local could not take; call's own result is dropped, and the array is read
            // only after call has waited for the callback.
            List<?>[] messages = new List<?>[1];
            call(cb -> messages[0] = c.getMessageLoader().loadMessage(20, cb));
            StringBuilder texts = new StringBuilder();
            for (Object m : messages[0]) {
                texts.append(", ").append(((YWMessage) m).getAuthorUserId())
                        .append(" \"").append(((YWMessage) m).getContent()).append('"');
            }
            // The cast assumes every conversation is P2P; a tribe conversation would throw
            // ClassCastException here.
            print("   " + c.getConversationType() + " " + c.getConversationId(), "with "
                    + ((YWP2PConversationBody) c.getConversationBody()).getContact().getUserId() + texts);
        }

        Intent chat = kit.getChattingActivityIntent(BOB);
        // setup takes the activity through creation to resumed and visible, so its fragment exists
        // on the next line.
        FragmentActivity screen = Robolectric.buildActivity(WxChattingActvity.class, chat).setup().get();
        // Assumes the chat fragment is the first one the activity's fragment manager holds.
        ChattingFragment fragment = (ChattingFragment) screen.getSupportFragmentManager().getFragments().get(0);
        ListView rows = fragment.getMessageListView();
        // The row count is polled, not read at once, because the adapter is set and filled after
        // setup returns.
        await("the chat's messages", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        print("5. the kit opened alice's chat with bob", screen.getClass().getSimpleName() + " shows "
                + fragment.getClass().getSimpleName() + " with " + rows.getAdapter().getCount() + " rows");

        // The client id and service status arrive on the same Listener, whose clientId the next
        // wait polls.
        XPushManager.getInstance().init(app, listener);
        await("the push client id", () -> listener.clientId != null);
        print("6. push channel started", "service enabled " + listener.enabled + ", client id " + listener.clientId);

        // Waits for alice's logout callback, then takes bob offline, so both sessions have ended
        // before the final state is printed.
        call(cb -> alice.getLoginService().logout(cb));
        bob.logout();
        print("7. alice logged out", "state " + alice.getLoginState());
    }

    private static void print(String step, String result) {
        System.out.println(step + ": " + result);
    }

    /** The app's listener of pushed messages (the first one kept) and of the push channel. */
    private static final class Listener implements IYWPushListener, PushListener {
        /**
         * Volatile because SDK threads write these fields while the test thread polls them in
         * await conditions.
         */
        volatile YWMessage message;
        volatile String clientId;
        volatile boolean enabled;

        @Override
        public void onPushMessage(IYWContact contact, YWMessage message) {
            // Later pushes are ignored, so step 4 reports the first message to arrive.
            if (this.message == null) {
                this.message = message;
            }
        }

        @Override
        public void onPushMessage(YWTribe tribe, YWMessage message) {
        }

        @Override
        public void onClientIdUpdate(String clientId) {
            this.clientId = clientId;
        }

        @Override
        public void onCustomPushData(Context context, String data) {
        }

        @Override
        public void onServiceStatus(boolean enable) {
            enabled = enable;
        }
    }

    /** Sends the request, waits for its answer and returns the first value of its success. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Consumer<IWxCallback> request) {
        CompletableFuture<Object[]> answer = new CompletableFuture<Object[]>();
        request.accept(new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                // A success with no values becomes an empty array, which call turns into null.
                answer.complete(result == null ? new Object[0] : result);
            }

            @Override
            public void onError(int code, String info) {
                // The error code and text reach the caller as this exception, which join rethrows
                // wrapped in a CompletionException.
                answer.completeExceptionally(new IllegalStateException("failed: " + code + " " + info));
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // Polling with await keeps the main looper and receivers running while the answer is
        // pending; join alone would block the thread without them.
        await("an answer", answer::isDone);
        Object[] result = answer.join();
        // The unchecked cast fails only where the caller assigns the result to the wrong type.
        return result.length == 0 ? null : (T) result[0];
    }

    /** Lets the device run until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        // The deadline is fixed before the first check, so the whole wait, time spent in idle
        // included, is bounded by WAIT_MS.
        long end = System.currentTimeMillis() + WAIT_MS;
        // Checked before idling, so a condition that already holds returns at once without running
        // the device.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting for " + what);
            }
            idle();
            // 2 000 000 ns is 2 ms, so a 20 s wait makes at most about 10 000 polls.
            LockSupport.parkNanos(2000000); // the SDK's and servers' threads run meanwhile
        }
    }

    /**
     * One turn of the device: the main looper, the broadcasts to the receivers the manifest
     * declares, and the Intents sent to the push service (created at the first one).
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The size is re-read on each pass, so a broadcast sent by a receiver during this loop is
        // delivered in the same round.
        while (broadcastsDelivered < broadcasts.size()) {
            Intent sent = broadcasts.get(broadcastsDelivered++);
            // Only receivers the manifest declares match here; each gets a fresh instance and its
            // own copy of the Intent, so one receiver's changes do not reach the next.
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(sent, 0)) {
                try {
                    ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                            .onReceive(app, new Intent(sent));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Each call consumes one started-service Intent, so the loop ends when none are pending;
        // Intents for other services are consumed and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            if (i.getComponent() != null && TCMSService.class.getName().equals(i.getComponent().getClassName())) {
                if (pushService == null) {
                    // Built and created once; every Intent then goes to onStartCommand with flags
                    // and start id 0.
                    pushService = Robolectric.buildService(TCMSService.class).create().get();
                }
                pushService.onStartCommand(i, 0, 0);
            }
        }
    }
}
