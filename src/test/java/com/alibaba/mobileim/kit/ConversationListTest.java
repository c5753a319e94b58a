/*
 * Opens the kit's conversation list and contacts list, both as its own activity and as fragments
 * in the app's activity, once bob's messages have arrived. Rows are found by their text, because
 * their order is not fixed, and taps are checked by the activity intent they start. Opening a chat
 * is also checked to clear only that conversation's unread count.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.mobileim.kit.chat.ChattingFragment;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.mobileim.ui.WxConversationActivity;
import com.alibaba.mobileim.ui.contact.ContactsFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.inet.PeerClient;

/** The conversation list and the contacts list of the kit. */
public class ConversationListTest extends KitTestBase {

    @Test
    public void conversationScreenListsChatsCountsUnreadAndOpensAChat() throws Exception {
        PeerClient other = peer(bob);
        peerSends(other, alice, item(0, "one", null, 0, 0));
        peerSends(other, alice, item(0, "two", null, 0, 0));
        long tribeId = peerCreatesTribe(other, "hikers", alice);
        peerSendsToTribe(other, tribeId, "hello hikers");
        // Three unread: bob's two messages and the one tribe message.
        await("unread", () -> kit.getUnreadCount() == 3);

        FragmentActivity screen = start(WxConversationActivity.class, kit.getConversationActivityIntent()).get();
        // The conversation fragment's root view is the list itself.
        ListView list = (ListView) screen.getSupportFragmentManager().getFragments().get(0).getView();
        // Two conversations: the one with bob and the tribe.
        await("two conversations", () -> list.getAdapter().getCount() == 2);
        // A conversation row shows the name and the last message on two lines.
        assertEquals(Arrays.asList(bob + "\ntwo"), texts(list.getAdapter().getView(position(list, bob), null, list)));
        assertEquals(Arrays.asList("hikers\nhello hikers"), texts(list.getAdapter().getView(position(list, "hikers"), null, list)));

        // Looked up by text because the order of the rows is not fixed.
        int p2p = position(list, bob);
        list.performItemClick(list.getAdapter().getView(p2p, null, list), p2p, p2p);
        // The click starts the chat activity; Robolectric records the intent instead of running
        // it.
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(WxChattingActvity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra("extraUserId"));
        openChat(chat);
        // Opening bob's chat reads his two messages, leaving the tribe's one.
        assertEquals("the tribe's message is left unread", 1, kit.getUnreadCount());
    }

    @Test
    public void conversationAndContactsFragmentsShowInTheAppsActivity() {
        PeerClient other = peer(bob);
        peerSends(other, alice, item(0, "one", null, 0, 0));
        await("conversation", () -> kit.getUnreadCount() == 1);
        // A fragment hosted in the app's activity lists the same conversation.
        Fragment conversations = host(kit.getConversationFragment());
        ListView list = (ListView) conversations.getView();
        await("listed", () -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(bob + "\none"), texts(list.getAdapter().getView(0, null, list)));

        ContactsFragment contacts = host(kit.getContactsFragment());
        ListView people = (ListView) contacts.getView();
        await("contact", () -> people.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(bob), texts(people.getAdapter().getView(0, null, people)));
        // Tapping a contact starts a chat named by the extraUserId extra.
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        Intent chat = shadowOf(contacts.getActivity()).getNextStartedActivity();
        assertEquals(bob, chat.getStringExtra("extraUserId"));
    }

    /**
     * Returns the first row with any text that contains text, and fails the test with the missing
     * text if none does.
     */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (String t : texts(list.getAdapter().getView(i, null, list))) {
                if (t.contains(text)) {
                    return i;
                }
            }
        }
        throw new AssertionError("no item " + text);
    }
}
