/*
 * Exercises the conversation list and the message history of a logged-in core through its
 * conversation manager, using peers that send real messages and the helpers of
 * ConversationTestBase. The first test creates P2P, tribe and custom conversations and lets
 * messages arrive. It checks ordering, pinning, drafts, deletion and unread totals, then logs out
 * and in on the same core to see the list, pin, draft and counts come back from the database. The
 * second puts older messages only in the cloud from ALICE's desktop client and pages through them
 * with the message loader, then deletes single and all messages. drainDatabase comes before each
 * logout or read of stored rows.
 */
package com.alibaba.mobileim.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqCommoncmd;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;
import com.alibaba.mobileim.lib.presenter.conversation.ConversationDraft;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import standin.inet.PeerClient;

/** Conversation list jobs, through the conversation service of a logged-in account. */
public class ConversationJobsTest extends ConversationTestBase {

    @Test
    public void createTopDraftDeleteAndUnreadCountsOfTheList() {
        PeerClient bob = peer(BOB);
        PeerClient carol = peer(CAROL);
        YWIMCore alice = login(ALICE, PW);
        YWConversationManager service = conversations(alice);
        // One Recorder hears both conversation updates and total unread changes.
        Recorder listener = new Recorder();
        service.addConversationListener(listener);
        service.addTotalUnreadChangeListener(listener);

        YWConversation toBob = p2p(alice, BOB);
        // Asking for the same P2P conversation twice returns the same object.
        assertSame(toBob, p2p(alice, BOB));
        assertEquals(YWConversationType.P2P, toBob.getConversationType());
        YWConversation tribe = service.getConversationCreater().createTribeConversation(42);
        assertEquals(YWConversationType.Tribe, tribe.getConversationType());
        assertSame(tribe, service.getTribeConversation(42));
        YWCustomConversationUpdateModel news = new YWCustomConversationUpdateModel();
        news.setIdentity("news");
        news.setContent("3 new stories");
        // getServerTime is in milliseconds and the custom time in seconds. One hour back keeps the
        // custom conversation older than every message that follows.
        news.setLastestTime(alice.getServerTime() / 1000 - 3600);
        assertTrue(service.updateOrCreateCustomConversation(news));
        YWConversation custom = service.getCustomConversation("news");
        assertEquals(YWConversationType.Custom, custom.getConversationType());
        // So far only the custom conversation is listed; the P2P and tribe ones have no message
        // yet.
        assertEquals(Arrays.asList(custom), service.getConversationList());

        peerSends(bob, ALICE, "from bob");
        await("bob's message", () -> service.getConversationList().size() == 2);
        peerSends(carol, ALICE, "from carol");
        peerSends(carol, ALICE, "carol again");
        // One message from BOB and two from CAROL make the total 3.
        await("carol's messages", () -> service.getAllUnreadCount() == 3);
        YWConversation toCarol = service.getConversationByUserId(CAROL);
        List<YWConversation> list = service.getConversationList();
        // BOB's and CAROL's conversations take the first two places in either order, and the
        // custom one, an hour older, comes third.
        assertEquals(new HashSet<YWConversation>(Arrays.asList(toCarol, toBob)), new HashSet<YWConversation>(list.subList(0, 2)));
        assertSame(custom, list.get(2));
        assertTrue(list.get(0).getLatestTime() >= list.get(1).getLatestTime()); // newest first
        assertTrue(listener.itemUpdated > 0 && listener.unreadChanges > 0);
        // Asking for 2 recent conversations gives the first two of the list.
        List<YWConversation> recent = ok(cb -> service.getRecentConversations(2, false, false, cb));
        assertEquals(list.subList(0, 2), recent);

        // Pinning moves the oldest conversation to the head of the list.
        service.setTopConversation(custom);
        assertTrue(custom.isTop());
        assertSame(custom, service.getConversationList().get(0));
        service.setTopConversation(tribe); // a pinned conversation is in the list before any message
        // Both pinned conversations lead the list, in either order.
        assertEquals(new HashSet<YWConversation>(Arrays.asList(tribe, custom)),
                new HashSet<YWConversation>(service.getConversationList().subList(0, 2)));
        service.removeTopConversation(tribe);
        assertFalse(tribe.isTop());

        // The draft keeps its text and the time 1234 through saveDraft, as the reload below shows.
        toBob.setConversationDraft(new ConversationDraft("half a thought", 1234));
        toBob.saveDraft();
        // Deleting CAROL's conversation takes her two unread messages out of the total, leaving
        // BOB's one.
        service.deleteConversation(toCarol);
        assertFalse(service.getConversationList().contains(toCarol));
        assertNull(service.getConversationByUserId(CAROL));
        assertEquals(1, service.getAllUnreadCount());

        // the next login loads the list from the account's database
        drainDatabase();
        ok(cb -> alice.getLoginService().logout(cb));
        // The same core logs in again, so service is still the manager to watch.
        login(alice, ALICE, PW);
        // Three conversations are read back, with the unread count, the pin and the draft kept.
        await("list loaded", () -> service.getConversationList().size() == 3);
        YWConversation bobAgain = service.getConversationByUserId(BOB);
        assertEquals(1, service.getAllUnreadCount());
        assertTrue(service.getCustomConversation("news").isTop());
        assertEquals("half a thought", bobAgain.getConversationDraft().getContent());
        assertEquals(1234, bobAgain.getConversationDraft().getTime());

        // Deleting everything also clears the unread total.
        service.deleteAllConversation();
        assertTrue(service.getConversationList().isEmpty());
        assertEquals(0, service.getAllUnreadCount());
    }

