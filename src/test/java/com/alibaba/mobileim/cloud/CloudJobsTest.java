/*
 * Exercises YWCloudManager and syncRecentConversations against ImServer, with PeerClient sessions
 * for BOB and for ALICE's desktop client. The desktop writes to BOB and turns roaming on with a
 * sync password before the phone logs in, so that message exists only on the server. The phone
 * then reads the cloud state, checks passwords, toggles local-only reading, and pulls recent
 * conversations. Rounds records what one roaming round reports: an onSuccess per batch, a final
 * onSuccess, errors and progress. The rule tests cover roaming off, an empty list, and a failed
 * batch with an overlapping second request.
 */
package com.alibaba.mobileim.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqCommoncmd;
import com.alibaba.mobileim.conversation.YWConversationManager;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/** Cloud job: the cloud manager of a core and the recent conversations from the cloud. */
public class CloudJobsTest extends CoreJobsTestBase {
    /**
     * Collection type of one-to-one messages, passed with every text send.
     */
    private static final int P2P = WXType.MsgCollectionType.Biz_WW_P2P.getValue();
    /**
     * Command id of ImReqCommoncmd calls; SET_STATE below is the command that turns roaming on
     * with its sync password.
     */
    private static final int COMMON_CMD = 16778240;
    private static final int SET_STATE = 8193;
    /** the app id of the desktop client: a second device of the account */
    private static final int APP_ID_PC = 6;
    /**
     * Preference key that setCloudState writes.
     */
    private static final String ALWAYS_LOCAL = "CloudMessageAlwaysGetFromLocal";
    /**
     * Seeded from the clock and pre-incremented for each send, so message ids differ within a run
     * and from earlier runs.
     */
    private static long msgIds = System.currentTimeMillis();

    @Test
    public void cloudStatePasswordAndRecentConversationsFromTheCloud() {
        PeerClient bob = peer(BOB);
        // on her desktop client the user wrote to bob and turned roaming on with its sync password, before the
        // phone's login
        PeerClient pc = new PeerClient(longId(ALICE), APP_ID_PC);
        assertTrue("desktop login: " + pc.loginCode(), pc.login(PW));
        assertTrue(pc.sendText(longId(BOB), "sent from the desktop", ++msgIds, P2P).ok);
        ImReqCommoncmd open = new ImReqCommoncmd();
        open.setServiceCode(1);
        open.setCmd(SET_STATE);
        // stat 1 turns roaming on, and qpwd is the sync password that verifyCloudPassword checks
        // below.
        open.setReq("{\"stat\":\"1\",\"qpwd\":\"sync-pw\"}");
        assertTrue(pc.call(COMMON_CMD, open.packData(), OTHER).ok);
        // The desktop logs out before the phone logs in, so its message reaches the phone only
        // through the round below.
        pc.logout();

        YWIMCore core = login(ALICE, PW);
        YWCloudManager cloud = core.getCloudManager();
        // The state the desktop set is read back as the string "1".
        assertEquals("1", ok(cloud::getCloudState));
        // a wrong or empty sync password is refused: the server's 51002 is told as 5
        assertEquals(5, error(cb -> cloud.verifyCloudPassword("WRONG-other", cb)));
        assertEquals(5, error(cb -> cloud.verifyCloudPassword("", cb)));
        ok(cb -> cloud.verifyCloudPassword("sync-pw", cb));
        // the phone reads its messages from what it keeps only, and back
        cloud.setCloudState(false, null);
        assertTrue(core.getInternalConfig().getBooleanPrefs(app, ALWAYS_LOCAL, false));
        cloud.setCloudState(true, null);
        assertFalse(core.getInternalConfig().getBooleanPrefs(app, ALWAYS_LOCAL, true));

        assertTrue(bob.sendText(longId(ALICE), "hi alice", ++msgIds, P2P).ok);
        YWConversationManager conversations = core.getConversationManager();
        // BOB's live message creates the one conversation the round will roam.
        await("bob's conversation", () -> conversations.getConversationList().size() == 1);
        Rounds round = new Rounds();
        conversations.syncRecentConversations(round);
        round.await();
        // onProgress was heard with 0. With one conversation there is a single batch, keyed by the
        // conversation's long id.
        assertEquals(0, round.progress);
        assertEquals(1, round.batches.size());
        // what the phone did not have yet, now stored with the conversation's messages
        List<YWMessage> added = round.batches.get(0).get(longId(BOB));
        // Only the desktop message is new to the phone, and ALICE is its author because she wrote
        // it from her other device.
        assertEquals(1, added.size());
        assertEquals("sent from the desktop", added.get(0).getContent());
        assertEquals(longId(ALICE), added.get(0).getAuthorId());
    }

