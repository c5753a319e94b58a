/*
 * Drives the tribe service of a logged-in core against the server's tribe functions. ALICE acts
 * through IYWTribeService, while BOB and CAROL are PeerClient peers that either read the tribe
 * pushes they receive or call server tribe commands directly to cause changes ALICE must notice.
 * One test walks through the service calls and checks callback results, local state and the peers'
 * pushes. Another records every IYWTribeChangeListener call in Changes and takes them one by one.
 * The rest check that bad arguments are refused locally with code 0 and that a server refusal
 * comes back as an error carrying its code.
 */
package com.alibaba.mobileim.tribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfTribe;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.model.tribe.WxTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribeMember;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.inet.PeerClient;

/** Tribe job: the tribe service of a logged-in core against the IM stand-in's tribes. */
public class TribeJobsTest extends CoreJobsTestBase {

    @Test
    public void createListInfoMembersInviteExpelModifyBlockJoinAndQuit() throws Exception {
        PeerClient bob = peer(BOB);
        PeerClient carol = peer(CAROL);
        YWIMCore core = login(ALICE, PW);
        IYWTribeService tribes = core.getTribeService();

        // Only BOB is listed as a member; ALICE, as creator, ends up first in the member list with
        // the host role.
        YWTribe created = ok(cb -> tribes.createTribe(cb, "hikers", "trail at 8", Arrays.asList(BOB)));
        long tid = created.getTribeId();
        assertEquals("hikers", created.getTribeName());
        // BOB's first tribe push must name his long id as "userId", which shows the creation
        // reached him as a member.
        assertTrue(tribePush(bob).getData().contains("\"userId\":\"" + longId(BOB) + "\""));
        // syncTribes asks the server, while getTribes reads what the service keeps afterwards;
        // both must list only the new tribe.
        List<YWTribe> list = ok(tribes::syncTribes);
        assertEquals(Collections.singletonList(tid), ids(list));
        assertEquals(Collections.singletonList(tid), ids(tribes.getTribes()));
        YWTribe info = ok(cb -> tribes.getTribeInfo(tid, cb));
        assertEquals("trail at 8", info.getTribeNotice());
        List<YWTribeMember> members = ok(cb -> tribes.getMembers(tid, cb));
        assertEquals(Arrays.asList(ALICE, BOB), userIds(members));
        assertEquals(YWTribeMember.ROLE_HOST, members.get(0).getTribeRole());
        // the member table is written after the callback has been answered
        await("members stored", () -> userIds(CoreJobsTestBase.<List<YWTribeMember>>ok(
                cb -> tribes.getLocalMembers(tid, cb))).equals(Arrays.asList(ALICE, BOB)));

        ok(cb -> tribes.inviteTribeUsers(tid, Arrays.asList(CAROL), cb));
        // CAROL's invite push carries a validatecode, which her answer below must send back
        // together with the tribe id and result 0.
        JSONObject invite = new JSONObject(tribePush(carol).getData());
        tribeCall(carol, "onInviteTribe", "{\"tid\":" + tid + ",\"validatecode\":\"" + invite.getString("validatecode")
                + "\",\"result\":0}");
        // The expel goes through, and afterwards the members are again only ALICE and BOB.
        ok(cb -> tribes.expelTribeMember(tid, CAROL, cb));
        assertEquals(Arrays.asList(ALICE, BOB), userIds(ok(cb -> tribes.getMembers(tid, cb))));

        // A null notice changes only the name; the notice set at creation stays, as the next
        // asserts show.
        YWTribe renamed = ok(cb -> tribes.modifyTribeInfo(tid, "walkers", null, cb));
        assertEquals("walkers", renamed.getTribeName());
        assertEquals("trail at 8", renamed.getTribeNotice());
        // lastPush discards BOB's pushes until one mentions the new name, so older pushes can't
        // satisfy this check.
        assertTrue(lastPush(bob, "walkers"));
        ok(cb -> tribes.blockTribe(renamed, cb));
        // getSingleTribe returns the locally kept tribe; the cast to ITribe exposes the blocked
        // flag that block and unblock flip.
        assertTrue(((ITribe) tribes.getSingleTribe(tid)).isBlocked());
        ok(cb -> tribes.unblockTribe(renamed, cb));
        assertFalse(((ITribe) tribes.getSingleTribe(tid)).isBlocked());

        // BOB creates a second tribe straight on the server without ALICE, so her join below goes
        // through the join path, not creation.
        long climbers = tribeCall(bob, "create", "{\"name\":\"climbers\",\"tribeType\":1}").getLong("tid");
        ok(cb -> tribes.joinTribe(climbers, cb));
        // The joined tribe is stored after the callback has been answered, so the test waits for
        // it before syncing.
        await("joined tribe kept", () -> tribes.getSingleTribe(climbers) != null);
        assertEquals(2, ids(ok(tribes::syncTribes)).size());
        ok(cb -> tribes.quitTribe(climbers, cb));
        // Quitting leads to a push to BOB that contains "msgType":102; the sync afterwards lists
        // only the first tribe again.
        assertTrue(lastPush(bob, "\"msgType\":102"));
        assertEquals(Collections.singletonList(tid), ids(ok(tribes::syncTribes)));
    }