    @Test
    public void historyLoadsLocalRowsThenPagesFromTheCloudAndDeletes() {
        PeerClient bob = peer(BOB);
        YWIMCore alice = login(ALICE, PW);
        // on its desktop client the account turns history sync on and says what the phone never stores
        PeerClient alicePc = new PeerClient(longId(ALICE), APP_ID_PC);
        assertTrue(alicePc.login(PW));
        ImReqCommoncmd syncOn = new ImReqCommoncmd();
        // Command 8193 with stat 1 and the account password as qpwd turns history sync on.
        syncOn.setCmd(8193);
        syncOn.setReq("{\"stat\":\"1\",\"qpwd\":\"" + PW + "\"}");
        assertTrue(alicePc.call(ImReqCommoncmd.CMD_ID, syncOn.packData(), P2P).ok);
        // These three texts go to BOB from the desktop session only, so the phone can get them
        // only from the cloud.
        for (int i = 1; i <= 3; i++) {
            peerSends(alicePc, BOB, "old " + i);
        }
        alicePc.logout();
        // The phone verifies the sync password set above before paging history.
        ok(cb -> alice.getCloudManager().verifyCloudPassword(PW, cb));
        YWConversationManager service = conversations(alice);
        YWConversation toBob = p2p(alice, BOB);
        peerSends(bob, ALICE, "new 1");
        peerSends(bob, ALICE, "new 2");
        // The two new texts arrive live and become the local rows.
        await("new ones", () -> service.getAllUnreadCount() == 2);
        drainDatabase();

        YWMessageLoader loader = toBob.getMessageLoader();
        // The first load returns just the two local rows.
        List<YWMessage> shown = ok(cb -> loader.loadMessage(2, cb));
        assertEquals(Arrays.asList("new 1", "new 2"), contents(shown)); // the local rows
        // older pages come from the cloud (the first one repeats the newest rows), then nothing more
        for (int page = 1; page <= 4 && !contents(shown).contains("old 1"); page++) {
            shown = okLater(cb -> loader.loadMoreMessage(2, cb));
        }
        List<String> history = Arrays.asList("old 1", "old 2", "old 3", "new 1", "new 2");
        assertEquals(history, contents(shown));
        // old 1 was written from ALICE's desktop, so she is its author.
        assertEquals(longId(ALICE), shown.get(0).getAuthorId());
        drainDatabase();
        // Pages fetched from the cloud are stored with the conversation's messages.
        assertEquals(history, contents(storedMessages(alice, toBob)));

        // shown is the loader's live list. Deleting old 2 removes it there at once, and from
        // storage after draining.
        loader.deleteMessage(shown.get(1));
        assertEquals(Arrays.asList("old 1", "old 3", "new 1", "new 2"), contents(shown));
        drainDatabase();
        assertEquals(Arrays.asList("old 1", "old 3", "new 1", "new 2"), contents(storedMessages(alice, toBob)));
        loader.deleteMessage(shown.get(3)); // the latest: the conversation shows the one before
        assertEquals("new 1", ((Conversation) toBob).getLatestContent());
        loader.deleteAllMessage();
        assertTrue(shown.isEmpty());
        // With no message left, the latest content is the empty string.
        assertEquals("", ((Conversation) toBob).getLatestContent());
        drainDatabase();
        assertTrue(storedMessages(alice, toBob).isEmpty());
    }
}