    // ---- the rules the cloud job rests on ----

    @Test
    public void passwordIsRefusedWhileRoamingIsOff() {
        YWIMCore core = login(ALICE, PW);
        // Without roaming turned on, the state is "0".
        assertEquals("0", ok(core.getCloudManager()::getCloudState));
        // the server's 51004 (not open) is told as 4
        assertEquals(4, error(cb -> core.getCloudManager().verifyCloudPassword("sync-pw", cb)));
    }

    @Test
    public void withoutConversationsTheRoundEndsAtOnce() {
        YWIMCore core = login(ALICE, PW);
        Rounds round = new Rounds();
        core.getConversationManager().syncRecentConversations(round);
        round.await();
        assertTrue(round.batches.isEmpty());
        // The end still arrives, with a null first value and no batch before it.
        assertNull(round.end[0]);
    }

    @Test
    public void aFailedBatchIsReportedAndTheRoundStillEnds() {
        PeerClient bob = peer(BOB);
        YWIMCore core = login(ALICE, PW);
        assertTrue(bob.sendText(longId(ALICE), "hi alice", ++msgIds, P2P).ok);
        YWConversationManager conversations = core.getConversationManager();
        await("bob's conversation", () -> conversations.getConversationList().size() == 1);
        // The next COMMON_CMD request fails once, which fails the round's batch.
        ImServer.failNext(COMMON_CMD, 1);
        Rounds round = new Rounds();
        conversations.syncRecentConversations(round);
        // a second round asked for while one runs is dropped: the running one hears 50
        Rounds second = new Rounds();
        conversations.syncRecentConversations(second);
        // Both values are read right after the second call without waiting. So the 50 reaches the
        // running round at once, and the second round's callback never hears progress.
        assertEquals(50, round.progress);
        assertEquals(-1, second.progress);
        round.await();
        // The failed batch reaches onError with 4, and the round still ends with ALICE's long id
        // as its first value.
        assertEquals(4, round.errorCode);
        assertEquals(longId(ALICE), round.end[0]);
    }

    /** One round of the recent conversations' roaming: each batch's messages, then its end. */
    static final class Rounds implements IWxCallback {
        /**
         * Written only by onSuccess and read by the test after await has seen end set.
         */
        final List<Map<String, List<YWMessage>>> batches = new ArrayList<Map<String, List<YWMessage>>>();
        /**
         * Set by the final onSuccess. await polls it from the test thread, so it is volatile.
         */
        volatile Object[] end;
        volatile int errorCode;
        /**
         * -1 until any progress is heard.
         */
        volatile int progress = -1;

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object... result) {
            // A batch comes as three values, with the conversation-to-messages map in the middle.
            // Any other shape is the end, and a null result becomes an empty array so await still
            // ends.
            if (result != null && result.length == 3) {
                batches.add((Map<String, List<YWMessage>>) result[1]);
            } else {
                end = result == null ? new Object[0] : result;
            }
        }

        @Override
        public void onError(int code, String info) {
            errorCode = code;
        }

        @Override
        public void onProgress(int progress) {
            this.progress = progress;
        }

        void await() {
            CoreJobsTestBase.await("end of the round", () -> end != null);
        }
    }
}
