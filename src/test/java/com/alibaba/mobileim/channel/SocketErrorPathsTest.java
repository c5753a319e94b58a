/*
 * Drives the channel through the failure paths of its socket jobs against ImServer, which can be
 * told through static calls to fail or stay silent on a given number, to cut an account off, or to
 * count time faster. Each test logs in (or does not), arranges one failure on the server, and then
 * checks either the code handed to a request callback or the event the dispatcher records. Events
 * are read in the order they arrive, so each check has to follow the call that causes it.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/** The failures the socket jobs rest on: refused requests, no login, and timeouts. */
public class SocketErrorPathsTest extends SocketChannelTestBase {

    @Test
    public void aFailedRequestReachesTheCallerWithTheServersCode() {
        login();
        // The server is armed to fail its next answer for 33554433 with code 7, and the
        // contact-list request that follows must report that same 7 through error(...).
        ImServer.failNext(33554433, 7);
        assertEquals(7, error(cb -> channel.getContactList(ego, cb, 0, 0, TIMEOUT)));
        // a failed e-service change is still reported, as the error status
        ImServer.failNext(16777332, 7);
        // updateEServiceStatus takes no callback, so the outcome is read from the
        // onEServiceStatusUpdate event, whose first argument is the status byte.
        channel.updateEServiceStatus(ego, (byte) 1);
        assertEquals(WXConstant.E_SERVICE_STATUS.E_SERVICE_STATUS_ERR,
                (byte) events.next("onEServiceStatusUpdate").<Byte>arg(0));
    }

    @Test
    public void aFailedOfflinePullStillEndsTheLoginsPull() {
        // Armed before login, the failure hits the offline pull made during login. The channel
        // must still fire onPushMessages with an empty map and then onFinishPushOfflineMsg, in
        // that order.
        ImServer.failNext(16777245, 7);
        channel.login(ego, dispatcher, null);
        events.next("onLoginSuccess");
        assertTrue(events.next("onPushMessages").<Map<?, ?>>arg(0).isEmpty());
        events.next("onFinishPushOfflineMsg");
    }

    @Test
    public void requestsWithoutALoginFailAndAnEmptyPasswordIsNotSent() {
        // checked before sending
        assertEquals(2, error(cb -> channel.getContactList(ego, cb, 0, 0, TIMEOUT)));
        // Without a login, the tribe operation's callback gets 0, while the contact list above
        // gets 2.
        assertEquals(0, error(cb -> channel.doTribeOperation(ego, cb, "getTribeList", "{}", null)));
        // sent, and refused by the server
        assertEquals(ImServer.ERR_NOT_LOGGED_IN, error(cb -> channel.sendP2PMessage(ego, cb, text("hi"), BOB, TIMEOUT)));
        // a login without a password is refused before it is sent
        ego.getLoginParam().setPassword("");
        channel.login(ego, dispatcher, null);
        // onFail carries -6 for the empty password as its first argument.
        assertEquals(-6, (int) events.next("onFail").<Integer>arg(0));
    }

    @Test
    public void requestsAndLoginsTimeOutAndAReconnectDeliversWhatWasHeld() {
        // The server's second is set to 20 ms before anything else, so the timeouts below are
        // reached quickly.
        ImServer.setSecondMillis(20);
        PeerClient bob = peer(BOB);
        login();
        // With 33554438 left unanswered, getGroupList can only end by timing out, and it reports
        // ERR_TIMEOUT.
        ImServer.setSilent(33554438, true);
        assertEquals(ImServer.ERR_TIMEOUT, error(cb -> channel.getGroupList(ego, cb, 0, TIMEOUT)));

        // off the network, a push is held until the connection comes back and logs in again
        ImServer.setReachable(ALICE, false);
        // BOB's send succeeds even while ALICE is unreachable, so the message has to be held until
        // she is back.
        assertTrue(bob.sendText(ALICE, "are you back?", 9, WXType.MsgCollectionType.Biz_WW_P2P.getValue()).ok);
        ImServer.setReachable(ALICE, true);
        events.next("onReLoginSuccess");
        assertEquals("are you back?", events.next("onPushMessage").<List<MessageItem>>arg(1).get(0).getContent());

        channel.logout(ego);
        events.next("onLogout");
        // Called with null after the logout, it leaves the next login without an answer, and
        // onFail carries LOGIN_FAIL_TIME_OUT.
        ImServer.setReachable(null, false);
        channel.login(ego, dispatcher, null);
        assertEquals(WXConstant.LOGONTYPE.LOGIN_FAIL_TIME_OUT, (int) events.next("onFail").<Integer>arg(0));
    }
}