    @Test
    public void tribeNotificationsReachTheChangeListener() throws Exception {
        PeerClient bob = peer(BOB);
        PeerClient carol = peer(CAROL);
        YWIMCore core = login(ALICE, PW);
        IYWTribeService tribes = core.getTribeService();
        Changes changes = new Changes();
        // The listener is added before any tribe event, so every call the server causes from here
        // on is recorded.
        tribes.addTribeListener(changes);

        // BOB creates a tribe that already lists ALICE, which reaches her listener as onUserJoin
        // with her own id.
        long tid = tribeCall(bob, "create", "{\"name\":\"hikers\",\"tribeType\":1,\"members\":[{\"uid\":\""
                + longId(ALICE) + "\"}]}").getLong("tid");
        // next waits for the first recorded call of that method and removes it; calls of other
        // methods arriving meanwhile stay queued.
        assertEquals("onUserJoin " + tid + " " + ALICE, changes.next("onUserJoin"));
        tribeCall(carol, "join", "{\"tid\":" + tid + "}");
        assertEquals("onUserJoin " + tid + " " + CAROL, changes.next("onUserJoin"));
        tribeCall(bob, "updateInfo", "{\"tid\":" + tid + ",\"name\":\"walkers\",\"bulletin\":\"trail at 8\"}");
        assertEquals("onTribeInfoUpdated " + tid + " walkers", changes.next("onTribeInfoUpdated"));
        // The update also changed the stored tribe: the bulletin sent with updateInfo is read back
        // as its notice.
        WxTribe stored = (WxTribe) tribes.getSingleTribe(tid);
        assertEquals("trail at 8", stored.getTribeNotice());
        tribeCall(carol, "quitTribe", "{\"tid\":" + tid + "}");
        assertEquals("onUserQuit " + tid + " " + CAROL, changes.next("onUserQuit"));

        long climbers = tribeCall(bob, "create", "{\"name\":\"climbers\",\"tribeType\":1}").getLong("tid");
        // Being invited gives onInvite carrying the inviter BOB, and the tribe is known locally by
        // name before ALICE joins it.
        tribeCall(bob, "invite", "{\"tid\":" + climbers + ",\"invitees\":[{\"uid\":\"" + longId(ALICE) + "\"}]}");
        assertEquals("onInvite " + climbers + " " + BOB, changes.next("onInvite"));
        assertEquals("climbers", tribes.getSingleTribe(climbers).getTribeName());
        ok(cb -> tribes.joinTribe(climbers, cb));

        tribeCall(bob, "expel", "{\"tid\":" + tid + ",\"transportee\":\"" + longId(ALICE) + "\"}");
        assertEquals("onUserRemoved " + tid + " " + ALICE, changes.next("onUserRemoved"));
        // After the expel the stored tribe remains, but its cache type is set to 0 asynchronously,
        // hence the wait.
        await("removed tribe marked as left", () -> ((WxTribe) tribes.getSingleTribe(tid)).getCacheType() == 0);
        tribeCall(bob, "closeTribe", "{\"tid\":" + climbers + "}");
        assertEquals("onTribeDestroyed " + climbers, changes.next("onTribeDestroyed"));

        // After removing the listener, two more events are caused; once drainChannelThread
        // returns, poll must find nothing, which also requires that next took every earlier call.
        tribes.removeTribeListener(changes);
        tribeCall(bob, "updateInfo", "{\"tid\":" + tid + ",\"name\":\"again\"}");
        tribeCall(bob, "create", "{\"name\":\"last\",\"members\":[{\"uid\":\"" + longId(ALICE) + "\"}]}");
        drainChannelThread();
        assertNull(changes.poll());
    }

    // ---- the rules the tribe job rests on ----

    @Test
    public void argumentsAreCheckedBeforeAnyRequest() {
        YWIMCore core = login(ALICE, PW);
        IYWTribeService tribes = core.getTribeService();
        // Each refusal here is expected with code 0: an empty name, an empty member list, an empty
        // new name and a null invitee list.
        assertEquals(0, error(cb -> tribes.createTribe(cb, "", "notice", Arrays.asList(BOB))));
        assertEquals(0, error(cb -> tribes.createTribe(cb, "hikers", "notice", new ArrayList<String>())));
        assertEquals(0, error(cb -> tribes.modifyTribeInfo(77, "", null, cb)));
        assertEquals(0, error(cb -> tribes.inviteTribeUsers(77, null, cb)));
        // the members of a tribe not known here: its member list's version is not known
        assertEquals(0, error(cb -> tribes.getMembers(77, cb)));
        // Tribe 77 was never created or synced, so nothing is kept for it locally.
        assertNull(tribes.getSingleTribe(77));
    }

