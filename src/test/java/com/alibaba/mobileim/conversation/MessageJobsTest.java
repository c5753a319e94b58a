/*
 * Drives whole message jobs between a core logged in as Alice and peer clients for the other
 * accounts, checking what the peer receives and what Alice's side shows, counts and stores.
 * Outgoing messages go through send and are checked on the peer with received or receivedText;
 * incoming ones are sent by a peer and caught by Recorder listeners. Media sends upload their file
 * first, and the test then checks that the url the peer gets matches the message content. Input
 * status, read times and offline messages fetched at login are checked the same way, and each test
 * uses fresh account names so no state carries over.
 */
package com.alibaba.mobileim.conversation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.CardMsg;
import com.alibaba.mobileim.channel.itf.mimsc.Inputstatus;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.itf.mimsc.ReadTimes;
import com.alibaba.mobileim.channel.message.share.ShareMsg;
import com.alibaba.mobileim.channel.upload.Position;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.upload.UploadDatabasePosition;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import standin.http.HttpStandIn;
import standin.inet.ImServer;
import standin.inet.PeerClient;

/**
 * Message jobs: send and receive through the conversations of a logged-in account; the
 * other side is an account of the app on another device (the channel holds one account a process).
 */
public class MessageJobsTest extends ConversationTestBase {

    /**
     * One text each way: the conversation joins the list only after a send, and the incoming
     * message fires both push listeners, raises the unread count and is stored after Alice's own.
     */
    @Test
    public void p2pTextMessageReachesTheOtherSideIsStoredAndCountedUntilRead() {
        YWIMCore alice = login(ALICE, PW);
        PeerClient bob = peer(BOB);
        Recorder push = new Recorder();
        conversations(alice).addPushListener(push);
        // Added as both push listener kinds, so each incoming one-to-one message is recorded
        // twice.
        conversations(alice).addP2PPushListener((IYWP2PPushListener) push);
        conversations(alice).addTotalUnreadChangeListener(push);

        YWConversation toBob = p2p(alice, BOB);
        assertFalse(conversations(alice).getConversationList().contains(toBob));
        Recorder shown = new Recorder();
        toBob.getMessageLoader().addMessageListener(shown);
        YWMessage sent = send(toBob, YWMessageChannel.createTextMessage("hello bob"));
        assertEquals(YWMessageType.SendState.sended, sent.getHasSend());
        assertEquals("hello bob", receivedText(bob));
        // After the send, this is the only conversation listed.
        assertEquals(Collections.singletonList(toBob), conversations(alice).getConversationList());
        assertEquals(longId(ALICE), sent.getAuthorId());

        peerSends(bob, ALICE, "hello alice");
        // One message from Bob gives two recorded calls, one per push listener kind.
        await("pushed", () -> push.pushes() == 2);
        YWMessage got = push.pushed.get(0);
        assertSame(got, push.pushed.get(1)); // the push listener and the P2P push listener
        assertEquals("hello alice", got.getContent());
        assertEquals(longId(BOB), got.getAuthorId());
        assertEquals(BOB, ((IYWContact) push.pushedFrom.get(0)).getUserId());
        assertTrue(shown.itemComing > 0);
        // Only Bob's message counts as unread; Alice's own sent text does not.
        assertEquals(1, conversations(alice).getAllUnreadCount());
        assertTrue(push.unreadChanges > 0);
        assertEquals("hello alice", ((Conversation) toBob).getLatestContent());

        // The rows are written on the database thread, so the read waits for it first.
        drainDatabase();
        List<Message> stored = storedMessages(alice, toBob);
        // Oldest first: Alice's text was stored before Bob's reply.
        assertEquals(Arrays.asList("hello bob", "hello alice"), contents(stored));
        assertEquals(YWMessageType.SendState.sended, stored.get(0).getHasSend());

        // Saved so that the check below shows markReaded itself fired a new unread change.
        int changes = push.unreadChanges;
        conversations(alice).markReaded(toBob);
        assertEquals(0, conversations(alice).getAllUnreadCount());
        assertTrue(push.unreadChanges > changes);
    }

