/*
 * Each blocking call creates a CountDownLatch, hands the request to ImServer and waits up to ten
 * seconds for a ClientLink callback to count it down; if no answer comes in that time, it throws
 * IllegalStateException. Login answers arrive through loginSuccess or loginFail. Request answers
 * arrive through responseSuccess or responseFail, matched by the Pending object passed as the
 * callback. Every push from doAction is queued for awaitPush, which drops pushes with other cmdIds
 * while it waits, and one cmdId also marks the client kicked and logged out.
 */
package standin.inet;

/*
 * Stand-in for a second IM client (another account on another device) connected to the
 * in-process IM server, for tests: it logs in, sends requests packed with the stand-in codec and
 * collects the answers and pushes the server sends it, as the native library would hand them to
 * InetIO.
 */

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PeerClient implements ClientLink {

    /** An answer to a request: ok with the response packet, or the error code. */
    public static final class Response {
        public final boolean ok;
        public final int code;
        public final byte[] data;

        Response(boolean ok, int code, byte[] data) {
            this.ok = ok;
            this.code = code;
            this.data = data;
        }
    }

    /** A push the server sent (the arguments of InetIO.doAction). */
    public static final class Push {
        public final int cmdId;
        public final String peer;
        public final byte[] data;
        public final int bizId;

        Push(int cmdId, String peer, byte[] data, int bizId) {
            this.cmdId = cmdId;
            this.peer = peer;
            this.data = data;
            this.bizId = bizId;
        }
    }

    private static final class Pending {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Response response;
    }

    private final String account;
    private final int appId;
    private final ImServer.Connection connection;
    private final BlockingQueue<Push> pushes = new LinkedBlockingQueue<Push>();
    private volatile CountDownLatch loginDone;
    private volatile boolean loggedIn;
    private volatile int loginCode;
    private volatile String userId;
    private volatile String token;
    private volatile boolean kicked;

    public PeerClient(String account, int appId) {
        this.account = account;
        this.appId = appId;
        this.connection = ImServer.connect(this, this);
    }

    /** Logs in with a password and waits for the answer; false on failure (see loginCode()). */
    public boolean login(String password) {
        loginDone = new CountDownLatch(1);
        ImServer.LoginRequest r = new ImServer.LoginRequest();
        r.account = account;
        r.id = account;
        r.pass = password;
        r.pwdType = WXType.WXPwdType.password.getValue();
        r.appId = appId;
        ImServer.login(connection, r);
        await(loginDone);
        return loggedIn;
    }

    public void logout() {
        loggedIn = false;
        ImServer.logout(connection);
    }

    public int loginCode() {
        return loginCode;
    }

    public String userId() {
        return userId;
    }

    public String token() {
        return token;
    }

    public boolean isKicked() {
        return kicked;
    }

    /** Sends a request (a packer, packed with the stand-in codec) with a bizId and waits for the answer. */
    public Response call(int cmdId, Object packer, int bizId) {
        byte[] body = packer instanceof byte[] ? (byte[]) packer : Codec.pack(packer);
        Pending p = new Pending();
        ImServer.request(connection, cmdId, body, WXConstant.TIMEOUT, p, appId, bizId);
        await(p.done);
        return p.response;
    }

    /** Sends a text message to another account (bizId: the message collection). */
    public Response sendText(String target, String text, long msgId, int bizId) {
        MsgItem item = new MsgItem();
        item.setSubType((byte) 0);
        item.setData(text.getBytes(StandardCharsets.UTF_8));
        ArrayList<MsgItem> items = new ArrayList<MsgItem>();
        items.add(item);
        MessageBody body = new MessageBody();
        body.setMessageList(items);
        ImReqSendimmessage req = new ImReqSendimmessage(appId);
        req.setTargetId(target);
        req.setType((byte) 1);
        req.setMsgType((byte) 0);
        req.setMsgId(msgId);
        req.setNickName(account);
        req.setMessage(Codec.pack(body));
        return call(16777249, req, bizId);
    }

    /** The next push with this cmdid (others before it are dropped), or null after the timeout. */
    public Push awaitPush(int cmdId, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            for (;;) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                Push p = pushes.poll(left, TimeUnit.MILLISECONDS);
                if (p == null) {
                    return null;
                }
                if (p.cmdId == cmdId) {
                    return p;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Decodes a packet of the stand-in codec into a new instance of cls (null if it is none). */
    public static <T> T decode(Class<T> cls, byte[] data) {
        return Codec.decode(cls, data);
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("stand-in IM server did not answer");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // ---- ClientLink ----

    @Override
    public void doLogining(String account) {
    }

    @Override
    public void loginSuccess(String[] param, String[] loginServers, long serverTime, long successTime) {
        userId = param[1];
        token = param[2];
        loggedIn = true;
        kicked = false;
        CountDownLatch l = loginDone;
        if (l != null) {
            l.countDown();
        }
    }

    @Override
    public void loginFail(String account, int code, String errstr, String pwtoken, String newestVer,
            String newverUrl, String authUrl) {
        loginCode = code;
        loggedIn = false;
        CountDownLatch l = loginDone;
        if (l != null) {
            l.countDown();
        }
    }

    @Override
    public void reconnLoginSuccess(String account, String sessionId, long strongTime) {
    }

    @Override
    public void responseSuccess(int cmdId, byte[] request, byte[] response, Object callback) {
        if (callback instanceof Pending) {
            ((Pending) callback).response = new Response(true, 0, response);
            ((Pending) callback).done.countDown();
        }
    }

    @Override
    public void responseFail(int cmdId, int errCode, byte[] request, Object callback) {
        if (callback instanceof Pending) {
            ((Pending) callback).response = new Response(false, errCode, null);
            ((Pending) callback).done.countDown();
        }
    }

    @Override
    public void doAction(String account, String peer, int cmdId, byte[] data, int bizId, int notifyAppId,
            long uuid) {
        if (cmdId == 16908293) {
            kicked = true;
            loggedIn = false;
        }
        pushes.add(new Push(cmdId, peer, data, bizId));
    }
}
