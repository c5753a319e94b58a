/*
 * Shared helpers for the conversation tests: a core logged in as one account talks to peer clients
 * standing for other accounts, and these helpers drive both sides and wait on the results.
 * Peer-side helpers build requests, send them through a PeerClient and read back what the server
 * pushes to it. When nothing arrives within WAIT_MS, they fail the test by assertion. Core-side
 * helpers create conversations, send messages and wait for callbacks, while drainDatabase must run
 * before storedMessages so that rows queued for writing are there to read. Recorder collects
 * listener calls made on other threads, for later assertions.
 */
package com.alibaba.mobileim.conversation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWTestBase;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.Inputstatus;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.itf.mimsc.ReadTimes;
import com.alibaba.mobileim.channel.util.HandlerInstance;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.lib.model.datamodel.DataBaseUtils;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.Constract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;

import standin.inet.PeerClient;

/**
 * What the conversation and message tests share: an account logged in through YWIMCore, the other
 * accounts as clients on other devices (PeerClient), a recorder for the push, message,
 * conversation and unread listeners, and waits for the database thread.
 */
public abstract class ConversationTestBase extends YWTestBase {
    /** The accounts of one test: new names in each test, as the process keeps per-account state. */
    final String ALICE = "alice" + ACCOUNTS.incrementAndGet();
    /**
     * Field initializers run in order, so ALICE has already raised the shared counter and BOB and
     * CAROL reuse its value: with the counter at 4, the names are alice5, bob5 and carol5.
     */
    final String BOB = "bob" + ACCOUNTS.get();
    final String CAROL = "carol" + ACCOUNTS.get();
    /**
     * The timeout handed to every sendMessage call in these tests.
     */
    static final long SEND_TIMEOUT = 10;
    /** The app id of the desktop client: another device of an account that does not push the phone out. */
    static final int APP_ID_PC = 6;

    /** The message collection of one-to-one messages on the IM server. */
    static final int P2P = WXType.MsgCollectionType.Biz_WW_P2P.getValue();
    /**
     * The push id awaited for message and input-status notices; pushed decodes every push of this
     * id as ImNtfImmessage and then filters by its message type.
     */
    private static final int MSG_PUSH = 16908304;
    /**
     * Each peer send takes the next value, so ids never repeat within a run; the server drops a
     * repeated id as a duplicate (see MessageRulesTest), and starting from the clock keeps these
     * ids far above small fixed ids such as 7001.
     */
    private static final AtomicLong PEER_MSG_IDS = new AtomicLong(System.currentTimeMillis());

    /** The peer (an account of the app on another device) sends a text to the user. */
    static void peerSends(PeerClient peer, String userId, String text) {
        // Fails the test at once if the server does not accept the send; delivery to the user is
        // awaited separately by the caller.
        assertTrue(peer.sendText(longId(userId), text, PEER_MSG_IDS.incrementAndGet(), P2P).ok);
    }

    /** The peer sends a message of this one item to the user. */
    static void peerSends(PeerClient peer, String userId, MsgItem item) {
        MessageBody body = new MessageBody();
        // A body with exactly one item, so received on the other side finds it at index 0.
        body.setMessageList(new ArrayList<MsgItem>(Collections.singletonList(item)));
        ImReqSendimmessage req = new ImReqSendimmessage(WXConstant.APPID.APPID_OPENIM);
        req.setTargetId(longId(userId));
        req.setType((byte) 1);
        // Message type 0 is what pushed(peer, 0) treats as a message, as opposed to an input
        // status of type 1.
        req.setMsgType((byte) 0);
        // A fresh id each time, so the server does not drop this as a repeat of an earlier send.
        req.setMsgId(PEER_MSG_IDS.incrementAndGet());
        req.setMessage(body.packData());
        // The request id that MessageRulesTest passes to ImServer.failNext to make one send fail;
        // the call must answer ok or the test stops here.
        assertTrue(peer.call(16777249, req, P2P).ok);
    }