    /**
     * Each media kind is sent and checked on the peer by sub type and content: audio 2, image 1,
     * gif 4, custom 66, card 20, profile card 52 and share 55. Then a received audio file is
     * downloaded.
     */
    @Test
    public void mediaMessagesUploadFirstAndAReceivedFileDownloads() throws Exception {
        YWIMCore alice = login(ALICE, PW);
        PeerClient bob = peer(BOB);
        YWConversation toBob = p2p(alice, BOB);

        // (the first upload also renews the account's web token)
        byte[] voice = bytes(3000);
        // Arguments are the file path, a play time of 3, the size of 3000 bytes and the format;
        // the peer gets sub type 2 with that play time, and its data is the message content, later
        // used as the download url.
        YWMessage audio = send(toBob, YWMessageChannel.createAudioMessage(file("v.amr", voice), 3, voice.length, "amr"));
        MsgItem got = received(bob);
        assertEquals(2, got.getSubType());
        assertEquals(3, got.getPlayTime());
        assertEquals(audio.getContent(), text(got));

        // an image in chunks: the upload breaks after the first one, the resend goes on from there
        byte[] picture = bytes(150 * 1024);
        String pic = file("pic.jpg", picture);
        YWMessage image = YWMessageChannel.createImageMessag(pic, pic, 40, 30, picture.length, "jpg");
        // Fails the next request to the upload path once, with a 503.
        HttpStandIn.failNext("/ul", 1, 503);
        assertEquals(255, error(cb -> toBob.sendMessage(image, SEND_TIMEOUT, cb))); // the 503 of the second chunk
        // A failed send leaves the message at init, so the same object can be sent again.
        assertEquals(YWMessageType.SendState.init, image.getHasSend());
        drainDatabase();
        Position kept = new UploadDatabasePosition(app, alice.getLongLoginUserId()).fetchPosition(new File(pic));
        // The 150 KiB picture stopped after its first chunk, so 64 KiB is kept as the point to
        // resume from.
        assertEquals(64 * 1024, kept.position);
        // Resending the same message object goes on from the kept position.
        send(toBob, image);
        got = received(bob);
        assertEquals(1, got.getSubType());
        assertEquals(image.getContent(), got.getUrl());
        assertTrue(image.getContent().startsWith("http"));
        assertEquals(picture.length, got.getFileSize());
        drainDatabase();
        // A finished upload removes its kept position.
        assertNull(new UploadDatabasePosition(app, alice.getLongLoginUserId()).fetchPosition(new File(pic)));
        File copy = new File(app.getCacheDir(), "copy.jpg");
        ok(cb -> alice.getFileManager().downloadFile(image.getContent(), copy.getParent(), copy.getName(), cb));
        await("file written", () -> copy.length() == picture.length); // the first success is the fetch's
        assertArrayEquals(picture, Files.readAllBytes(copy.toPath()));

        send(toBob, YWMessageChannel.createGeoMessage(30.25, 120.16, "West Lake"));
        // Longitude comes first: 30.25, 120.16 and the name become 120.16,30.25,West Lake.
        assertEquals("120.16,30.25,West Lake", text(received(bob)));

        YWMessage gif = send(toBob, YWMessageChannel.createTBGifMessage(file("smile.gif", bytes(900))));
        got = received(bob);
        assertEquals(4, got.getSubType());
        assertTrue(gif.getContent().startsWith("http"));
        assertEquals(gif.getContent(), got.getUrl());

        YWCustomMessageBody custom = new YWCustomMessageBody();
        custom.setContent("{\"order\":7}");
        custom.setSummary("an order");
        send(toBob, YWMessageChannel.createCustomMessage(custom));
        got = received(bob);
        // The data of sub type 66 is JSON holding the body's content under customize and its
        // summary under header.
        assertEquals(66, got.getSubType());
        JSONObject customJson = new JSONObject(text(got));
        assertEquals("{\"order\":7}", customJson.getString("customize"));
        assertEquals("an order", customJson.getJSONObject("header").getString("summary"));

        send(toBob, YWMessageChannel.createCardMessage("card-1", "my card", null, null, null, 0));
        got = received(bob);
        assertEquals(20, got.getSubType());
        CardMsg card = new CardMsg();
        // unpackData answers 0 when the card data decodes.
        assertEquals(0, card.unpackData(got.getData()));
        assertEquals("card-1", card.getCardId());

        send(toBob, YWMessageChannel.createProfileCardMessage(longId("carol"), null, "hi", "Carol", null, 0));
        got = received(bob);
        assertEquals(52, got.getSubType());
        assertEquals("Carol", new JSONObject(text(got)).getString("showName"));

        ShareMsg share = new ShareMsg();
        share.setTitle("a page");
        share.setLink("http://example.com/a");
        share.setShareMsgSubtype(9);
        share.setImage(file("shot.jpg", bytes(2000)));
        send(toBob, YWMessageChannel.createShareMessage(share));
        got = received(bob);
        assertEquals(55, got.getSubType());
        // The share data is JSON whose content field is itself a JSON string; its img_url is the
        // uploaded image, no longer the local path given to setImage.
        String shared = new JSONObject(new JSONObject(text(got)).getString("content")).getString("img_url");
        assertTrue(shared, shared.startsWith("http"));

        // a file that comes in is fetched through the file manager and marked downloaded
        Recorder push = new Recorder();
        conversations(alice).addPushListener(push);
        // An audio item whose data is the url the earlier upload produced, so Alice gets a file
        // she can fetch.
        peerSends(bob, ALICE, item(2, audio.getContent()));
        await("pushed", () -> push.pushes() == 1);
        YWMessage incoming = push.pushed.get(0);
        File saved = new File(app.getCacheDir(), "in.amr");
        // Downloading by message writes to the given folder and name, and it moves the message's
        // download state to success.
        ok(cb -> alice.getFileManager().downloadFile(incoming, saved.getParent(), saved.getName(), cb));
        assertArrayEquals(voice, Files.readAllBytes(saved.toPath()));
        assertEquals(YWMessageType.DownloadState.success, ((Message) incoming).getDownloadState());
    }

