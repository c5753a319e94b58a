/*
 * Drives the chat screen end to end. A PeerClient logged in as bob sends messages, tribe events or
 * read receipts to alice, then the screen is opened through each of the kit's intents or fragments
 * and its rows are rendered and inspected. Delivery and loading are asynchronous, so checks poll
 * with await. lastRowTexts and tips read rows through the adapter to find message texts and tip
 * rows.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.sdk.android.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.inet.PeerClient;

/** The chat screen from each of the kit's entry points, showing the conversation. */
public class ChatScreenTest extends KitTestBase {

    @Test
    public void p2pChatShowsEachKindOfMessage() {
        PeerClient other = peer(bob);
        // Six messages of different kinds, sent in order, so rows 0 to 5 below match them one to
        // one.
        peerSends(other, alice, item(0, "hello alice", null, 0, 0));
        peerSends(other, alice, item(1, "http://interface.im.taobao.com/img/1.jpg", "http://interface.im.taobao.com/img/1_s.jpg", 1234, 0));
        peerSends(other, alice, item(2, "http://interface.im.taobao.com/audio/1.amr", null, 2000, 3));
        peerSends(other, alice, item(4, "http://interface.im.taobao.com/img/2.gif", null, 300, 0));
        peerSends(other, alice, item(8, "120.1,30.2,West Lake", null, 0, 0));
        peerSends(other, alice, item(66, "{\"customize\":\"card\",\"header\":{\"summary\":\"[card]\"}}", null, 0, 0));

        ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob, APP_KEY));
        // Waits until all six rows are there, since they arrive asynchronously.
        awaitRows(chat, 6);
        ListView list = chat.getMessageListView();
        View text = row(list, 0);
        assertTrue(texts(text).contains("hello alice"));
        // Only the first row shows a time; the image row sent right after has it GONE.
        assertTrue("time row", shown(text.findViewById(R.id.show_time), text));
        assertTrue("received on the left", shown(text.findViewById(R.id.left_content_layout), text));
        View image = row(list, 1);
        assertTrue("image", shown(image.findViewById(R.id.left_gif), image));
        assertEquals(View.GONE, image.findViewById(R.id.show_time).getVisibility());
        View audio = row(list, 2);
        assertTrue("audio", shown(audio.findViewById(R.id.left_audio_layout), audio));
        // The audio label shows the 3 passed as the item's last argument, followed by a double
        // quote.
        assertEquals("3\"", ((android.widget.TextView) audio.findViewById(R.id.audio_left_time)).getText().toString());
        View gif = row(list, 3);
        assertTrue("gif", shown(gif.findViewById(R.id.left_gif), gif));
        assertEquals(Arrays.asList("West Lake"), texts(row(list, 4)));
        assertEquals(Arrays.asList("[card]"), texts(row(list, 5)));
    }

    @Test
    public void tribeChatFromIntentShowsMembersMessages() throws Exception {
        PeerClient other = peer(bob);
        // substring(3) drops the first three characters of bob's id, so "bob123" would give
        // "carol123".
        String carol = "carol" + bob.substring(3);
        // The tribe has alice and carol as members; the returned id opens its chat.
        long tribeId = peerCreatesTribe(other, "hikers", alice, carol);
        peerSendsToTribe(other, tribeId, "hello hikers");

        ChattingFragment chat = openChat(kit.getTribeChattingActivityIntent(tribeId));
        // Polls the last row, since the tribe message may land after the screen opens.
        await("tribe message", () -> lastRowTexts(chat).contains("hello hikers"));
        // a tribe row names its author
        assertTrue(lastRowTexts(chat).contains(bob));
        // the joins before it are one tip row each, naming the member by the tribe's nick (which
        // the stand-in gives as the long id) once the member list has come
        ListView list = chat.getMessageListView();
        await("tips", () -> tips(list).equals(Arrays.asList(longId(alice) + " joined the tribe",
                longId(carol) + " joined the tribe")));
    }

    @Test
    public void serviceContactAndWebLinkOpenTheChatWithTheUser() {
        PeerClient other = peer(bob);
        peerSends(other, alice, item(0, "hello alice", null, 0, 0));

        ChattingFragment service = openChat(kit.getChattingActivityIntent(new EServiceContact(bob, 0)));
        await("service chat", () -> lastRowTexts(service).contains("hello alice"));
        // Both link forms carry the user in a query parameter: nick for a chat page, sellerNick
        // for a shop page.
        ChattingFragment web = openChat(kit.getChattingActivityIntentFromUrl("http://h5.example.com/ww/chat.htm?nick=" + bob));
        await("web link chat", () -> lastRowTexts(web).contains("hello alice"));
        ChattingFragment shop = openChat(kit.getChattingActivityIntentFromUrl("http://h5.example.com/ww/chatshop?sellerNick=" + bob));
        await("shop link chat", () -> lastRowTexts(shop).contains("hello alice"));
    }

    @Test
    public void chattingFragmentsShowInTheAppsOwnActivity() throws Exception {
        PeerClient other = peer(bob);
        peerSends(other, alice, item(0, "hello alice", null, 0, 0));
        long tribeId = peerCreatesTribe(other, "hikers", alice);
        peerSendsToTribe(other, tribeId, "hello hikers");

        // host attaches the fragment to an activity, so the kit's fragments can live outside its
        // own chat activity.
        ChattingFragment p2p = host((ChattingFragment) kit.getChattingFragment(bob));
        await("p2p fragment", () -> lastRowTexts(p2p).contains("hello alice"));
        ChattingFragment service = host((ChattingFragment) kit.getChattingFragment(new EServiceContact(bob, 0)));
        await("service fragment", () -> lastRowTexts(service).contains("hello alice"));
        ChattingFragment tribe = host((ChattingFragment) kit.getTribeChattingFragment(tribeId));
        await("tribe fragment", () -> lastRowTexts(tribe).contains("hello hikers"));
    }

    @Test
    public void intentsNameTheUserOnlyForChatLinks() {
        // An empty id gives no intent at all.
        assertNull(kit.getChattingActivityIntent(""));
        // The extra holds the id in bob's case, so the upper-cased input comes back lowered.
        assertEquals(bob, kit.getChattingActivityIntent(bob.toUpperCase()).getStringExtra("extraUserId"));
        // A service contact with group id 0 is stored with Integer.MAX_VALUE as its group extra.
        assertEquals(Integer.MAX_VALUE, kit.getChattingActivityIntent(new EServiceContact(bob, 0)).getIntExtra("extraGroupId", 0));
        // A chat path outside /ww/, or one without a user parameter, gives no intent.
        assertNull(kit.getChattingActivityIntentFromUrl("http://h5.example.com/item/chat?nick=" + bob));
        assertNull(kit.getChattingActivityIntentFromUrl("http://h5.example.com/ww/chat"));
        assertNull(kit.getChattingFragment(""));
    }

    /** The texts of the rows before the last that show a tip and no bubble. */
    private static List<String> tips(ListView list) {
        List<String> out = new ArrayList<String>();
        // Stops one short of the count, so the last row is never counted as a tip.
        for (int i = 0; i < adapter(list).getCount() - 1; i++) {
            View row = row(list, i);
            // A tip row shows the sysmsg view and neither bubble side.
            if (shown(row.findViewById(R.id.sysmsg), row) && !shown(row.findViewById(R.id.left_content_layout), row)
                    && !shown(row.findViewById(R.id.right_content_layout), row)) {
                out.add(((TextView) row.findViewById(R.id.sysmsg_text)).getText().toString());
            }
        }
        return out;
    }

    private static List<String> lastRowTexts(ChattingFragment chat) {
        ListView list = chat.getMessageListView();
        int count = adapter(list).getCount();
        // An empty list returns no texts instead of asking for row -1.
        return count == 0 ? Arrays.<String>asList() : texts(row(list, count - 1));
    }

    @Test
    public void ownMessagesShowReadOnceThePeerReadsThemWhenTheAppTurnsTheLabelsOn() {
        PeerClient other = peer(bob);
        // A global setting; the finally block turns it off again so later tests see unlabelled
        // rows.
        YWAPI.getYWSDKGlobalConfig().setEnableMsgReadStatus(true);
        try {
            ChattingFragment chat = openChat(kit.getChattingActivityIntent(bob));
            ((EditText) chat.getView().findViewById(R.id.chat_inputtext)).setText("seen?");
            // Sending by clicking the button; peerReceives then waits until bob's client has the
            // message.
            chat.getView().findViewById(R.id.chat_send).performClick();
            peerReceives(other);
            ListView list = chat.getMessageListView();
            // Before any read receipt, the own row carries the unread label.
            assertTrue(texts(row(list, 0)).contains("未读"));
            // Read time is one second past now, in seconds, so it covers the message just sent.
            peerReads(other, alice, (int) (System.currentTimeMillis() / 1000) + 1);
            await("read label", () -> {
                // Each poll advances the main looper by one second so the adapter's posted reload
                // can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the adapter's async load
                return texts(row(list, 0)).contains("已读");
            });
        } finally {
            YWAPI.getYWSDKGlobalConfig().setEnableMsgReadStatus(false);
        }
    }
}