    /** The peer shows the user that it is typing (1) or has stopped (0). */
    static void peerInputStatus(PeerClient peer, String userId, int status) {
        Inputstatus input = new Inputstatus();
        input.setInputStatus((byte) status);
        ImReqSendimmessage req = new ImReqSendimmessage(WXConstant.APPID.APPID_OPENIM);
        req.setTargetId(longId(userId));
        // Message type 1 marks an input status, which pushed(peer, 1) picks out; no message id is
        // set for it.
        req.setMsgType((byte) 1);
        req.setMessage(input.packData());
        assertTrue(peer.call(16777249, req, P2P).ok);
    }

        /** The next read notice pushed to the peer: who read up to when. */
    static ReadTimes readNotice(PeerClient peer) {
        // Waits at most WAIT_MS for the read-notice push; null means the wait timed out.
        PeerClient.Push push = peer.awaitPush(16908818, WAIT_MS);
        assertNotNull("no read notice came to the peer", push);
        // Decodes the push's bytes and keeps only the read-times part.
        return PeerClient.decode(ImNtfMessageRead.class, push.data).getReadTimes();
    }

    /** The next push of this message type (0 a message, 1 an input status) to the peer; others are passed over. */
    static ImNtfImmessage pushed(PeerClient peer, int msgType) {
        // Each round consumes one push, so pushes of the other type are dropped for good: after a
        // typing push and then a message push, pushed(peer, 0) returns the message and the typing
        // push is gone.
        while (true) {
            PeerClient.Push push = peer.awaitPush(MSG_PUSH, WAIT_MS);
            // Ends the loop by failure once no push of any kind comes within WAIT_MS.
            assertNotNull("nothing came to the peer", push);
            ImNtfImmessage ntf = PeerClient.decode(ImNtfImmessage.class, push.data);
            if (ntf.getMsgType() == msgType) {
                return ntf;
            }
        }
    }

    /** The next message pushed to the peer, decoded: its first item. */
    static MsgItem received(PeerClient peer) {
        // Only the first item is returned, matching the one-item bodies that peerSends builds.
        return PeerClient.decode(MessageBody.class, pushed(peer, 0).getMessage()).getMessageList().get(0);
    }

    /** The text of the next message pushed to the peer. */
    static String receivedText(PeerClient peer) {
        return text(received(peer));
    }

    /** The data of an item as text. */
    static String text(MsgItem item) {
        // Item data is read as UTF-8, the same charset item() in MessageJobsTest uses to write a
        // url.
        return new String(item.getData(), StandardCharsets.UTF_8);
    }