    /**
     * Input status goes both ways; then read times are checked per message, per conversation, and
     * for Bob reading Alice's message.
     */
    @Test
    public void inputStatusGoesBothWaysAndReadTimesReachTheOtherSide() {
        YWIMCore alice = login(ALICE, PW);
        PeerClient bob = peer(BOB);
        YWConversation toBob = p2p(alice, BOB);
        Recorder shown = new Recorder();
        toBob.getMessageLoader().addMessageListener(shown);

        ((Conversation) toBob).sendInputStatus(WXType.WXInpuState.inputStop);
        // The stop is sent as status 0, picked out among the pushes to Bob by its input-status
        // type 1.
        assertEquals(0, PeerClient.decode(Inputstatus.class, pushed(bob, 1).getMessage()).getInputStatus());
        peerInputStatus(bob, ALICE, 1);
        // Bob's typing reaches the conversation's message listener as status 1.
        await("typing shown", () -> shown.inputStatus.contains((byte) 1));
        peerInputStatus(bob, ALICE, 0);
        await("typing stopped", () -> shown.inputStatus.contains((byte) 0));

        Recorder push = new Recorder();
        conversations(alice).addPushListener(push);
        peerSends(bob, ALICE, "read me");
        await("pushed", () -> push.pushes() == 1);
        YWMessage got = push.pushed.get(0);
        // A new push starts unread (0) and becomes read (1) once the server accepts the read mark.
        assertEquals(0, got.getMsgReadStatus());
        assertEquals(Boolean.TRUE, ok(cb -> toBob.setMsgReadedStatusToServer(Collections.singletonList(got), cb)));
        assertEquals(1, got.getMsgReadStatus());
        ReadTimes read = readNotice(bob);
        assertEquals(longId(ALICE), read.getContact());
        // The notice names Alice as the reader, up to this message's time.
        assertEquals(got.getTime(), read.getTimestamp());

        // marking the conversation read tells the other side too
        peerSends(bob, ALICE, "and me");
        // The count is 2, not 1: marking "read me" read on the server left it in the local unread
        // count.
        await("unread", () -> conversations(alice).getAllUnreadCount() == 2);
        conversations(alice).markReaded(toBob);
        assertEquals(0, conversations(alice).getAllUnreadCount());
        // markReaded sends the conversation's latest time as the read point.
        assertEquals(toBob.getLatestTime(), readNotice(bob).getTimestamp());

        // the other side reads alice's message: it shows as read, and her own unread count stays
        YWMessage mine = send(toBob, YWMessageChannel.createTextMessage("seen?"));
        peerSends(bob, ALICE, "still unread");
        await("unread", () -> conversations(alice).getAllUnreadCount() == 1);
        // The read time is in seconds and one ahead, so it covers "seen?" even if that was sent
        // within the current second.
        peerReads(bob, ALICE, (int) (System.currentTimeMillis() / 1000) + 1);
        // Polls the server until it reports the message as read.
        await("read by bob", () -> Boolean.TRUE.equals(
                ok(cb -> toBob.getMsgReadedStatusFromServer(Collections.singletonList(mine), cb))));
        assertEquals(1, mine.getMsgReadStatus());
        // Alice's own unread message from Bob is still counted.
        assertEquals(1, conversations(alice).getAllUnreadCount());
    }

