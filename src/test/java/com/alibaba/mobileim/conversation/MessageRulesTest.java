/*
 * Checks the rules beneath the message jobs. A message id that comes twice from the server is
 * shown, counted and stored once. A failed send goes back to init, and its resend stores one row.
 * The database keeps text encrypted, while the code's own reads return plain text.
 */
package com.alibaba.mobileim.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.lib.model.provider.DataEncryptUtils;
import com.alibaba.mobileim.lib.presenter.conversation.Conversation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/** The rules the conversation and message jobs rest on. */
public class MessageRulesTest extends ConversationTestBase {

    @Test
    public void aMessageThatComesTwiceIsShownStoredAndCountedOnce() {
        YWIMCore alice = login(ALICE, PW);
        PeerClient bob = peer(BOB);
        Recorder push = new Recorder();
        conversations(alice).addPushListener(push);
        // Fixed ids, so that the third send can repeat the first one's id 7001.
        assertTrue(bob.sendText(longId(ALICE), "one", 7001, P2P).ok);
        assertTrue(bob.sendText(longId(ALICE), "two", 7002, P2P).ok);
        assertTrue(bob.sendText(longId(ALICE), "one", 7001, P2P).ok); // sent again after a lost answer
        assertTrue(bob.sendText(longId(ALICE), "three", 7003, P2P).ok);
        // Four sends give three pushes: the repeat of 7001 is dropped.
        await("pushed", () -> push.pushes() == 3);
        assertEquals(Arrays.asList("one", "two", "three"), contents(push.pushed));
        assertEquals(3, conversations(alice).getAllUnreadCount());
        drainDatabase();
        assertEquals(Arrays.asList("one", "two", "three"),
                contents(storedMessages(alice, conversations(alice).getConversationByUserId(BOB))));
    }

    @Test
    public void aFailedSendGoesBackToInitAndTheResendIsStoredOnce() {
        YWIMCore alice = login(ALICE, PW);
        PeerClient bob = peer(BOB);
        YWConversation toBob = p2p(alice, BOB);
        YWMessage message = YWMessageChannel.createTextMessage("try again");
        assertEquals(YWMessageType.SendState.init, message.getHasSend());
        // Makes the next send request fail once.
        ImServer.failNext(16777249, 1);
        Answer failed = new Answer();
        toBob.sendMessage(message, SEND_TIMEOUT, failed);
        // The message counts as sending until its answer comes.
        assertTrue(((Conversation) toBob).isSendingMessage(message)); // till the answer
        failed.error();
        assertEquals(YWMessageType.SendState.init, message.getHasSend());
        assertFalse(((Conversation) toBob).isSendingMessage(message));
        drainDatabase();
        // The stored row also keeps init after the failure.
        assertEquals(YWMessageType.SendState.init, storedMessages(alice, toBob).get(0).getHasSend());

        send(toBob, message);
        assertEquals(YWMessageType.SendState.sended, message.getHasSend());
        assertEquals("try again", receivedText(bob));
        assertEquals(100, error(cb -> toBob.sendMessage(message, SEND_TIMEOUT, cb))); // sent already
        drainDatabase();
        List<Message> stored = storedMessages(alice, toBob);
        assertEquals(1, stored.size());
        assertEquals(YWMessageType.SendState.sended, stored.get(0).getHasSend());
        // One row with the message's id: the resend updated the row of the failed try instead of
        // adding a second one.
        assertEquals(message.getMsgId(), stored.get(0).getMsgId());
        // Each state's stored value maps back to the same state.
        for (YWMessageType.SendState state : YWMessageType.SendState.values()) {
            assertEquals(state, YWMessageType.SendState.valueOf(state.getValue()));
        }
        assertEquals(YWMessageType.SendState.init, YWMessageType.SendState.valueOf(9)); // unknown stored value
    }

    @Test
    public void theDatabaseHoldsCipherTextAndTheCodeReadsPlainText() {
        YWIMCore alice = login(ALICE, PW);
        peer(BOB);
        YWConversation toBob = p2p(alice, BOB);
        send(toBob, YWMessageChannel.createTextMessage("for your eyes only"));
        drainDatabase();

        // Opens the account's database file directly, outside the code's own reads; the file is
        // named by the MD5 value of the login user id.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                app.getDatabasePath(WXUtil.getMD5Value(alice.getLongLoginUserId())).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor raw = db.rawQuery("select content, conversationId from message", null)) {
            assertTrue(raw.moveToFirst());
            String content = raw.getString(0);
            // Both the content column and the conversation id column differ from the plain values.
            assertNotEquals("for your eyes only", content);
            assertNotEquals(toBob.getConversationId(), raw.getString(1));
            // Decoding the stored content gives back the text.
            assertEquals("for your eyes only", DataEncryptUtils.dynamicDecodeString(content));
            // the same text gives the same cipher text, so a query by an encrypted column finds its rows
            assertEquals(raw.getString(1), DataEncryptUtils.dynamicEncodeString(toBob.getConversationId()));
        } finally {
            db.close();
        }
        List<Message> stored = storedMessages(alice, toBob); // through WXProvider and IMCursor
        // The code's own read returns the plain text and the plain conversation id.
        assertEquals(Arrays.asList("for your eyes only"), contents(stored));
        assertEquals(toBob.getConversationId(), stored.get(0).getConversationId());
        // null encodes to an empty string, and an empty string decodes to an empty string.
        assertEquals("", DataEncryptUtils.dynamicEncodeString(null));
        assertEquals("", DataEncryptUtils.dynamicDecodeString(""));
    }
}