    /**
     * Sends a request whose answer the code holds back on the main looper for a while (the cloud
     * history shows a pull for at least 500 ms): the main looper's clock runs on while waiting.
     */
    @SuppressWarnings("unchecked")
    static <T> T okLater(Request request) {
        // One-slot arrays hold the outcome because the anonymous callback can only capture
        // effectively final locals; whichever of success or error comes first ends the wait.
        Object[][] result = new Object[1][];
        String[] error = new String[1];
        request.send(new IWxCallback() {
            @Override
            public void onSuccess(Object... r) {
                result[0] = r;
            }

            @Override
            public void onError(int code, String info) {
                error[0] = code + " " + info;
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        // A wall-clock deadline: the looper's clock below is advanced separately, so only real
        // time bounds the wait.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (result[0] == null && error[0] == null) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            // Moves the main looper's clock forward 20 ms and runs what falls due, releasing
            // answers held back for a time; a 500 ms hold is passed after about 25 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Lets the threads that answer the request run between rounds.
            Thread.yield();
        }
        // An error answer fails the test, with the code and info joined by a space.
        assertNull("request failed: " + error[0], error[0]);
        // The first value passed to onSuccess, cast unchecked to what the caller expects; a wrong
        // type shows up as a ClassCastException at the caller.
        return (T) result[0][0];
    }

    /** Waits until the database writes posted so far (DataBaseUtils runs them on one thread) are done. */
    static void drainDatabase() {
        CountDownLatch done = new CountDownLatch(1);
        // Posted behind every task already queued on the same handler, so the latch opens only
        // after they have run; writes posted after this call are not covered.
        HandlerInstance.getInstance().post(done::countDown);
        await("database writes", () -> done.getCount() == 0);
    }

    /** The message rows of the conversation in the account's database, oldest first, as the code reads them. */
    static List<Message> storedMessages(YWIMCore core, YWConversation conversation) {
        List<Message> list = new ArrayList<Message>();
        // Reads the account's data through DataBaseUtils with the login user id, skipping rows
        // flagged deleted.
        try (Cursor c = DataBaseUtils.doContentResolverQueryWrapper(RuntimeEnvironment.getApplication(),
                Constract.Messages.CONTENT_URI, core.getLongLoginUserId(), null, "conversationId=? and deleted=?",
                new String[]{conversation.getConversationId(), "0"}, "time asc, _id asc")) {
            // Each row is turned into a Message through its cursor constructor; try-with-resources
            // closes the cursor even when an assertion fails.
            while (c.moveToNext()) {
                list.add(new Message(c));
            }
        }
        return list;
    }

    /**
     * The content of each message, in list order, for comparing pushed or stored messages with
     * expected texts.
     */
    static List<String> contents(List<? extends YWMessage> messages) {
        List<String> list = new ArrayList<String>();
        for (YWMessage m : messages) {
            list.add(m.getContent());
        }
        return list;
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded by the size, so a given size yields the same bytes on every run: for example,
        // bytes(3000) always gives the same voice data, while downloads still have non-trivial
        // content to compare.
        new Random(size).nextBytes(data);
        return data;
    }

    /** A file in the app's cache with these bytes; its path. */
    String file(String name, byte[] data) throws IOException {
        // An existing file of that name in the cache is overwritten.
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getAbsolutePath();
    }

    /** The conversation service of a core, as the app reaches it. */
    static YWConversationManager conversations(YWIMCore core) {
        return core.getConversationManager();
    }

    /** The P2P conversation of this core with the user, made if it is not there. */
    static YWConversation p2p(YWIMCore core, String userId) {
        // The conversation exists from here on, but, as MessageJobsTest shows, it is not in the
        // conversation list until a message goes through it.
        return conversations(core).getConversationCreater().createConversationIfNotExist(userId);
    }

    /** Sends the message on the conversation and waits for the send's success. */
    static YWMessage send(YWConversation conversation, YWMessage message) {
        // ok waits for the callback's success and fails on an error, so the caller goes on only
        // after the server accepted the message.
        return ok(cb -> conversation.sendMessage(message, SEND_TIMEOUT, cb));
    }

    /** Every call of the listeners it is added as, in order. */
    static final class Recorder implements IYWPushListener, IYWP2PPushListener, IYWMessageListener,
            IYWConversationListener, IYWConversationUnreadChangeListener {
        /**
         * pushed and pushedFrom grow together: index i of each comes from the same call, with a
         * contact for one-to-one pushes and a tribe for group pushes.
         */
        final List<YWMessage> pushed = new ArrayList<YWMessage>();
        final List<Object> pushedFrom = new ArrayList<Object>();
        /**
         * Counts of listener calls, compared before and after an action to show that it fired.
         */
        int p2pPushes;
        int itemUpdated;
        int itemComing;
        int unreadChanges;
        final List<Byte> inputStatus = new ArrayList<Byte>();

        /**
         * Serves as both IYWPushListener and IYWP2PPushListener, so when Recorder is added as
         * both, one one-to-one message is recorded twice; the methods are synchronized because
         * listeners are called on IM threads while the test thread polls.
         */
        @Override
        public synchronized void onPushMessage(IYWContact contact, YWMessage message) {
            pushed.add(message);
            pushedFrom.add(contact);
        }

        @Override
        public synchronized void onPushMessage(YWTribe tribe, YWMessage message) {
            pushed.add(message);
            pushedFrom.add(tribe);
        }

        @Override
        public synchronized void onItemUpdated() {
            itemUpdated++;
        }

        @Override
        public synchronized void onItemComing() {
            itemComing++;
        }

        @Override
        public synchronized void onInputStatus(byte status) {
            // Kept in arrival order: 1 while the peer types, 0 when it stops.
            inputStatus.add(status);
        }

        @Override
        public synchronized void onUnreadChange() {
            unreadChanges++;
        }

        /**
         * Read under the same lock the listener methods take, so an await that polls it sees each
         * add.
         */
        synchronized int pushes() {
            return pushed.size();
        }
    }
}
