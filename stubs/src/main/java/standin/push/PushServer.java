/*
 * Every member is static and shares one lock, so the whole process sees a single server. The link
 * must call connect, then handshake to set the session key, then auth, before the client-id, tag,
 * alias, push-switch and report calls succeed; register needs only a reachable server. Failures
 * come back as the int codes below rather than as exceptions. Deliveries to PushNative are
 * AES-encrypted with the session key and made outside the lock, and messages queued for an offline
 * device are sent when it next passes auth.
 */
package standin.push;

/*
 * Stand-in for the push server that the native library "inet.1.6.1" connects the push bridge
 * com.alibaba.tcms.service.TCMPush to. It runs in-process and keeps, in memory, the registered
 * devices and the keys it hands out, the device logged in on the link, client ids per device and
 * app key (with the digest of the app's sign first seen), the tags, aliases and message-push switch
 * of each client id, the reports and heartbeats it got, and the messages kept for a device that is
 * offline. Tests ask it to push (to an app key, a tag or an alias); it hands the data, encrypted
 * with the link's session key, to the link (PushNative). Every answer is computed from what was
 * sent and stored.
 */

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PushServer {

    public static final int OK = 0;
    /** No link to the server (not started, server down). */
    public static final int ERR_NOT_CONNECTED = 101;
    /** The request needs a device logged in on the link. */
    public static final int ERR_NOT_LOGGED_IN = 102;
    /** An empty app key, sign, tag, alias or device description. */
    public static final int ERR_BAD_PARAM = 103;
    /** auth with a device id the server does not know. */
    public static final int ERR_DEVICE_UNKNOWN = 201;
    /** auth with a key that is not the one handed out for the device. */
    public static final int ERR_DEVICE_KEY = 206;
    /** The device has no client id for the app key. */
    public static final int ERR_CLIENT_ID_MISSING = 310;
    /** getClientId with a sign other than the one first seen for the app key. */
    public static final int ERR_SIGN = 311;
    /** An unknown client id, or a tag or alias that is not set. */
    public static final int ERR_NOT_FOUND = 312;

    private static final class Device {
        final String id;
        final String key;
        final Map<String, String> params;
        final List<Object[]> offline = new ArrayList<Object[]>();

        Device(String id, String key, Map<String, String> params) {
            this.id = id;
            this.key = key;
            this.params = params;
        }
    }

    private static final class Client {
        final String id;
        final String deviceId;
        final String appKey;
        final Set<String> tags = new LinkedHashSet<String>();
        final Set<String> aliases = new LinkedHashSet<String>();
        boolean pushEnabled = true;

        Client(String id, String deviceId, String appKey) {
            this.id = id;
            this.deviceId = deviceId;
            this.appKey = appKey;
        }
    }

    private static final Object LOCK = new Object();
    private static final AtomicLong MSG_IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, Device> devices = new HashMap<String, Device>();
    private static final Map<String, Client> clients = new LinkedHashMap<String, Client>();
    private static final Map<String, String> signs = new HashMap<String, String>();
    private static final List<String> reports = new ArrayList<String>();
    private static KeyPair keyPair;
    private static boolean reachable = true;
    private static boolean linked;
    private static byte[] sessionKey;
    private static String onlineDevice;
    private static int heartbeats;

    private PushServer() {
    }

    // ---- called by the link (PushNative) ----

    /** Opens the link; the server's public key, or null when the server cannot be reached. */
    static PublicKey connect(String address) {
        synchronized (LOCK) {
            if (!reachable || address == null || address.length() == 0) {
                return null;
            }
            if (keyPair == null) {
                try {
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                    gen.initialize(1024);
                    keyPair = gen.generateKeyPair();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            linked = true;
            sessionKey = null;
            onlineDevice = null;
            return keyPair.getPublic();
        }
    }

    /** Takes the link's session key, encrypted with the server's public key. */
    static boolean handshake(byte[] encryptedKey) {
        synchronized (LOCK) {
            if (!linked || encryptedKey == null) {
                return false;
            }
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
                sessionKey = cipher.doFinal(encryptedKey);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    static void disconnect() {
        synchronized (LOCK) {
            linked = false;
            sessionKey = null;
            onlineDevice = null;
        }
    }

    static int register(Map<String, String> params, StringBuffer deviceId, StringBuffer deviceKey) {
        synchronized (LOCK) {
            if (!reachable) {
                return ERR_NOT_CONNECTED;
            }
            if (params == null || params.isEmpty()) {
                return ERR_BAD_PARAM;
            }
            Device d = new Device(newId(), newId(), new HashMap<String, String>(params));
            devices.put(d.id, d);
            deviceId.append(d.id);
            deviceKey.append(d.key);
            return OK;
        }
    }

    static int auth(String deviceId, String deviceKey) {
        final List<Object[]> queued;
        final byte[] key;
        synchronized (LOCK) {
            if (!linked || sessionKey == null) {
                return ERR_NOT_CONNECTED;
            }
            Device d = deviceId == null ? null : devices.get(deviceId);
            if (d == null) {
                return ERR_DEVICE_UNKNOWN;
            }
            if (!d.key.equals(deviceKey)) {
                return ERR_DEVICE_KEY;
            }
            onlineDevice = d.id;
            queued = new ArrayList<Object[]>(d.offline);
            d.offline.clear();
            key = sessionKey;
        }
        for (Object[] m : queued) {
            PushNative.deliver((Long) m[0], (String) m[1], encrypt(key, (String) m[2]), false);
        }
        return OK;
    }

    static int getClientId(String appKey, String signDigest, StringBuffer clientId) {
        synchronized (LOCK) {
            int code = loggedIn();
            if (code != OK) {
                return code;
            }
            if (isEmpty(appKey) || isEmpty(signDigest)) {
                return ERR_BAD_PARAM;
            }
            String known = signs.get(appKey);
            if (known != null && !known.equals(signDigest)) {
                return ERR_SIGN;
            }
            signs.put(appKey, signDigest);
            Client c = client(appKey);
            if (c == null) {
                c = new Client(newId(), onlineDevice, appKey);
                clients.put(c.id, c);
            }
            clientId.append(c.id);
            return OK;
        }
    }

    /** Drops a client id of the logged-in device, named by the id itself or by its app key. */
    static int unregClientId(String idOrAppKey) {
        synchronized (LOCK) {
            int code = loggedIn();
            if (code != OK) {
                return code;
            }
            Client c = clients.get(idOrAppKey);
            if (c == null || !c.deviceId.equals(onlineDevice)) {
                c = client(idOrAppKey);
            }
            if (c == null) {
                return ERR_NOT_FOUND;
            }
            clients.remove(c.id);
            return OK;
        }
    }

    static int setTag(String appKey, String tag, boolean set) {
        synchronized (LOCK) {
            Object c = clientFor(appKey, tag);
            if (c instanceof Integer) {
                return (Integer) c;
            }
            Set<String> tags = ((Client) c).tags;
            return set ? add(tags, tag) : (tags.remove(tag) ? OK : ERR_NOT_FOUND);
        }
    }

    static int bindAlias(String appKey, String alias, boolean bind) {
        synchronized (LOCK) {
            Object c = clientFor(appKey, alias);
            if (c instanceof Integer) {
                return (Integer) c;
            }
            Set<String> aliases = ((Client) c).aliases;
            return bind ? add(aliases, alias) : (aliases.remove(alias) ? OK : ERR_NOT_FOUND);
        }
    }

    static int enableMsgPush(String appKey, boolean enable) {
        synchronized (LOCK) {
            Object c = clientFor(appKey, "-");
            if (c instanceof Integer) {
                return (Integer) c;
            }
            ((Client) c).pushEnabled = enable;
            return OK;
        }
    }

    static int report(String msgId, int flag, String data) {
        synchronized (LOCK) {
            int code = loggedIn();
            if (code != OK) {
                return code;
            }
            if (isEmpty(msgId)) {
                return ERR_BAD_PARAM;
            }
            reports.add(msgId + ":" + flag + ":" + data);
            return OK;
        }
    }

    static void heartbeat() {
        synchronized (LOCK) {
            if (linked) {
                heartbeats++;
            }
        }
    }

    private static int loggedIn() {
        if (!linked) {
            return ERR_NOT_CONNECTED;
        }
        return onlineDevice == null ? ERR_NOT_LOGGED_IN : OK;
    }

    /** The logged-in device's client of the app key, or the error code as an Integer. */
    private static Object clientFor(String appKey, String value) {
        int code = loggedIn();
        if (code != OK) {
            return code;
        }
        if (isEmpty(appKey) || isEmpty(value)) {
            return ERR_BAD_PARAM;
        }
        Client c = client(appKey);
        return c == null ? (Object) ERR_CLIENT_ID_MISSING : c;
    }

    private static Client client(String appKey) {
        for (Client c : clients.values()) {
            if (c.deviceId.equals(onlineDevice) && c.appKey.equals(appKey)) {
                return c;
            }
        }
        return null;
    }

    private static int add(Set<String> set, String value) {
        set.add(value);
        return OK;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static byte[] encrypt(byte[] key, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test hooks ----

    /** Pushes data to every client of the app key; returns how many clients it was sent or kept for. */
    public static int push(String appKey, String data) {
        return send(appKey, null, null, data);
    }

    /** Pushes data to the clients of the app key that carry the tag. */
    public static int pushToTag(String appKey, String tag, String data) {
        return send(appKey, tag, null, data);
    }

    /** Pushes data to the clients of the app key bound to the alias. */
    public static int pushToAlias(String appKey, String alias, String data) {
        return send(appKey, null, alias, data);
    }

    private static int send(String appKey, String tag, String alias, String data) {
        List<Object[]> online = new ArrayList<Object[]>();
        byte[] key;
        int count = 0;
        synchronized (LOCK) {
            key = sessionKey;
            for (Client c : clients.values()) {
                if (!c.appKey.equals(appKey) || !c.pushEnabled
                        || (tag != null && !c.tags.contains(tag))
                        || (alias != null && !c.aliases.contains(alias))) {
                    continue;
                }
                Object[] message = {MSG_IDS.incrementAndGet(), appKey, data};
                if (linked && c.deviceId.equals(onlineDevice)) {
                    online.add(message);
                } else {
                    devices.get(c.deviceId).offline.add(message);
                }
                count++;
            }
        }
        for (Object[] m : online) {
            PushNative.deliver((Long) m[0], (String) m[1], encrypt(key, (String) m[2]), true);
        }
        return count;
    }

    /** Takes the server down (the link drops) or brings it back. */
    public static void setReachable(boolean up) {
        boolean dropped;
        synchronized (LOCK) {
            reachable = up;
            dropped = !up && linked;
            if (dropped) {
                linked = false;
                sessionKey = null;
                onlineDevice = null;
            }
        }
        if (dropped) {
            PushNative.linkLost();
        }
    }

    /** Forgets every registered device, as a server that lost its device table. */
    public static void forgetDevices() {
        synchronized (LOCK) {
            devices.clear();
            clients.clear();
            onlineDevice = null;
        }
    }

    public static boolean isOnline(String deviceId) {
        synchronized (LOCK) {
            return linked && deviceId != null && deviceId.equals(onlineDevice);
        }
    }

    /** The device logged in on the link, or null. */
    public static String onlineDevice() {
        synchronized (LOCK) {
            return onlineDevice;
        }
    }

    /** The description a device registered with. */
    public static Map<String, String> deviceParams(String deviceId) {
        synchronized (LOCK) {
            Device d = devices.get(deviceId);
            return d == null ? null : new HashMap<String, String>(d.params);
        }
    }

    /** The client id of the app key on the logged-in device, or null. */
    public static String clientId(String appKey) {
        synchronized (LOCK) {
            Client c = client(appKey);
            return c == null ? null : c.id;
        }
    }

    public static Set<String> tags(String appKey) {
        synchronized (LOCK) {
            Client c = client(appKey);
            return c == null ? null : new LinkedHashSet<String>(c.tags);
        }
    }

    public static Set<String> aliases(String appKey) {
        synchronized (LOCK) {
            Client c = client(appKey);
            return c == null ? null : new LinkedHashSet<String>(c.aliases);
        }
    }

    public static boolean isPushEnabled(String appKey) {
        synchronized (LOCK) {
            Client c = client(appKey);
            return c != null && c.pushEnabled;
        }
    }

    public static List<String> reports() {
        synchronized (LOCK) {
            return new ArrayList<String>(reports);
        }
    }

    public static int heartbeats() {
        synchronized (LOCK) {
            return heartbeats;
        }
    }

    /** Forgets everything and drops the link. */
    public static void reset() {
        synchronized (LOCK) {
            devices.clear();
            clients.clear();
            signs.clear();
            reports.clear();
            reachable = true;
            linked = false;
            sessionKey = null;
            onlineDevice = null;
            heartbeats = 0;
        }
        PushNative.reset();
    }
}