    /**
     * Messages sent while Alice is logged out are fetched at login: three messages across two
     * conversations, each counted and stored, after which the server's offline queue is empty.
     */
    @Test
    public void offlineMessagesFetchedAtLoginLandInTheirConversations() {
        PeerClient bob = peer(BOB);
        PeerClient carol = peer(CAROL);
        peerSends(bob, ALICE, "b1");
        peerSends(carol, ALICE, "c1");
        peerSends(bob, ALICE, "b2");
        // Created without logging in, so the listener below is in place before the fetch starts.
        YWIMCore alice = createIMCore();
        Recorder push = new Recorder();
        conversations(alice).addPushListener(push); // added before the login, kept for the account
        login(alice, ALICE, PW);
        await("offline messages", () -> conversations(alice).getAllUnreadCount() == 3);
        YWConversation fromBob = conversations(alice).getConversationByUserId(BOB);
        YWConversation fromCarol = conversations(alice).getConversationByUserId(CAROL);
        // Both of Bob's messages are unread in his conversation.
        assertEquals(2, ((Conversation) fromBob).getConversationModel().getUnreadCount());
        assertEquals("b2", ((Conversation) fromBob).getLatestContent());
        assertEquals("c1", ((Conversation) fromCarol).getLatestContent());
        assertEquals(2, conversations(alice).getConversationList().size());
        assertTrue(contents(push.pushed).containsAll(Arrays.asList("b2", "c1"))); // the latest of each
        drainDatabase();
        assertEquals(Arrays.asList("b1", "b2"), contents(storedMessages(alice, fromBob)));
        assertEquals(Arrays.asList("c1"), contents(storedMessages(alice, fromCarol)));
        // Nothing is left in the server's offline queue for Alice.
        assertEquals(0, ImServer.offlineCount(longId(ALICE)));
    }

    /**
     * A read made on another device of the account before the phone logs in keeps the fetched
     * message read.
     */
    @Test
    public void messagesReadOnAnotherDeviceStayReadWhenFetchedAtLogin() {
        PeerClient bob = peer(BOB);
        peerSends(bob, ALICE, "seen on the desktop");
        // Alice's desktop client, which can log in without pushing the phone out.
        PeerClient alicePc = new PeerClient(longId(ALICE), APP_ID_PC);
        assertTrue(alicePc.login(PW));
        // The read time is in seconds and one ahead, so it covers Bob's message.
        peerReads(alicePc, BOB, (int) (System.currentTimeMillis() / 1000) + 1);
        alicePc.logout();

        YWIMCore alice = login(ALICE, PW);
        await("offline message", () -> conversations(alice).getConversationByUserId(BOB) != null);
        drainChannelThread();
        // The count reaches 0 only once the desktop's read times are applied to the fetched
        // message.
        await("read times applied", () -> conversations(alice).getAllUnreadCount() == 0);
        assertEquals("seen on the desktop",
                ((Conversation) conversations(alice).getConversationByUserId(BOB)).getLatestContent());
    }

    /** A message item of this sub type whose data is the url. */
    private static MsgItem item(int subType, String url) {
        // The data is the url in UTF-8, read back by text() on the other side.
        MsgItem item = new MsgItem();
        item.setSubType((byte) subType);
        item.setData(url.getBytes(StandardCharsets.UTF_8));
        return item;
    }
}
