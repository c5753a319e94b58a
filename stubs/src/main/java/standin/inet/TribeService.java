package standin.inet;

/*
 * Stand-in IM server: tribes (cmdid 16777473, ImReqTribe / ImRspTribe with the JSON the tribe
 * packers write and read): list, info, members, create, invite and the answer to an invitation,
 * join, quit, expel, info update, close, tribe messages and their acks, with the tribe
 * notifications (16908545) to the members, kept offline for members not logged in.
 */

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TribeService {

    static final int CMD_PUSH_TRIBE = 16908545;
    private static final int OFFLINE_TRIBE = 6;

    private static final int OK = 0;
    private static final int NO_TRIBE = 1;
    private static final int NOT_MEMBER = 2;
    private static final int NO_RIGHT = 3;
    private static final int ALREADY_MEMBER = 6;
    private static final int CHECK_FAILED = 8;
    private static final int NO_TRIBE_INFO = 11;
    private static final int UNCHANGED = 1;
    private static final int UNKNOWN = 255;

    private TribeService() {
    }

    static byte[] tribe(ImServer.Request r) {
        ImReqTribe req = Handlers.decode(ImReqTribe.class, r.body);
        String op = req.getOperation();
        JSONObject in;
        try {
            in = new JSONObject(ImServer.isEmpty(req.getReqData()) ? "{}" : req.getReqData());
        } catch (JSONException e) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
        JSONObject out = new JSONObject();
        int code;
        try {
            code = serve(r.session, op == null ? "" : op, in, out);
        } catch (JSONException e) {
            code = UNKNOWN;
        }
        ImRspTribe rsp = new ImRspTribe();
        rsp.setRetcode(code);
        rsp.setOperation(op);
        rsp.setRspData(out.toString());
        rsp.setCliData(req.getCliData());
        return Codec.pack(rsp);
    }

    private static int serve(ImServer.Session s, String op, JSONObject in, JSONObject out) throws JSONException {
        Store.User me = s.user;
        if ("getTribeList".equals(op)) {
            return list(me, in, out);
        }
        if ("create".equals(op)) {
            return create(me, in, out);
        }
        if ("tribeAck".equals(op)) {
            return OK;
        }
        long tid = in.optLong("tid", -1);
        Store.Tribe t = ImServer.TRIBES.get(tid);
        if ("getTribeInfo".equals(op)) {
            if (t == null) {
                return NO_TRIBE_INFO;
            }
            out.put("tid", t.tid);
            out.put("icon", t.icon);
            out.put("name", t.name);
            out.put("bulletin", t.bulletin == null ? "" : t.bulletin);
            out.put("memberCount", t.members.size());
            out.put("lastModified", t.infoModified);
            return OK;
        }
        if ("getMembers".equals(op)) {
            if (t == null) {
                return NO_TRIBE_INFO;
            }
            JSONArray members = new JSONArray();
            for (String key : t.members.keySet()) {
                Store.User u = ImServer.USERS.get(key);
                JSONObject m = new JSONObject();
                m.put("uid", Ids.client(key));
                m.put("nick", u == null || u.nick == null ? Ids.client(key) : u.nick);
                m.put("role", t.members.get(key));
                members.put(m);
            }
            out.put("members", members);
            out.put("lastModified", t.memberModified);
            int since = in.optInt("lastModified", 0);
            return since != 0 && since >= t.memberModified ? UNCHANGED : OK;
        }
        if (t == null) {
            return NO_TRIBE;
        }
        if ("onInviteTribe".equals(op)) {
            return answerInvite(me, t, in);
        }
        if ("join".equals(op)) {
            if (t.members.containsKey(me.key)) {
                return ALREADY_MEMBER;
            }
            addMember(t, me.key);
            pushSys(t, me.key, WXType.WXTribeMsgType.sysAdd2Tribe, me.key, null, me.key);
            return OK;
        }
        if (!t.members.containsKey(me.key)) {
            return NOT_MEMBER;
        }
        boolean manager = "host".equals(t.members.get(me.key)) || "manager".equals(t.members.get(me.key));
        if ("sendTribeMsg".equals(op)) {
            return send(s, t, in, out);
        }
        if ("invite".equals(op)) {
            return invite(me, t, in);
        }
        if ("quitTribe".equals(op)) {
            if ("host".equals(t.members.get(me.key))) {
                return NO_RIGHT;
            }
            t.members.remove(me.key);
            t.memberModified = next(t.memberModified);
            pushSys(t, me.key, WXType.WXTribeMsgType.sysQuitTribe, me.key, null, me.key);
            return OK;
        }
        if ("expel".equals(op)) {
            String who = Ids.key(in.optString("transportee", null));
            if (!manager) {
                return NO_RIGHT;
            }
            if (who == null || !t.members.containsKey(who) || "host".equals(t.members.get(who))) {
                return NOT_MEMBER;
            }
            pushSys(t, me.key, WXType.WXTribeMsgType.sysDelMember, who, null, null);
            t.members.remove(who);
            t.memberModified = next(t.memberModified);
            return OK;
        }
        if ("updateInfo".equals(op)) {
            if (!manager) {
                return NO_RIGHT;
            }
            JSONObject changed = new JSONObject();
            String name = first(in, "name", "tribeName");
            String bulletin = first(in, "bulletin", "notice", "announce");
            if (!ImServer.isEmpty(name)) {
                t.name = name;
                changed.put("tribeName", name);
            }
            if (!ImServer.isEmpty(bulletin)) {
                t.bulletin = bulletin;
                changed.put("bulletin", bulletin);
            }
            t.infoModified = next(t.infoModified);
            pushSys(t, me.key, WXType.WXTribeMsgType.sysTribeInfoChanged, me.key, changed, me.key);
            return OK;
        }
        if ("closeTribe".equals(op)) {
            if (!"host".equals(t.members.get(me.key))) {
                return NO_RIGHT;
            }
            pushSys(t, me.key, WXType.WXTribeMsgType.sysCloseTribe, me.key, null, me.key);
            ImServer.TRIBES.remove(t.tid);
            return OK;
        }
        return UNKNOWN;
    }

    private static String first(JSONObject in, String... keys) {
        for (String k : keys) {
            if (in.has(k)) {
                return in.optString(k, null);
            }
        }
        return null;
    }

    private static int next(int old) {
        return Math.max(old + 1, (int) (ImServer.now() / 1000));
    }

    private static void addMember(Store.Tribe t, String key) {
        MessageService.userFor(key);
        t.members.put(key, "normal");
        t.memberModified = next(t.memberModified);
    }

    // ---- list / create / invite ----

    private static int list(Store.User me, JSONObject in, JSONObject out) throws JSONException {
        JSONArray types = in.optJSONArray("tribeTypes");
        JSONArray tribes = new JSONArray();
        int modified = 0;
        for (Store.Tribe t : ImServer.TRIBES.values()) {
            if (!t.members.containsKey(me.key) || !typeAsked(types, t.type)) {
                continue;
            }
            JSONObject j = new JSONObject();
            j.put("tid", t.tid);
            j.put("name", t.name);
            j.put("icon", t.icon);
            j.put("recvFlag", 0);
            j.put("sign", t.sign);
            j.put("tribeType", t.type);
            tribes.put(j);
            modified = Math.max(modified, Math.max(t.infoModified, t.memberModified));
        }
        out.put("tribes", tribes);
        out.put("lastModified", modified);
        int since = in.optInt("lastModified", 0);
        return since != 0 && since >= modified ? UNCHANGED : OK;
    }

    private static boolean typeAsked(JSONArray types, int type) {
        if (types == null || types.length() == 0) {
            return true;
        }
        for (int i = 0; i < types.length(); i++) {
            if (types.optInt(i) == type) {
                return true;
            }
        }
        return false;
    }

    private static int create(Store.User me, JSONObject in, JSONObject out) throws JSONException {
        String name = in.optString("name", "");
        if (name.length() == 0) {
            return UNKNOWN;
        }
        Store.Tribe t = new Store.Tribe();
        t.tid = ImServer.sNextTribe++;
        t.name = name;
        t.bulletin = in.optString("bulletin", "");
        t.type = in.optInt("tribeType", 0);
        t.hostKey = me.key;
        t.members.put(me.key, "host");
        t.infoModified = next(0);
        t.memberModified = t.infoModified;
        ImServer.TRIBES.put(t.tid, t);
        List<String> added = new ArrayList<String>();
        JSONArray members = in.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            String key = m == null ? null : Ids.key(m.optString("uid", null));
            if (key != null && !t.members.containsKey(key)) {
                addMember(t, key);
                added.add(key);
            }
        }
        for (String key : added) {
            pushSys(t, key, WXType.WXTribeMsgType.sysAdd2Tribe, key, null, me.key);
        }
        out.put("tid", t.tid);
        out.put("tribeName", t.name);
        out.put("bulletin", t.bulletin);
        return OK;
    }

    private static int invite(Store.User me, Store.Tribe t, JSONObject in) throws JSONException {
        JSONArray invitees = in.optJSONArray("invitees");
        int invited = 0;
        for (int i = 0; invitees != null && i < invitees.length(); i++) {
            JSONObject m = invitees.optJSONObject(i);
            String key = m == null ? null : Ids.key(m.optString("uid", null));
            if (key == null || t.members.containsKey(key)) {
                continue;
            }
            Store.Invite inv = new Store.Invite();
            inv.inviteeKey = key;
            inv.inviterKey = me.key;
            inv.code = UUID.randomUUID().toString().substring(0, 8);
            t.invites.put(inv.code, inv);
            JSONObject data = new JSONObject();
            data.put("tid", t.tid);
            data.put("name", t.name);
            data.put("recommender", Ids.client(me.key));
            data.put("validatecode", inv.code);
            data.put("manager", Ids.client(t.hostKey));
            data.put("ackId", "invite-" + ImServer.nextSeq());
            notify(MessageService.userFor(key), t, "inviteTribe", data.toString(), null);
            invited++;
        }
        return invited == 0 ? ALREADY_MEMBER : OK;
    }

    private static int answerInvite(Store.User me, Store.Tribe t, JSONObject in) {
        Store.Invite inv = t.invites.get(in.optString("validatecode", ""));
        if (inv == null || !inv.inviteeKey.equals(me.key)) {
            return CHECK_FAILED;
        }
        t.invites.remove(inv.code);
        if (in.optInt("result", 0) != 0) {
            // the invitation is turned down
            return OK;
        }
        if (t.members.containsKey(me.key)) {
            return ALREADY_MEMBER;
        }
        addMember(t, me.key);
        pushSys(t, me.key, WXType.WXTribeMsgType.sysAdd2Tribe, me.key, null, null);
        return OK;
    }

    // ---- messages ----

    private static int send(ImServer.Session s, Store.Tribe t, JSONObject in, JSONObject out) throws JSONException {
        Store.TribeMessage m = new Store.TribeMessage();
        m.uuid = in.optLong("uuid", 0);
        if (m.uuid == 0) {
            m.uuid = ImServer.nextSeq();
        }
        m.fromKey = s.user.key;
        m.timeMs = ImServer.now();
        m.msgType = in.optInt("msgType", 0);
        m.content = in.optString("msgContent", "");
        m.extData = in.has("extData") ? in.optString("extData") : null;
        m.pushJson = messageJson(m).toString();
        t.history.add(m);
        for (String key : t.members.keySet()) {
            if (!key.equals(s.user.key)) {
                notify(ImServer.USERS.get(key), t, "tribeMsg", pushData(t, m, false), pushData(t, m, true));
            }
        }
        out.put("tid", t.tid);
        out.put("uuid", m.uuid);
        out.put("msgTime", m.timeMs / 1000);
        return OK;
    }

    /** One message as pushed to members, its content in the shape the push packers read. */
    private static JSONObject messageJson(Store.TribeMessage m) throws JSONException {
        JSONObject j = new JSONObject();
        int type = m.msgType;
        Object content;
        if (type == WXType.WXTribeMsgType.image.getValue() || type == WXType.WXTribeMsgType.audio.getValue()) {
            content = parse(m.content);
        } else if (type == WXType.WXTribeMsgType.shareTransparent.getValue()) {
            JSONObject wrap = new JSONObject();
            wrap.put("content", m.content);
            content = wrap;
        } else if (type == WXType.WXTribeMsgType.custom.getValue()) {
            content = m.content;
        } else if (type == 8 && !isTribeType(8)) {
            // a location is sent with its P2P sub type and pushed as a normal message
            type = WXType.WXTribeMsgType.normal.getValue();
            content = new JSONArray().put(new JSONArray().put("G").put(m.content));
        } else {
            Object parsed = parse(m.content);
            if (parsed instanceof JSONArray && ((JSONArray) parsed).optJSONArray(0) != null) {
                content = parsed;
            } else {
                content = new JSONArray().put(new JSONArray().put("T").put(m.content));
            }
        }
        j.put("msgType", type);
        j.put("fromId", Ids.client(m.fromKey));
        j.put("msgSendTime", m.timeMs / 1000);
        j.put("uuid", m.uuid);
        j.put("msgContent", content);
        if (m.extData != null) {
            j.put("extData", m.extData);
        }
        return j;
    }

    private static boolean isTribeType(int value) {
        for (WXType.WXTribeMsgType t : WXType.WXTribeMsgType.values()) {
            if (t.getValue() == value) {
                return true;
            }
        }
        return false;
    }

    private static Object parse(String s) {
        if (s == null) {
            return "";
        }
        String trimmed = s.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (JSONException e) {
            // not JSON: kept as text
        }
        return s;
    }

    /** The data of a tribeMsg push: {tid, ackId, isOffline, messages:[...]}. */
    static String pushData(Store.Tribe t, Store.TribeMessage m, boolean offline) {
        try {
            JSONObject d = new JSONObject();
            d.put("tid", t.tid);
            d.put("ackId", "tribe-" + m.uuid);
            d.put("isOffline", offline ? 1 : 0);
            d.put("messages", new JSONArray().put(new JSONObject(m.pushJson)));
            return d.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A tribe system message (join, quit, removal, info change, close) to the members, the subject
     * included; except leaves one member out (the one who acted).
     */
    private static void pushSys(Store.Tribe t, String actorKey, WXType.WXTribeMsgType type, String subjectKey,
            JSONObject extra, String except) {
        try {
            Store.TribeMessage m = new Store.TribeMessage();
            m.uuid = ImServer.nextSeq();
            m.fromKey = actorKey;
            m.timeMs = ImServer.now();
            m.msgType = type.getValue();
            JSONObject content = extra == null ? new JSONObject() : extra;
            Store.User subject = ImServer.USERS.get(subjectKey);
            content.put("userId", Ids.client(subjectKey));
            content.put("userName", subject == null || subject.nick == null ? Ids.client(subjectKey) : subject.nick);
            JSONObject j = new JSONObject();
            j.put("msgType", m.msgType);
            j.put("fromId", Ids.client(actorKey));
            j.put("userId", Ids.client(subjectKey));
            j.put("msgSendTime", m.timeMs / 1000);
            j.put("uuid", m.uuid);
            j.put("msgContent", content);
            m.pushJson = j.toString();
            List<String> to = new ArrayList<String>(t.members.keySet());
            if (!to.contains(subjectKey)) {
                to.add(subjectKey);
            }
            for (String key : to) {
                if (!key.equals(except)) {
                    notify(ImServer.USERS.get(key), t, "tribeMsg", pushData(t, m, false), pushData(t, m, true));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tribe notification to a user: pushed when logged in, else kept offline. */
    private static void notify(Store.User u, Store.Tribe t, String operation, String data, String offlineData) {
        if (u == null) {
            return;
        }
        ImNtfTribe n = new ImNtfTribe();
        n.setOperation(operation);
        n.setData(data);
        String conversation = Ids.TRIBE_PREFIX + t.tid;
        if (!ImServer.pushUser(u, null, conversation, CMD_PUSH_TRIBE, Codec.pack(n), ImServer.bizOther())) {
            try {
                JSONObject j = new JSONObject();
                j.put("operation", operation);
                j.put("opData", offlineData == null ? data : offlineData);
                u.offline.add(MessageService.offline(ImServer.nextSeq(), OFFLINE_TRIBE, conversation, null,
                        j.toString().getBytes(StandardCharsets.UTF_8), ImServer.bizOther(), ImServer.now()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
