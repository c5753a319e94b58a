package standin.inet;

/*
 * Stand-in for the IM server behind the native network library "inet.1.6.1". It runs in-process:
 * the JNI shim hands every InetIO native call to it (through InetNative), it keeps accounts,
 * sessions, contacts, groups, black lists, tribes, rooms, offline messages, read times, app
 * tokens, e-service modes and the cloud sync data in memory, and it answers each request cmdid by
 * calling the connection's callbacks (InetIO's loginSuccess / loginFail / doLogining /
 * responseSuccessWrapper / responseFailWrapper / doAction ...) as the native side would. Every
 * answer is computed from what was sent and stored. Work runs on one server thread; the callbacks
 * of each connection run in order on a thread of that connection, like a network's.
 */

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfForcedisconnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ImServer {

    /** A request that got no answer within its time (the native side's own timer). */
    public static final int ERR_TIMEOUT = 1;
    /** A request on a connection that has no logged-in session. */
    public static final int ERR_NOT_LOGGED_IN = 2;
    /** A request body that is no packet of the class its cmdid takes. */
    public static final int ERR_BAD_REQUEST = 6;
    /** A cmdid the server does not serve, or a failure inside the server. */
    public static final int ERR_UNKNOWN_CMD = 255;

    /** One client of the server: an InetIO object, or a PeerClient. */
    static final class Connection {
        final Object key;
        final ClientLink link;
        final ExecutorService delivery;
        byte devtype;
        String allotUrl;
        byte allotType;
        String osType;
        String osVer;
        String cliVersion;
        boolean foreground = true;
        boolean reachable = true;
        Session session;

        Connection(Object key, ClientLink link) {
            this.key = key;
            this.link = link;
            this.delivery = Executors.newSingleThreadExecutor(daemon("standin-im-client"));
        }
    }

    /** A logged-in account on a connection. */
    static final class Session {
        Connection conn;
        Store.User user;
        /** the account as the client sent it at login */
        String account;
        int appId;
        int loginType;
        int tcpChannelType;
        String sessionId;
        String token;
        String lastIp;
        long loginTime;
        byte status;
        boolean alive;
        /** pushes kept while the connection is unreachable */
        final List<Runnable> held = new ArrayList<Runnable>();
    }

    /** The arguments of InetIO.nlogin. */
    static final class LoginRequest {
        String account;
        String id;
        String pass;
        int pwdType;
        String sessionId;
        String secret;
        String lastIp;
        String authCode;
        String authUrl;
        String uuid;
        String extraData;
        int appId;
        int loginType;
        int tcpChannelType;
    }

    /** A request as the handlers see it. */
    static final class Request {
        Connection conn;
        Session session;
        int cmdId;
        byte[] body;
        int appId;
        int bizId;
    }

    /** Ends a request with responseFail(code). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static final Map<Object, Connection> CONNECTIONS = new IdentityHashMap<Object, Connection>();
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());
    private static volatile ScheduledExecutorService sExec = newServerThread();
    private static volatile boolean sDebug;
    private static volatile int sSecondMillis = 1000;

    // state, only touched on the server thread
    static final Map<String, Store.User> USERS = new LinkedHashMap<String, Store.User>();
    static final Map<String, List<Store.Message>> CONVERSATIONS = new HashMap<String, List<Store.Message>>();
    static final Map<Long, Store.Tribe> TRIBES = new LinkedHashMap<Long, Store.Tribe>();
    static final Map<String, Store.Room> ROOMS = new LinkedHashMap<String, Store.Room>();
    static final Map<String, Store.Check> CHECKS = new HashMap<String, Store.Check>();
    static final Map<Integer, List<Integer>> FAIL_NEXT = new HashMap<Integer, List<Integer>>();
    static final List<Integer> SILENT = new ArrayList<Integer>();
    static long sNextTribe = 1000;
    static long sNextRoom = 1;

    private ImServer() {
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static ScheduledExecutorService newServerThread() {
        return Executors.newSingleThreadScheduledExecutor(daemon("standin-im-server"));
    }

    static void log(String msg) {
        if (sDebug) {
            System.out.println("[standin-im] " + msg);
        }
    }

    static void setDebug(boolean debug) {
        sDebug = debug;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static long nextSeq() {
        return SEQ.incrementAndGet();
    }

    // ---- connections ----

    /** The connection of an InetIO object (made at its first native call). */
    static Connection connection(Object io) {
        synchronized (CONNECTIONS) {
            Connection c = CONNECTIONS.get(io);
            if (c == null) {
                c = new Connection(io, new InetIOLink(io));
                CONNECTIONS.put(io, c);
            }
            return c;
        }
    }

    /** Registers a client with its own callbacks (a PeerClient). */
    static Connection connect(Object key, ClientLink link) {
        synchronized (CONNECTIONS) {
            Connection c = CONNECTIONS.get(key);
            if (c == null) {
                c = new Connection(key, link);
                CONNECTIONS.put(key, c);
            }
            return c;
        }
    }

    static void post(final Runnable work) {
        sExec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    log("server task failed: " + e);
                    if (sDebug) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private static void schedule(final Runnable work, long delayMillis) {
        sExec.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    log("timer task failed: " + e);
                }
            }
        }, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
    }

    /** Runs a callback of the connection on its delivery thread. */
    static void deliver(final Connection c, final Runnable callback) {
        try {
            c.delivery.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.run();
                    } catch (RuntimeException e) {
                        log("client callback failed: " + e);
                    }
                }
            });
        } catch (RuntimeException e) {
            log("connection closed: " + e);
        }
    }

    // ---- login ----

    static void login(final Connection c, final LoginRequest r) {
        post(new Runnable() {
            @Override
            public void run() {
                doLogin(c, r);
            }
        });
    }

    private static void doLogin(final Connection c, final LoginRequest r) {
        final String account = r.account;
        deliver(c, new Runnable() {
            @Override
            public void run() {
                c.link.doLogining(account);
            }
        });
        if (c.session != null) {
            endSession(c.session);
        }
        if (!c.reachable) {
            schedule(new Runnable() {
                @Override
                public void run() {
                    loginFail(c, account, WXConstant.LOGONTYPE.LOGIN_FAIL_TIME_OUT, "timeout", r.authUrl);
                }
            }, WXConstant.TIMEOUT * (long) sSecondMillis);
            return;
        }
        Store.User user;
        WXType.WXPwdType type = pwdType(r.pwdType);
        if (type == WXType.WXPwdType.token || type == WXType.WXPwdType.openimToken
                || type == WXType.WXPwdType.trust_token) {
            String who = isEmpty(r.id) ? account : r.id;
            user = USERS.get(Ids.key(who));
            if (user == null) {
                loginFail(c, account, WXConstant.LOGONTYPE.LOGON_FAIL_INVALIDUSER, "no such user", r.authUrl);
                return;
            }
            if (isEmpty(r.pass) || !user.tokens.contains(r.pass)) {
                loginFail(c, account, type == WXType.WXPwdType.trust_token
                        ? WXConstant.LOGONTYPE.LOGON_FAIL_TRUSTTOKEN_EXPIRED : WXConstant.LOGONTYPE.LOGON_FAIL_INVALIDPWD,
                        "token not valid", r.authUrl);
                return;
            }
        } else if (type == WXType.WXPwdType.ssoToken) {
            user = USERS.get(Ids.key(isEmpty(r.id) ? account : r.id));
            if (user == null || !isJsonObject(r.extraData)) {
                loginFail(c, account, WXConstant.LOGONTYPE.LOGON_FAIL_SSOTOKEN_INVALID_PARAMETER,
                        "sso parameter not valid", r.authUrl);
                return;
            }
        } else {
            if (isEmpty(account)) {
                loginFail(c, account, WXConstant.LOGONTYPE.LOGON_FAIL_EMPTY_ACCOUNT, "empty account", r.authUrl);
                return;
            }
            if (isEmpty(r.pass)) {
                loginFail(c, account, WXConstant.LOGONTYPE.LOGON_FAIL_EMPTY_PWD, "empty password", r.authUrl);
                return;
            }
            String key = Ids.key(account);
            user = USERS.get(key);
            if (user == null) {
                user = new Store.User(key, Ids.client(key));
                user.nick = Ids.client(key);
                USERS.put(key, user);
            }
            if (user.password == null) {
                // first login: the account (kept so far only for what was sent to it) is created
                user.password = r.pass;
            } else if (!r.pass.equals(user.password)) {
                loginFail(c, account, WXConstant.LOGONTYPE.LOGON_FAIL_INVALIDPWD, "wrong password", r.authUrl);
                return;
            }
        }

        final Session s = new Session();
        s.conn = c;
        s.user = user;
        s.account = account;
        s.appId = r.appId;
        s.loginType = r.loginType;
        s.tcpChannelType = r.tcpChannelType;
        s.sessionId = UUID.randomUUID().toString();
        s.token = UUID.randomUUID().toString();
        s.lastIp = r.lastIp;
        s.loginTime = now();
        s.status = WXType.WXOnlineState.online.getValue();
        s.alive = true;
        user.tokens.add(s.token);

        // the same account on the same app elsewhere is forced off
        for (Session other : liveSessions(user)) {
            if (other.conn != c && other.appId == s.appId) {
                kick(other, (byte) 0, "logged in on another device");
            }
        }
        c.session = s;
        if (s.appId == MiscService.APP_ID_PC) {
            MiscService.pcOnline(s, true);
        }

        String server = isEmpty(c.allotUrl) ? "127.0.0.1" : c.allotUrl;
        final String[] param = new String[] {
                account, // 0: account as sent
                user.id, // 1: user id
                s.token, // 2: login token
                isEmpty(r.lastIp) ? "127.0.0.1" : r.lastIp, // 3: client address
                server, // 4: server address
                c.cliVersion == null ? "" : c.cliVersion, // 5: newest version: the client's own
                com.alibaba.mobileim.channel.util.AccountUtils.getShortUserID(user.id), // 6: short id (Account's default show name)
                "", // 7: no download url for a newer version
                port(server), // 8: server port
                "" // 9
        };
        final String[] servers = new String[] {server};
        // Both times come from this process's own clock, so the client never sees a gap between
        // server time and local time.
        final long serverTime = now() / 1000;
        final long successTime = now();
        deliver(c, new Runnable() {
            @Override
            public void run() {
                c.link.loginSuccess(param, servers, serverTime, successTime);
            }
        });
    }

    private static void loginFail(final Connection c, final String account, final int code, final String text,
            final String authUrl) {
        deliver(c, new Runnable() {
            @Override
            public void run() {
                c.link.loginFail(account, code, text, null, null, null, authUrl);
            }
        });
    }

    private static WXType.WXPwdType pwdType(int value) {
        for (WXType.WXPwdType t : WXType.WXPwdType.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return null;
    }

    private static String port(String server) {
        int colon = server.lastIndexOf(':');
        return colon < 0 ? "" : server.substring(colon + 1);
    }

    static void logout(final Connection c) {
        post(new Runnable() {
            @Override
            public void run() {
                if (c.session != null) {
                    endSession(c.session);
                }
            }
        });
    }

    /** Native reconnect: the session is re-established with the same login. */
    static void relogin(final Connection c, int appId) {
        post(new Runnable() {
            @Override
            public void run() {
                reconnect(c);
            }
        });
    }

    private static void reconnect(final Connection c) {
        final Session s = c.session;
        if (s == null || !s.alive) {
            return;
        }
        deliver(c, new Runnable() {
            @Override
            public void run() {
                c.link.doLogining(s.account);
            }
        });
        deliver(c, new Runnable() {
            @Override
            public void run() {
                c.link.reconnLoginSuccess(s.account, s.sessionId, now() / 1000);
            }
        });
        List<Runnable> held = new ArrayList<Runnable>(s.held);
        s.held.clear();
        for (Runnable r : held) {
            r.run();
        }
    }

    /** Closes a session; pushed messages it did not acknowledge go back to the offline queue. */
    static void endSession(Session s) {
        s.alive = false;
        if (s.conn.session == s) {
            s.conn.session = null;
        }
        Store.User u = s.user;
        if (s.appId == MiscService.APP_ID_PC) {
            MiscService.pcOnline(s, false);
        }
        if (liveSessions(u).isEmpty() && !u.unacked.isEmpty()) {
            u.offline.addAll(u.unacked.values());
            u.unacked.clear();
        }
    }

    private static void kick(Session s, byte type, String remark) {
        ImNtfForcedisconnect n = new ImNtfForcedisconnect();
        n.setType(type);
        n.setRemark(remark);
        n.setIp(s.lastIp == null ? "127.0.0.1" : s.lastIp);
        n.setUuid(s.sessionId);
        push(s, null, 16908293, Codec.pack(n), bizOther());
        endSession(s);
    }

    // ---- requests ----

    static void request(final Connection c, final int cmdId, final byte[] body, final int timeoutSeconds,
            final Object callback, final int appId, final int bizId) {
        post(new Runnable() {
            @Override
            public void run() {
                serve(c, cmdId, body, timeoutSeconds, callback, appId, bizId);
            }
        });
    }

    private static void serve(final Connection c, final int cmdId, final byte[] body, int timeoutSeconds,
            final Object callback, int appId, int bizId) {
        if (!c.reachable || SILENT.contains(cmdId)) {
            if (callback != null) {
                int seconds = timeoutSeconds <= 0 ? WXConstant.TIMEOUT : timeoutSeconds;
                schedule(new Runnable() {
                    @Override
                    public void run() {
                        fail(c, cmdId, ERR_TIMEOUT, body, callback);
                    }
                }, seconds * (long) sSecondMillis);
            }
            return;
        }
        List<Integer> failures = FAIL_NEXT.get(cmdId);
        if (failures != null && !failures.isEmpty()) {
            int code = failures.remove(0);
            if (callback != null) {
                fail(c, cmdId, code, body, callback);
            }
            return;
        }
        Session s = c.session;
        if (s == null || !s.alive) {
            if (callback != null) {
                fail(c, cmdId, ERR_NOT_LOGGED_IN, body, callback);
            }
            return;
        }
        Request r = new Request();
        r.conn = c;
        r.session = s;
        r.cmdId = cmdId;
        r.body = body;
        r.appId = appId;
        r.bizId = bizId;
        byte[] rsp;
        try {
            rsp = Handlers.handle(r);
        } catch (Fail f) {
            if (callback != null) {
                fail(c, cmdId, f.code, body, callback);
            }
            return;
        } catch (RuntimeException e) {
            log("cmd " + cmdId + " failed: " + e);
            if (sDebug) {
                e.printStackTrace();
            }
            if (callback != null) {
                fail(c, cmdId, ERR_UNKNOWN_CMD, body, callback);
            }
            return;
        }
        if (callback != null) {
            final byte[] data = rsp == null ? new byte[0] : rsp;
            deliver(c, new Runnable() {
                @Override
                public void run() {
                    c.link.responseSuccess(cmdId, body, data, callback);
                }
            });
        }
    }

    private static void fail(final Connection c, final int cmdId, final int code, final byte[] body,
            final Object callback) {
        deliver(c, new Runnable() {
            @Override
            public void run() {
                c.link.responseFail(cmdId, code, body, callback);
            }
        });
    }

    // ---- pushes ----

    static List<Session> liveSessions(Store.User u) {
        List<Session> list = new ArrayList<Session>();
        if (u == null) {
            return list;
        }
        synchronized (CONNECTIONS) {
            for (Connection c : CONNECTIONS.values()) {
                Session s = c.session;
                if (s != null && s.alive && s.user == u) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** Pushes cmdId to one session, as InetIO.doAction; held while the connection is unreachable. */
    static void push(final Session s, final String peer, final int cmdId, final byte[] data, final int bizId) {
        final Connection c = s.conn;
        final long uuid = nextSeq();
        Runnable send = new Runnable() {
            @Override
            public void run() {
                deliver(c, new Runnable() {
                    @Override
                    public void run() {
                        c.link.doAction(s.account, peer == null ? "" : peer, cmdId, data, bizId, s.appId, uuid);
                    }
                });
            }
        };
        if (!c.reachable) {
            s.held.add(send);
        } else {
            send.run();
        }
    }

    /** Pushes to every live session of a user; false when the user has none. */
    static boolean pushUser(Store.User u, Session except, String peer, int cmdId, byte[] data, int bizId) {
        boolean any = false;
        for (Session s : liveSessions(u)) {
            if (s != except) {
                push(s, peer, cmdId, data, bizId);
                any = true;
            }
        }
        return any;
    }

    /** The collection pushes other than P2P messages go to. */
    static int bizOther() {
        return WXType.MsgCollectionType.Biz_WX_OTHER.getValue();
    }

    // ---- small helpers ----

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static boolean isJsonObject(String s) {
        if (isEmpty(s)) {
            return false;
        }
        try {
            new org.json.JSONObject(s);
            return true;
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    static Store.User user(String id) {
        return id == null ? null : USERS.get(Ids.key(id));
    }

    /** Runs work on the server thread and waits for its result (test hooks). */
    static <T> T call(Callable<T> work) {
        Future<T> f = sExec.submit(work);
        try {
            return f.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in IM server did not answer", e);
        }
    }

    private static void run(final Runnable work) {
        call(new Callable<Void>() {
            @Override
            public Void call() {
                work.run();
                return null;
            }
        });
    }

    // ---- test hooks ----

    /** Drops every account, session, message, tribe and room, and all hooks. */
    public static void reset() {
        ScheduledExecutorService old = sExec;
        sExec = newServerThread();
        old.shutdownNow();
        List<Connection> conns;
        synchronized (CONNECTIONS) {
            conns = new ArrayList<Connection>(CONNECTIONS.values());
            CONNECTIONS.clear();
        }
        for (Connection c : conns) {
            c.delivery.shutdownNow();
        }
        run(new Runnable() {
            @Override
            public void run() {
                USERS.clear();
                CONVERSATIONS.clear();
                TRIBES.clear();
                ROOMS.clear();
                CHECKS.clear();
                FAIL_NEXT.clear();
                SILENT.clear();
                sNextTribe = 1000;
                sNextRoom = 1;
            }
        });
        sSecondMillis = 1000;
    }

    /** How long one second of a request's or login's timeout lasts (shorter in tests). */
    public static void setSecondMillis(int millis) {
        sSecondMillis = Math.max(1, millis);
    }

    /** The next request with this cmdid is answered with responseFail(errCode). */
    public static void failNext(final int cmdId, final int errCode) {
        run(new Runnable() {
            @Override
            public void run() {
                List<Integer> l = FAIL_NEXT.get(cmdId);
                if (l == null) {
                    l = new ArrayList<Integer>();
                    FAIL_NEXT.put(cmdId, l);
                }
                l.add(errCode);
            }
        });
    }

    /** Requests with this cmdid get no answer, so they end by the request's own timeout. */
    public static void setSilent(final int cmdId, final boolean silent) {
        run(new Runnable() {
            @Override
            public void run() {
                SILENT.remove(Integer.valueOf(cmdId));
                if (silent) {
                    SILENT.add(cmdId);
                }
            }
        });
    }

    /**
     * Takes the connections of an account (all connections when account is null) off the network
     * or back: while off, requests and logins time out and pushes are held; back on, each session
     * reconnects (doLogining, reconnLoginSuccess) and gets the held pushes.
     */
    public static void setReachable(final String account, final boolean reachable) {
        run(new Runnable() {
            @Override
            public void run() {
                List<Connection> conns;
                synchronized (CONNECTIONS) {
                    conns = new ArrayList<Connection>(CONNECTIONS.values());
                }
                String key = Ids.key(account);
                for (Connection c : conns) {
                    if (key != null && (c.session == null || !key.equals(c.session.user.key))) {
                        continue;
                    }
                    boolean was = c.reachable;
                    c.reachable = reachable;
                    if (reachable && !was) {
                        reconnect(c);
                    }
                }
            }
        });
    }

    /** Forces every session of an account off, as the server does (type 1: by the system). */
    public static void forceDisconnect(final String account, final int type, final String remark) {
        run(new Runnable() {
            @Override
            public void run() {
                for (Session s : liveSessions(user(account))) {
                    kick(s, (byte) type, remark);
                }
            }
        });
    }

    /** Whether the account has a logged-in session. */
    public static boolean isOnline(final String account) {
        return call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !liveSessions(user(account)).isEmpty();
            }
        });
    }

    /** The number of messages kept for the account until it fetches them. */
    public static int offlineCount(final String account) {
        return call(new Callable<Integer>() {
            @Override
            public Integer call() {
                Store.User u = user(account);
                return u == null ? 0 : u.offline.size();
            }
        });
    }

    /** The text the account answers auto-reply requests with (null: none). */
    public static void setAutoReply(final String account, final String text) {
        run(new Runnable() {
            @Override
            public void run() {
                Store.User u = user(account);
                if (u != null) {
                    u.autoReply = text;
                }
            }
        });
    }

    /** The account's cloud sync password, as its other device sets it (the code's state changes carry none). */
    public static void setCloudPassword(final String account, final String password) {
        run(new Runnable() {
            @Override
            public void run() {
                Store.User u = user(account);
                if (u != null) {
                    u.cloudPassword = password;
                }
            }
        });
    }

    /**
     * From now on the account's next P2P message is held until it passes a check-code
     * verification: the server pushes need_auth_check with a session id.
     */
    public static void requireAuthCheck(final String account) {
        run(new Runnable() {
            @Override
            public void run() {
                Store.User u = user(account);
                if (u != null) {
                    u.authCheck = true;
                }
            }
        });
    }

    /** The check code of a check session (what the check-code image would show). */
    public static String checkCode(final String sessionId) {
        return call(new Callable<String>() {
            @Override
            public String call() {
                Store.Check c = CHECKS.get(sessionId);
                return c == null ? null : c.code;
            }
        });
    }

    /** Adds a contact group to an account (no request of the code creates groups). */
    public static void addGroup(final String account, final long groupId, final long parentId, final String name) {
        run(new Runnable() {
            @Override
            public void run() {
                Store.User u = user(account);
                if (u == null) {
                    return;
                }
                Store.Group g = new Store.Group();
                g.groupId = groupId;
                g.parentId = parentId;
                g.name = name;
                u.groups.put(groupId, g);
                u.groupStamp = (int) (now() / 1000);
                ContactService.notifyGroups(u, g);
            }
        });
    }
}
