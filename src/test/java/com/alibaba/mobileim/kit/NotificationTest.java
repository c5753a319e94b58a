/*
 * Checks the notifications the kit posts for messages a peer pushes to the logged-in account, read
 * back through Robolectric's shadow NotificationManager. It covers a P2P notice's icon, text and
 * chat intent, the push listener, the tribe intent and the app's own intent, and the cases where
 * nothing is posted. Each test sends through a PeerClient and then polls, because a notice appears
 * only after the push has been handled.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.mobileim.IYWUIPushListener;
import com.alibaba.mobileim.YWUIAPI;
import com.alibaba.mobileim.ui.WxChattingActvity;
import com.alibaba.sdk.android.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import standin.inet.PeerClient;

/** Notifications of pushed messages. */
public class NotificationTest extends KitTestBase {

    @Test
    public void pushedMessageNotifiesAndTellsTheListener() {
        AtomicInteger coming = new AtomicInteger();
        // The same listener is registered twice, and the wait below expects a count of 1 after one
        // message.
        IYWUIPushListener listener = coming::incrementAndGet;
        kit.registerPushListener(listener);
        kit.registerPushListener(listener);
        // The icon set here must come back as the notification's small icon.
        kit.setResId(android.R.drawable.star_on);
        PeerClient other = peer(bob);

        peerSends(other, alice, item(0, "hello alice", null, 0, 0));
        await("listener told", () -> coming.get() == 1);
        Notification shown = latest();
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
        // The notification text is the sender's id, a colon and a space, then the message.
        assertEquals(bob + ": hello alice", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WxChattingActvity.class.getName(), opens.getComponent().getClassName());
        assertEquals(bob, opens.getStringExtra("extraUserId"));

        // clearNotification must remove every notification that has been posted.
        YWUIAPI.clearNotification();
        assertTrue(notifications().isEmpty());
        kit.unRegisterPushListener(listener);
    }

    @Test
    public void tribeMessageNotifiesWithTheTribeChatOrTheAppsIntent() throws Exception {
        PeerClient other = peer(bob);
        long tribeId = peerCreatesTribe(other, "hikers", alice);
        peerSendsToTribe(other, tribeId, "hello hikers");
        // A tribe notice opens the tribe chat, so its intent carries the tribe id.
        Intent opens = shadowOf(latest().contentIntent).getSavedIntent();
        assertEquals(tribeId, opens.getLongExtra("extraTribeId", 0));

        Intent appScreen = new Intent("app.action.MESSAGES");
        // After an app intent is set, later notices open that intent; the wait polls because the
        // tribe notice stays the latest until the new one is posted.
        kit.setNotificationIntent(appScreen);
        peerSends(other, alice, item(0, "hello alice", null, 0, 0));
        await("app's intent", () -> "app.action.MESSAGES".equals(shadowOf(latest().contentIntent).getSavedIntent().getAction()));
    }

    @Test
    public void noNotificationWhenDisabledOrForTheChatOnScreen() {
        AtomicInteger coming = new AtomicInteger();
        kit.registerPushListener(coming::incrementAndGet);
        PeerClient other = peer(bob);
        // carol takes bob's number (bob7 gives carol7), which makes her another new account of
        // this test.
        PeerClient carol = peer("carol" + bob.substring(3));

        // With notifications disabled, the listener is still told but nothing is posted.
        kit.setEnableNotification(false);
        peerSends(other, alice, item(0, "quiet", null, 0, 0));
        await("listener told", () -> coming.get() == 1);
        assertTrue(notifications().isEmpty());

        kit.setEnableNotification(true);
        // While bob's chat is on screen, his message reaches the listener without a notice, but
        // carol's message from another chat is posted.
        openChat(kit.getChattingActivityIntent(bob));
        peerSends(other, alice, item(0, "while chatting", null, 0, 0));
        await("listener told", () -> coming.get() == 2);
        assertTrue("the chat on screen is not notified", notifications().isEmpty());
        peerSends(carol, alice, item(0, "from carol", null, 0, 0));
        assertTrue(latest().extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("from carol"));
    }

    private ShadowNotificationManager manager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> notifications() {
        return manager().getAllNotifications();
    }

    private Notification latest() {
        await("a notification", () -> !notifications().isEmpty());
        // Waits for at least one notification and returns the last one in the manager's list.
        return notifications().get(notifications().size() - 1);
    }
}
