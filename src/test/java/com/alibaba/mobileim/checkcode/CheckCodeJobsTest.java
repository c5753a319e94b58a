/*
 * Drives the check-code flow end to end through a core logged in as ALICE and a peer client for
 * BOB. The account advice is a pair of dynamic proxies bound in AdviceBinder before login; its P2P
 * callback records each onNeedAuthCheck call, and the test takes the check session from that
 * record. With the session it fetches the captcha JSON and image and takes the expected code from
 * ImServer. It then sends a wrong code and the right one through YWAuthCheckHelper, and waits on
 * BOB's pushes for the held text. The advice sits in a static map, so every test removes it
 * afterwards.
 */
package com.alibaba.mobileim.checkcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWAuthCheckHelper;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.lib.presenter.aop.AdviceBinder;
import com.alibaba.mobileim.lib.presenter.aop.IAccountAdvice;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/**
 * Check-code job: the server holds a message of the user until she passes a check; the
 * app hears of it through its account advice, fetches the captcha and sends the code.
 */
public class CheckCodeJobsTest extends CoreJobsTestBase {
    /**
     * Push id that receives waits for; each such push carries an ImNtfImmessage.
     */
    private static final int MSG_PUSH = 16908304;

    @After
    public void unbindAdvice() {
        // sMap is static and keyed by user id. Without this removal, the next test's core for
        // ALICE would find this test's proxies and recording list.
        AdviceBinder.sMap.remove(ALICE);
    }

    @Test
    public void heldMessageGoesOnOnceTheCaptchasCodeIsSent() throws Exception {
        PeerClient bob = peer(BOB);
        List<String[]> checks = bindChecks(ALICE);
        YWIMCore core = login(ALICE, PW);
        // Marked after login, so the send below is the message the server holds.
        ImServer.requireAuthCheck(longId(ALICE));
        YWConversation toBob = core.getConversationManager().getConversationCreater().createConversationIfNotExist(BOB);
        // The send itself is reported as a success; delivery to BOB waits for the check.
        ok(cb -> toBob.sendMessage(YWMessageChannel.createTextMessage("are you there"), 10, cb));
        await("check asked for", () -> !checks.isEmpty());
        // Each record is {message id, peer, session}. The peer arrives as a long id, hence the
        // shortening before comparing with BOB.
        assertEquals(BOB, AccountUtils.getShortUserID(checks.get(0)[1]));
        String session = checks.get(0)[2];

        String answer = ok(cb -> YWAuthCheckHelper.getAuthCaptcha(session, cb));
        // The captcha answer is JSON whose data.url names the image. The image is fetched with a
        // plain GET and decoded by BitmapFactory.
        String url = new JSONObject(answer).getJSONObject("data").getString("url");
        byte[] image = HttpChannel.getInstance().syncGetRequest(url, null);
        Bitmap captcha = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(80, captcha.getWidth()); // four digits
        // ImServer knows the code it drew for this session, so the test need not read the image.
        String code = ImServer.checkCode(session); // what the image shows

        // Appending a digit makes the code wrong, and the callback gets error 1 before the right
        // code is sent.
        assertEquals(1, error(cb -> YWAuthCheckHelper.authCheckCode(core, session, code + "0", 1080f, 1920f, 3f, 24f, cb)));
        ok(cb -> YWAuthCheckHelper.authCheckCode(core, session, code, 1080f, 1920f, 3f, 24f, cb));
        // Only true once BOB gets the same text, which shows the held message went out after the
        // check.
        assertTrue(receives(bob, "are you there"));
    }

    // ---- the rules the check-code job rests on ----

    @Test
    public void withoutAnAccountNoCodeIsSentAndAnUnknownCheckHasNoCaptcha() throws Exception {
        // With a null core the helper answers error 2.
        assertEquals(2, error(cb -> YWAuthCheckHelper.authCheckCode(null, "session", "1234", 0f, 0f, 0f, 0f, cb)));
        // An unknown session still reaches onSuccess. The failure shows in the JSON, whose code is
        // 404.
        String answer = ok(cb -> YWAuthCheckHelper.getAuthCaptcha("no-such-check", cb));
        assertEquals(404, new JSONObject(answer).getInt("code"));
    }

    /**
     * The app's advice for the account: its message callback records each need-auth-check
     * notice as {message id, peer, check session}.
     */
    private static List<String[]> bindChecks(String userId) {
        // Copy-on-write so onNeedAuthCheck can add from the core's thread while await and the test
        // read the list.
        List<String[]> checks = new CopyOnWriteArrayList<String[]>();
        ClassLoader loader = CheckCodeJobsTest.class.getClassLoader();
        // Proxy over IP2PMessageCallback that records only onNeedAuthCheck, with its first
        // argument turned into a string. Every other call falls through to plain.
        Object messages = Proxy.newProxyInstance(loader, new Class<?>[] {IP2PMessageCallback.class}, (p, m, a) -> {
            if (m.getName().equals("onNeedAuthCheck")) {
                checks.add(new String[] {String.valueOf(a[0]), (String) a[1], (String) a[2]});
            }
            return plain(p, m.getName(), m.getReturnType(), a);
        });
        // The advice reports the account online and offers the recording proxy as its only P2P
        // callback. The rest of IAccountAdvice gets the defaults from plain.
        Object advice = Proxy.newProxyInstance(loader, new Class<?>[] {IAccountAdvice.class}, (p, m, a) -> {
            if (m.getName().equals("getOnlineState")) {
                return WXType.WXOnlineState.online;
            }
            if (m.getName().equals("getP2PMessageCallback")) {
                return Collections.singletonList(messages);
            }
            return plain(p, m.getName(), m.getReturnType(), a);
        });
        AdviceBinder.bindAccountAdvice(userId, (IAccountAdvice) advice);
        return checks;
    }

    /**
     * Default answers for proxy calls: identity-based hashCode and equals so the proxies behave in
     * lists and maps, a fixed toString, false for boolean methods, and null for everything else,
     * void methods included.
     */
    private static Object plain(Object proxy, String method, Class<?> type, Object[] args) {
        switch (method) {
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals":
            return proxy == args[0];
        case "toString":
            return "advice";
        default:
            return type == boolean.class ? Boolean.FALSE : null;
        }
    }

    private static boolean receives(PeerClient peer, String text) {
        // Takes pushes until awaitPush returns null after WAIT_MS, so a missing message costs one
        // wait rather than a hang.
        for (PeerClient.Push push; (push = peer.awaitPush(MSG_PUSH, WAIT_MS)) != null;) {
            // Only notices with msgType 0 are decoded further into a MessageBody.
            ImNtfImmessage ntf = PeerClient.decode(ImNtfImmessage.class, push.data);
            if (ntf.getMsgType() != 0) {
                continue; // an input status
            }
            MessageBody body = PeerClient.decode(MessageBody.class, ntf.getMessage());
            // The body's first item holds the text as UTF-8 bytes. Non-matching messages are
            // skipped until one matches.
            if (text.equals(new String(body.getMessageList().get(0).getData(), StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }
}
