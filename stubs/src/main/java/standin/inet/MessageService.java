package standin.inet;

/*
 * Stand-in IM server: P2P messages (send, multi-send, input status, acks, contact sync), offline
 * messages, read notifications and read times, and the check-code hold of a sender.
 */

import com.alibaba.mobileim.channel.itf.mimsc.ImNtfCommon;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqReadTimes;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendmulimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspReadTimes;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendmulimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.MsgAck;
import com.alibaba.mobileim.channel.itf.mimsc.ReadTimes;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageService {

    static final int CMD_PUSH_MESSAGE = 16908304;
    static final int CMD_PUSH_READ = 16908818;
    static final int CMD_PUSH_COMMON = 16908353;

    static final byte TYPE_MESSAGE = 0;
    static final byte TYPE_INPUT_STATUS = 1;
    static final byte TYPE_OWN_COPY = 16;
    static final byte TYPE_CONTACT_SYNC = 17;
    static final byte TYPE_ACK = 18;

    private static final Random RANDOM = new Random();

    private MessageService() {
    }

    /** A user record for a key, made without a password when the account has never logged in. */
    static Store.User userFor(String key) {
        Store.User u = ImServer.USERS.get(key);
        if (u == null) {
            u = new Store.User(key, Ids.client(key));
            u.nick = u.id;
            ImServer.USERS.put(key, u);
        }
        return u;
    }

    // ---- 16777249 ----

    static byte[] send(ImServer.Request r) {
        ImReqSendimmessage req = Handlers.decode(ImReqSendimmessage.class, r.body);
        Store.User me = r.session.user;
        String toKey = Ids.key(req.getTargetId());
        if (ImServer.isEmpty(toKey)) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
        switch (req.getMsgType()) {
        case TYPE_INPUT_STATUS: {
            Store.User to = ImServer.USERS.get(toKey);
            if (to != null && !to.blacks.containsKey(me.key)) {
                ImNtfImmessage n = notice(me.key, TYPE_INPUT_STATUS, 0L, req.getMessage(), req.getNickName(),
                        ImServer.now());
                ImServer.pushUser(to, null, me.key, CMD_PUSH_MESSAGE, Codec.pack(n), r.bizId);
            }
            break;
        }
        case TYPE_ACK: {
            MsgAck ack = Codec.decode(MsgAck.class, req.getMessage());
            if (ack != null && ack.getAckResult() == 0) {
                me.unacked.remove(req.getMsgId());
            }
            break;
        }
        case TYPE_CONTACT_SYNC: {
            Store.User to = userFor(toKey);
            long t = ImServer.now();
            ImNtfImmessage n = notice(me.key, TYPE_CONTACT_SYNC, req.getMsgId(), req.getMessage(),
                    req.getNickName(), t);
            if (!ImServer.pushUser(to, null, me.key, CMD_PUSH_MESSAGE, Codec.pack(n), r.bizId)) {
                to.offline.add(offline(req.getMsgId(), TYPE_CONTACT_SYNC, me.key, req.getNickName(),
                        req.getMessage(), r.bizId, t));
            }
            break;
        }
        default:
            deliver(r.session, toKey, req.getMsgId(), req.getNickName(), req.getMessage(), r.bizId,
                    req.getMsgType());
            break;
        }
        return Codec.pack(new ImRspSendimmessage());
    }

    // ---- 16777344 ----

    static byte[] multiSend(ImServer.Request r) {
        ImReqSendmulimmessage req = Handlers.decode(ImReqSendmulimmessage.class, r.body);
        ImRspSendmulimmessage rsp = new ImRspSendmulimmessage();
        rsp.setMsgId(req.getMsgId());
        List<String> targets = req.getTargetidList();
        if (targets == null || targets.isEmpty()) {
            rsp.setRetcode((byte) 1);
            rsp.setErrinfo("no target");
            return Codec.pack(rsp);
        }
        Set<String> done = new HashSet<String>();
        for (String target : targets) {
            String key = Ids.key(target);
            if (!ImServer.isEmpty(key) && done.add(key)) {
                deliver(r.session, key, req.getMsgId(), req.getNickName(), req.getMessage(), r.bizId,
                        req.getMsgType());
            }
        }
        rsp.setRetcode((byte) 0);
        rsp.setErrinfo("");
        return Codec.pack(rsp);
    }

    /**
     * Delivers a P2P message: pushed to the receiver's sessions (kept until acknowledged) or kept
     * offline, copied to the sender's other sessions, stored in the conversation.
     */
    static void deliver(final ImServer.Session from, final String toKey, final long msgId, final String nick,
            final byte[] body, final int bizId, final byte msgType) {
        deliver(from.user, from, toKey, msgId, nick, body, bizId, msgType);
    }

    /** from is the sender's session, or null for a message the server sends for a user (auto reply). */
    static void deliver(final Store.User me, final ImServer.Session from, final String toKey, final long msgId,
            final String nick, final byte[] body, final int bizId, final byte msgType) {
        if (from != null && me.authCheck) {
            holdForCheck(from, msgId, toKey, new Runnable() {
                @Override
                public void run() {
                    deliver(from, toKey, msgId, nick, body, bizId, msgType);
                }
            });
            return;
        }
        long t = ImServer.now();
        Store.Message m = new Store.Message();
        m.uuid = msgId;
        m.fromKey = me.key;
        m.toKey = toKey;
        m.timeMs = t;
        m.bizId = bizId;
        m.nick = nick;
        m.body = body;
        conversation(me.key, toKey).add(m);
        me.recent.put(toKey, t / 1000);

        Store.User to = userFor(toKey);
        if (to.blacks.containsKey(me.key)) {
            return;
        }
        to.recent.put(me.key, t / 1000);
        Store.Offline item = offline(msgId, msgType, me.key, nick, body, bizId, t);
        ImNtfImmessage n = notice(me.key, msgType, msgId, body, nick, t);
        if (ImServer.pushUser(to, null, me.key, CMD_PUSH_MESSAGE, Codec.pack(n), bizId)) {
            to.unacked.put(msgId, item);
        } else {
            to.offline.add(item);
        }
        if (msgType == TYPE_MESSAGE && to != me) {
            ImNtfImmessage copy = notice(toKey, TYPE_OWN_COPY, msgId, body, nick, t);
            ImServer.pushUser(me, from, toKey, CMD_PUSH_MESSAGE, Codec.pack(copy), bizId);
        }
    }

    private static ImNtfImmessage notice(String sendId, byte msgType, long msgId, byte[] body, String nick,
            long timeMs) {
        ImNtfImmessage n = new ImNtfImmessage();
        n.setSendId(sendId);
        n.setSendTime((int) (timeMs / 1000));
        n.setMsgType(msgType);
        n.setMsgId(msgId);
        n.setMessage(body);
        n.setNickName(nick);
        return n;
    }

    static Store.Offline offline(long msgId, int msgType, String loginId, String nick, byte[] data, int bizId,
            long timeMs) {
        Store.Offline o = new Store.Offline();
        o.msgId = msgId;
        o.msgType = msgType;
        o.loginId = loginId;
        o.nickname = nick;
        o.data = data;
        o.bizId = bizId;
        o.gmtSend = timeMs;
        return o;
    }

    static String pairKey(String a, String b) {
        return a.compareTo(b) <= 0 ? a + "\n" + b : b + "\n" + a;
    }

    static List<Store.Message> conversation(String a, String b) {
        String k = pairKey(a, b);
        List<Store.Message> l = ImServer.CONVERSATIONS.get(k);
        if (l == null) {
            l = new ArrayList<Store.Message>();
            ImServer.CONVERSATIONS.put(k, l);
        }
        return l;
    }

    // ---- check code ----

    private static void holdForCheck(ImServer.Session from, long msgId, String toKey, Runnable release) {
        Store.Check c = new Store.Check();
        c.sessionId = UUID.randomUUID().toString();
        c.code = String.valueOf(1000 + RANDOM.nextInt(9000));
        c.senderKey = from.user.key;
        c.release = release;
        ImServer.CHECKS.put(c.sessionId, c);
        JSONObject data = new JSONObject();
        try {
            data.put("sessionid", c.sessionId);
            data.put("msgid", msgId);
            data.put("toid", toKey);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ImNtfCommon n = new ImNtfCommon();
        n.setOperation("need_auth_check");
        n.setData(data.toString());
        n.setOrigPacket("");
        ImServer.push(from, toKey, CMD_PUSH_COMMON, Codec.pack(n), ImServer.bizOther());
    }

    /** Verifies a check code; a right one releases the held message. */
    static boolean verifyCheck(String sessionId, String code) {
        Store.Check c = sessionId == null ? null : ImServer.CHECKS.get(sessionId);
        if (c == null || code == null || !c.code.equalsIgnoreCase(code.trim())) {
            return false;
        }
        ImServer.CHECKS.remove(sessionId);
        Store.User u = ImServer.USERS.get(c.senderKey);
        if (u != null) {
            u.authCheck = false;
        }
        c.release.run();
        return true;
    }

    // ---- 16777245 ----

    static byte[] offline(ImServer.Request r) {
        ImReqOfflinemsg req = Handlers.decode(ImReqOfflinemsg.class, r.body);
        Store.User me = r.session.user;
        String op = req.getOperation();
        long lastMsgTime = 0;
        int count = 0;
        Set<Integer> bizIds = null;
        try {
            JSONObject q = new JSONObject(req.getReqData() == null ? "{}" : req.getReqData());
            lastMsgTime = Long.parseLong(q.optString("lastMsgTime", "0"));
            count = Integer.parseInt(q.optString("count", "0"));
            String biz = q.optString("bizIds", "");
            if (biz.length() > 0) {
                bizIds = new HashSet<Integer>();
                for (String b : biz.split(",")) {
                    bizIds.add(Integer.parseInt(b.trim()));
                }
            }
        } catch (JSONException e) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        } catch (NumberFormatException e) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
        ImRspOfflinemsg rsp = new ImRspOfflinemsg();
        rsp.setOperations(op);
        try {
            JSONObject data = new JSONObject();
            JSONArray items = new JSONArray();
            if ("get".equals(op) || "get2".equals(op)) {
                int limit = count <= 0 ? 50 : count;
                List<Store.Offline> page = new ArrayList<Store.Offline>();
                int left = 0;
                for (Store.Offline o : me.offline) {
                    if (bizIds != null && !bizIds.contains(o.bizId)) {
                        continue;
                    }
                    if (page.size() < limit) {
                        page.add(o);
                    } else {
                        left++;
                    }
                }
                if ("get".equals(op)) {
                    me.offline.removeAll(page);
                }
                // newest first: the client reads the array from its end
                for (int i = page.size() - 1; i >= 0; i--) {
                    items.put(json(page.get(i)));
                }
                data.put("leftCount", left);
                data.put("lastTime", page.isEmpty() ? lastMsgTime : page.get(page.size() - 1).gmtSend);
            } else if ("ackGet".equals(op) || "ackGet2".equals(op)) {
                int left = 0;
                for (Iterator<Store.Offline> it = me.offline.iterator(); it.hasNext();) {
                    Store.Offline o = it.next();
                    if (bizIds != null && !bizIds.contains(o.bizId)) {
                        continue;
                    }
                    if (o.gmtSend <= lastMsgTime) {
                        it.remove();
                    } else {
                        left++;
                    }
                }
                data.put("leftCount", left);
                data.put("lastTime", lastMsgTime);
            } else {
                rsp.setRetcode(1);
                rsp.setRspData("");
                return Codec.pack(rsp);
            }
            data.put("retcode", 0);
            data.put("rsp_data", items);
            rsp.setRetcode(0);
            rsp.setRspData(data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Codec.pack(rsp);
    }

    private static JSONObject json(Store.Offline o) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("msgId", o.msgId);
        j.put("msgType", o.msgType);
        j.put("loginId", base64(o.loginId == null ? "" : o.loginId));
        if (o.nickname != null) {
            j.put("nickname", base64(o.nickname));
        }
        j.put("data", o.data == null ? "" : java.util.Base64.getEncoder().encodeToString(o.data));
        j.put("bizId", o.bizId);
        j.put("gmtSend", o.gmtSend);
        return j;
    }

    static String base64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---- 16777746 ----

    static byte[] messageRead(ImServer.Request r) {
        ImReqMessageRead req = Handlers.decode(ImReqMessageRead.class, r.body);
        ReadTimes rt = req.getReadTimes();
        if (rt == null || ImServer.isEmpty(rt.getContact())) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
        Store.User me = r.session.user;
        String contact = rt.getContact();
        int ts = rt.getTimestamp();
        if (Ids.isTribe(contact)) {
            me.readTimes.put(contact, ts);
            // a tribe is read on one device: the other sessions of the reader learn it
            ImServer.pushUser(me, r.session, contact, CMD_PUSH_READ, readNotice(contact, ts),
                    ImServer.bizOther());
        } else {
            String peerKey = Ids.key(contact);
            me.readTimes.put(peerKey, ts);
            // the peer learns up to when its messages were read
            Store.User peer = ImServer.USERS.get(peerKey);
            if (peer != null && peer != me) {
                ImServer.pushUser(peer, null, me.key, CMD_PUSH_READ, readNotice(me.key, ts),
                        ImServer.bizOther());
            }
        }
        return new byte[0];
    }

    private static byte[] readNotice(String contact, int ts) {
        ReadTimes t = new ReadTimes();
        t.setContact(contact);
        t.setTimestamp(ts);
        t.setLastMessage(new byte[0]);
        ImNtfMessageRead n = new ImNtfMessageRead();
        n.setReadTimes(t);
        return Codec.pack(n);
    }

    // ---- 16777745 ----

    static byte[] readTimes(ImServer.Request r) {
        ImReqReadTimes req = Handlers.decode(ImReqReadTimes.class, r.body);
        Store.User me = r.session.user;
        ArrayList<ReadTimes> list = new ArrayList<ReadTimes>();
        for (Map.Entry<String, List<Store.Message>> e : ImServer.CONVERSATIONS.entrySet()) {
            String[] pair = e.getKey().split("\n");
            String peer;
            if (pair[0].equals(me.key)) {
                peer = pair[1];
            } else if (pair[1].equals(me.key)) {
                peer = pair[0];
            } else {
                continue;
            }
            List<Store.Message> msgs = e.getValue();
            if (msgs.isEmpty()) {
                continue;
            }
            Integer read = me.readTimes.get(peer);
            int readTime = read == null ? 0 : read;
            int unread = 0;
            for (Store.Message m : msgs) {
                if (!m.fromKey.equals(me.key) && m.seconds() > readTime) {
                    unread++;
                }
            }
            Store.Message last = msgs.get(msgs.size() - 1);
            ReadTimes t = new ReadTimes();
            t.setContact(peer);
            t.setTimestamp(readTime);
            t.setMsgCount(unread);
            t.setLastmsgTime(last.seconds());
            t.setLastMessage(last.body == null ? new byte[0] : last.body);
            t.setMsgId(last.uuid);
            list.add(t);
        }
        for (Store.Tribe tribe : ImServer.TRIBES.values()) {
            if (!tribe.members.containsKey(me.key) || tribe.history.isEmpty()) {
                continue;
            }
            String contact = Ids.TRIBE_PREFIX + tribe.tid;
            Integer read = me.readTimes.get(contact);
            int readTime = read == null ? 0 : read;
            int unread = 0;
            for (Store.TribeMessage m : tribe.history) {
                if (!m.fromKey.equals(me.key) && m.timeMs / 1000 > readTime) {
                    unread++;
                }
            }
            Store.TribeMessage last = tribe.history.get(tribe.history.size() - 1);
            ReadTimes t = new ReadTimes();
            t.setContact(contact);
            t.setTimestamp(readTime);
            t.setMsgCount(unread);
            t.setLastmsgTime(last.timeMs / 1000);
            t.setLastMessage(TribeService.pushData(tribe, last, false).getBytes(StandardCharsets.UTF_8));
            t.setMsgId(last.uuid);
            list.add(t);
        }
        Collections.sort(list, new Comparator<ReadTimes>() {
            @Override
            public int compare(ReadTimes a, ReadTimes b) {
                return Long.compare(b.getLastmsgTime(), a.getLastmsgTime());
            }
        });
        int max = req.getMaxRecords();
        while (max > 0 && list.size() > max) {
            list.remove(list.size() - 1);
        }
        ImRspReadTimes rsp = new ImRspReadTimes();
        rsp.setRetcode(0);
        rsp.setReadTimesList(list);
        return rsp.packData();
    }
}
