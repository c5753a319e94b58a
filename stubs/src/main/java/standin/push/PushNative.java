package standin.push;

/*
 * Stand-in for the push side of the native library "inet.1.6.1": the JNI shim (stubs/jni/inet.c)
 * binds every native of com.alibaba.tcms.service.TCMPush to a static method here. It is the
 * client end of the push link: it connects to PushServer (address from the ip list, the default
 * ip or the allot url), agrees a session key with it, keeps the link status, the heartbeat
 * interval per network type, the network types and the debug level, forwards each request to the
 * server, and calls the ITCMPushListener with status changes and pushed data on its own thread.
 * Like the native library it asks the Java side for its crypto through
 * com.alibaba.util.JNIUtil.callJavaFunc: RSA for the session key, MD5 for the app's sign, AES to
 * decode pushed data. Status: 0 idle, 2 connecting, 1 connected.
 */

import com.alibaba.tcms.service.ITCMPushListener;
import com.alibaba.util.CallJavaNode;
import com.alibaba.util.JNIUtil;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class PushNative {

    private static final int CMD_MD5 = 1;
    private static final int CMD_RSA_KEY = 2;
    private static final int CMD_AES_DECODE = 4;

    private static final Object LOCK = new Object();
    private static final ExecutorService LINK = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "standin-push-link");
            t.setDaemon(true);
            return t;
        }
    });

    private static volatile ITCMPushListener sListener;
    private static int sStatus;
    private static int sGeneration;
    private static byte[] sSessionKey;
    private static String sNetwork;
    private static final Map<String, Integer> sHeartbeats = new HashMap<String, Integer>();
    private static int sDebug;
    private static int sTcmsNetwork;
    private static int sTcpNetwork;

    private PushNative() {
    }

    public static void setDebug(Class<?> cls, int value) {
        synchronized (LOCK) {
            sDebug = value;
        }
    }

    public static void setListener(Object push, Object listener) {
        sListener = (ITCMPushListener) listener;
    }

    public static void start(Object push, String allotUrl, String ipList, String defaultIp, String deviceId,
            String appKey) {
        final int generation;
        synchronized (LOCK) {
            if (sStatus != 0) {
                return;
            }
            sStatus = 2;
            generation = ++sGeneration;
        }
        final String address = address(allotUrl, ipList, defaultIp);
        LINK.execute(new Runnable() {
            @Override
            public void run() {
                status(2, "connecting " + address);
                PublicKey serverKey = PushServer.connect(address);
                if (serverKey == null) {
                    end(generation, "cannot reach " + address);
                    return;
                }
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                CallJavaNode node = new CallJavaNode();
                node.cmd = CMD_RSA_KEY;
                node.a1 = key;
                node.s1 = Base64.getEncoder().encodeToString(serverKey.getEncoded());
                JNIUtil.callJavaFunc(node);
                if (!PushServer.handshake(node.ra1)) {
                    PushServer.disconnect();
                    end(generation, "handshake with " + address + " failed");
                    return;
                }
                synchronized (LOCK) {
                    if (generation != sGeneration) {
                        return;
                    }
                    sSessionKey = key;
                    sStatus = 1;
                }
                status(1, "connected " + address);
            }
        });
    }

    public static void stop(Object push) {
        synchronized (LOCK) {
            if (sStatus == 0) {
                return;
            }
            sGeneration++;
            sStatus = 0;
            sSessionKey = null;
        }
        PushServer.disconnect();
        LINK.execute(new Runnable() {
            @Override
            public void run() {
                status(0, "stopped");
            }
        });
    }

    public static int getStatus(Object push) {
        synchronized (LOCK) {
            return sStatus;
        }
    }

    public static int register(Object push, Map<String, String> params, StringBuffer deviceId,
            StringBuffer deviceKey) {
        return PushServer.register(params, deviceId, deviceKey);
    }

    public static int auth(Object push, Map<String, String> params, String deviceId, String deviceKey,
            String appKey) {
        if (getStatus(push) != 1) {
            return PushServer.ERR_NOT_CONNECTED;
        }
        return PushServer.auth(deviceId, deviceKey);
    }

    public static int getClientId(Object push, String appKey, String sign, StringBuffer clientId) {
        String digest = null;
        if (sign != null && sign.length() > 0) {
            CallJavaNode node = new CallJavaNode();
            node.cmd = CMD_MD5;
            node.a1 = utf8(appKey + "&" + sign);
            JNIUtil.callJavaFunc(node);
            digest = hex(node.ra1);
        }
        return PushServer.getClientId(appKey, digest, clientId);
    }

    public static int unregClientId(Object push, String clientId) {
        return PushServer.unregClientId(clientId);
    }

    public static int setTag(Object push, String appKey, String tag) {
        return PushServer.setTag(appKey, tag, true);
    }

    public static int unsetTag(Object push, String appKey, String tag) {
        return PushServer.setTag(appKey, tag, false);
    }

    public static int bindAlias(Object push, String appKey, String alias) {
        return PushServer.bindAlias(appKey, alias, true);
    }

    public static int unbindAlias(Object push, String appKey, String alias) {
        return PushServer.bindAlias(appKey, alias, false);
    }

    public static int enableMsgPush(Object push, String appKey, int enable) {
        return PushServer.enableMsgPush(appKey, enable != 0);
    }

    public static int report(Object push, String msgId, int flag, String data) {
        return PushServer.report(msgId, flag, data);
    }

    public static void setHeartbeatInterval(Object push, String networkType, int seconds, boolean reset) {
        synchronized (LOCK) {
            sHeartbeats.put(networkType, seconds);
            sNetwork = networkType;
        }
    }

    /** The interval (seconds) set for the network type in use, 0 when none was set. */
    public static int getHeartbeatInterval(Object push) {
        synchronized (LOCK) {
            Integer seconds = sHeartbeats.get(sNetwork);
            return seconds == null ? 0 : seconds;
        }
    }

    public static void sendHeartbeat(Object push, boolean force) {
        if (getStatus(push) == 1) {
            PushServer.heartbeat();
        }
    }

    public static void setTcmsDataNetworkType(Object push, int type) {
        synchronized (LOCK) {
            sTcmsNetwork = type;
        }
    }

    public static void setTcpDataNetworkType(Object push, int type) {
        synchronized (LOCK) {
            sTcpNetwork = type;
        }
    }

    // ---- from the server ----

    /** Hands pushed data, encrypted with the session key, to the listener. */
    static void deliver(final long msgId, final String appKey, final byte[] encrypted, final boolean online) {
        LINK.execute(new Runnable() {
            @Override
            public void run() {
                byte[] key;
                synchronized (LOCK) {
                    key = sSessionKey;
                }
                ITCMPushListener l = sListener;
                if (key == null || l == null) {
                    return;
                }
                CallJavaNode node = new CallJavaNode();
                node.cmd = CMD_AES_DECODE;
                node.a1 = key;
                node.a2 = encrypted;
                node.i1 = 1;
                JNIUtil.callJavaFunc(node);
                if (node.ra1 != null) {
                    l.onPushData(msgId, appKey, new String(node.ra1, java.nio.charset.StandardCharsets.UTF_8),
                            online);
                }
            }
        });
    }

    /** The server went away. */
    static void linkLost() {
        final int generation;
        synchronized (LOCK) {
            generation = sGeneration;
        }
        LINK.execute(new Runnable() {
            @Override
            public void run() {
                end(generation, "connection lost");
            }
        });
    }

    private static void end(int generation, String reason) {
        synchronized (LOCK) {
            if (generation != sGeneration) {
                return;
            }
            sStatus = 0;
            sSessionKey = null;
        }
        status(0, reason);
    }

    private static void status(int code, String reason) {
        ITCMPushListener l = sListener;
        if (l != null) {
            l.onStatus(code, reason);
        }
    }

    private static String address(String allotUrl, String ipList, String defaultIp) {
        if (ipList != null) {
            for (String ip : ipList.split("[,;|]")) {
                if (ip.trim().length() > 0) {
                    return ip.trim();
                }
            }
        }
        if (defaultIp != null && defaultIp.length() > 0) {
            return defaultIp;
        }
        return allotUrl;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- test hooks ----

    public static int heartbeatInterval() {
        return getHeartbeatInterval(null);
    }

    public static int debugLevel() {
        synchronized (LOCK) {
            return sDebug;
        }
    }

    public static int tcmsNetworkType() {
        synchronized (LOCK) {
            return sTcmsNetwork;
        }
    }

    public static int tcpNetworkType() {
        synchronized (LOCK) {
            return sTcpNetwork;
        }
    }

    /** Drops the link and forgets the listener and settings (PushServer.reset calls it). */
    static void reset() {
        synchronized (LOCK) {
            sGeneration++;
            sStatus = 0;
            sSessionKey = null;
            sNetwork = null;
            sHeartbeats.clear();
            sDebug = 0;
            sTcmsNetwork = 0;
            sTcpNetwork = 0;
            sListener = null;
        }
    }
}