    @Test
    public void theServersRefusalIsAnErrorWithItsCode() throws Exception {
        PeerClient bob = peer(BOB);
        YWIMCore core = login(ALICE, PW);
        IYWTribeService tribes = core.getTribeService();
        // The cast fixes the generic result's type so getTribeId can be called on it.
        long mine = ((YWTribe) ok(cb -> tribes.createTribe(cb, "hikers", "", Arrays.asList(BOB)))).getTribeId();
        long bobs = tribeCall(bob, "create", "{\"name\":\"climbers\",\"tribeType\":1,\"members\":[{\"uid\":\"" + longId(ALICE)
                + "\"}]}").getLong("tid");
        assertEquals(6, error(cb -> tribes.joinTribe(mine, cb))); // already a member
        assertEquals(3, error(cb -> tribes.quitTribe(mine, cb))); // the host can't leave
        assertEquals(3, error(cb -> tribes.expelTribeMember(bobs, BOB, cb))); // not a manager there
        assertEquals(3, error(cb -> tribes.modifyTribeInfo(bobs, "mine now", null, cb)));
        assertEquals(1, error(cb -> tribes.joinTribe(mine + 1000, cb))); // no such tribe
        // The refused calls changed nothing: the sync still returns exactly both tribes, sorted
        // because the server's order is not checked.
        assertEquals(Arrays.asList(mine, bobs), sorted(ids(ok(tribes::syncTribes))));
    }

    /**
     * Reads pushes until one contains text; every push read before the match is used up, and once
     * tribePush returns null it answers false.
     */
    private static boolean lastPush(PeerClient peer, String text) {
        ImNtfTribe push;
        while ((push = tribePush(peer)) != null) {
            if (push.getData().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the order of the input list, since callers compare the result with exact lists.
     */
    private static List<Long> ids(List<? extends YWTribe> tribes) {
        List<Long> ids = new ArrayList<Long>();
        for (YWTribe t : tribes) {
            ids.add(t.getTribeId());
        }
        return ids;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<Long> sorted(List<Long> ids) {
        Collections.sort(ids);
        return ids;
    }

    /**
     * Keeps member order, so callers can check that the host comes first.
     */
    private static List<String> userIds(List<? extends YWTribeMember> members) {
        List<String> ids = new ArrayList<String>();
        for (YWTribeMember m : members) {
            ids.add(m.getUserId());
        }
        return ids;
    }

    /** The calls of a tribe change listener, each as "method tribeId [userId|name]". */
    static final class Changes implements IYWTribeChangeListener {
        /**
         * Listener methods can be called from another thread than the test thread reading here, so
         * every access to this list is synchronized on this object.
         */
        private final List<String> calls = new ArrayList<String>();

        @Override
        public synchronized void onUserJoin(YWTribe tribe, YWTribeMember member) {
            calls.add("onUserJoin " + tribe.getTribeId() + " " + member.getUserId());
        }

        @Override
        public synchronized void onUserQuit(YWTribe tribe, YWTribeMember member) {
            calls.add("onUserQuit " + tribe.getTribeId() + " " + member.getUserId());
        }

        @Override
        public synchronized void onUserRemoved(YWTribe tribe, YWTribeMember member) {
            calls.add("onUserRemoved " + tribe.getTribeId() + " " + member.getUserId());
        }

        @Override
        public synchronized void onTribeDestroyed(YWTribe tribe) {
            calls.add("onTribeDestroyed " + tribe.getTribeId());
        }

        @Override
        public synchronized void onTribeInfoUpdated(YWTribe tribe) {
            calls.add("onTribeInfoUpdated " + tribe.getTribeId() + " " + tribe.getTribeName());
        }

        @Override
        public synchronized void onTribeManagerChanged(YWTribe tribe, YWTribeMember member) {
            calls.add("onTribeManagerChanged " + tribe.getTribeId() + " " + member.getUserId());
        }

        @Override
        public synchronized void onInvite(YWTribe tribe, YWTribeMember member) {
            calls.add("onInvite " + tribe.getTribeId() + " " + member.getUserId());
        }

        /** Takes the first call of this method, waiting for it. */
        String next(String method) {
            // The one-element array carries the taken call out of the lambda; take removes it
            // inside the lock, so each call is returned only once.
            String[] found = new String[1];
            // The assignment inside the condition keeps the result of the attempt that finally
            // succeeded.
            await(method, () -> (found[0] = take(method)) != null);
            return found[0];
        }

        synchronized String poll() {
            // Takes the oldest recorded call of any method, or null if none is left.
            return calls.isEmpty() ? null : calls.remove(0);
        }

        private synchronized String take(String method) {
            for (int i = 0; i < calls.size(); i++) {
                // The trailing space keeps a method name from matching a longer name that starts
                // with it.
                if (calls.get(i).startsWith(method + " ")) {
                    return calls.remove(i);
                }
            }
            return null;
        }
    }
}
