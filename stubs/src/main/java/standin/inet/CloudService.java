package standin.inet;

/*
 * Stand-in IM server: the common command (cmdid 16778240, ImReqCommoncmd / ImRspCommoncmd) and the
 * cloud sub-commands CloudTcpChannelSocket sends through it: recent contacts (4100), delete
 * recent (4102, 4103), P2P history sync (4098), tribe history sync (4104), batch recent P2P sync
 * (4106), set / get the sync state (8193 / 8194; a state change that carries qpwd sets the
 * account's sync password) and the sync password check (8195: qpwd is the client's digest of the
 * password with the time and the actor). Answers are JSON {"code":..,"result":{..}} built from the
 * stored conversations.
 */

import com.alibaba.mobileim.channel.itf.mimsc.ImReqCommoncmd;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspCommoncmd;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.http.Auth;

final class CloudService {

    static final int SYNC_P2P = 4098;
    static final int RECENT_CONTACTS = 4100;
    static final int DELETE_RECENT = 4102;
    static final int DELETE_RECENT_SHOP = 4103;
    static final int SYNC_TRIBE = 4104;
    static final int SYNC_BATCH = 4106;
    static final int SET_STATE = 8193;
    static final int GET_STATE = 8194;
    static final int CHECK_PASSWORD = 8195;

    /** no messages in the range */
    private static final int NO_DATA = 51000;
    /** the sync password was not checked, or is wrong */
    private static final int NEED_PASSWORD = 51002;
    /** sync is not open for the account */
    private static final int NOT_OPEN = 51004;
    /** the account may not read that history */
    private static final int NO_ACCESS = 51005;
    /** a parameter is missing or wrong */
    private static final int BAD_PARAM = 50006;

    private static final int DEFAULT_COUNT = 20;
    /** what the client puts before the sync password in its qpwd digest */
    private static final String PWD_SALT = "<PWD_SALT>";

    private CloudService() {
    }

    static byte[] commonCmd(ImServer.Request r) {
        ImReqCommoncmd req = new ImReqCommoncmd();
        Handlers.unpacked(req.unpackData(r.body));
        Store.User me = r.session.user;
        JSONObject out = new JSONObject();
        int retcode = 0;
        try {
            JSONObject in = new JSONObject(ImServer.isEmpty(req.getReq()) ? "{}" : req.getReq());
            int code = serve(me, req.getCmd(), in, out);
            out.put("code", code);
            if (code == BAD_PARAM && !out.has("result")) {
                retcode = 1;
            }
        } catch (JSONException e) {
            try {
                out.put("code", BAD_PARAM);
            } catch (JSONException ignored) {
                // cannot happen for a plain key
            }
            retcode = 1;
        }
        ImRspCommoncmd rsp = new ImRspCommoncmd();
        rsp.setRetcode(retcode);
        rsp.setRsp(out.toString());
        return rsp.packData();
    }

    private static int serve(Store.User me, int cmd, JSONObject in, JSONObject out) throws JSONException {
        JSONObject result = new JSONObject();
        int code;
        switch (cmd) {
        case RECENT_CONTACTS:
            code = recentContacts(me, in, result);
            break;
        case DELETE_RECENT:
        case DELETE_RECENT_SHOP:
            code = deleteRecent(me, in);
            break;
        case SYNC_P2P:
            code = syncP2p(me, in, result);
            break;
        case SYNC_TRIBE:
            code = syncTribe(me, in, result);
            break;
        case SYNC_BATCH:
            code = syncBatch(me, in, result);
            break;
        case SET_STATE:
            me.cloudStat = "1".equals(in.optString("stat", "0")) ? "1" : "0";
            if (!ImServer.isEmpty(in.optString("qpwd", ""))) {
                me.cloudPassword = in.optString("qpwd");
            }
            if ("1".equals(me.cloudStat)) {
                me.cloudBtime = ImServer.now() / 1000;
            }
            result.put("stat", me.cloudStat);
            result.put("btime", me.cloudBtime);
            code = 0;
            break;
        case GET_STATE:
            result.put("stat", me.cloudStat);
            result.put("btime", me.cloudBtime);
            code = 0;
            break;
        case CHECK_PASSWORD:
            if (!"1".equals(me.cloudStat)) {
                code = NOT_OPEN;
            } else if (me.cloudPassword == null || !in.optString("qpwd", "").equals("_" + md5(PWD_SALT
                    + md5(me.cloudPassword).substring(1) + in.optString("now", "") + in.optString("actor", "")))) {
                code = NEED_PASSWORD;
            } else {
                me.cloudQToken = UUID.randomUUID().toString().replace("-", "");
                result.put("token", me.cloudQToken);
                code = 0;
            }
            break;
        default:
            code = BAD_PARAM;
            break;
        }
        if (code == 0) {
            out.put("result", result);
        }
        return code;
    }

    /** The lower-case hex MD5 of the UTF-8 text. */
    private static String md5(String text) {
        return Auth.md5(text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- recent contacts ----

    private static int recentContacts(Store.User me, JSONObject in, JSONObject result) throws JSONException {
        long btime = in.optLong("btime", 0);
        int count = in.optInt("count", 0);
        Set<String> sites = new HashSet<String>();
        for (String s : in.optString("site", "").split(",")) {
            if (s.trim().length() > 0) {
                sites.add(s.trim());
            }
        }
        List<Map.Entry<String, Long>> recent = new ArrayList<Map.Entry<String, Long>>(me.recent.entrySet());
        Collections.sort(recent, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        JSONArray cnts = new JSONArray();
        for (Map.Entry<String, Long> e : recent) {
            if (count > 0 && cnts.length() >= count) {
                break;
            }
            if (e.getValue() <= btime || (!sites.isEmpty() && !sites.contains(Ids.domain(e.getKey())))) {
                continue;
            }
            List<Store.Message> msgs = MessageService.conversation(me.key, e.getKey());
            if (msgs.isEmpty()) {
                continue;
            }
            JSONObject item = p2pMessage(msgs.get(msgs.size() - 1));
            if (item == null) {
                continue;
            }
            item.put("uid", e.getKey());
            item.put("time", e.getValue());
            cnts.put(item);
        }
        result.put("cnts", cnts);
        result.put("timestamp", ImServer.now() / 1000);
        result.put("actor", me.key);
        return 0;
    }

    private static int deleteRecent(Store.User me, JSONObject in) {
        JSONArray uids = in.optJSONArray("uids");
        if (uids == null) {
            return BAD_PARAM;
        }
        for (int i = 0; i < uids.length(); i++) {
            me.recent.remove(Ids.key(uids.optString(i)));
        }
        return 0;
    }

    // ---- history sync ----

    private static int checkSync(Store.User me, JSONObject in) {
        if (!"1".equals(me.cloudStat)) {
            return NOT_OPEN;
        }
        boolean fast = in.optInt("optype", 0) == 1;
        if (!fast && (me.cloudQToken == null || ImServer.isEmpty(in.optString("pwd", "")))) {
            return NEED_PASSWORD;
        }
        return 0;
    }

    private static int syncP2p(Store.User me, JSONObject in, JSONObject result) throws JSONException {
        int check = checkSync(me, in);
        if (check != 0) {
            return check;
        }
        String peer = Ids.key(in.optString("uid", ""));
        if (ImServer.isEmpty(peer)) {
            return BAD_PARAM;
        }
        List<JSONObject> all = new ArrayList<JSONObject>();
        List<String> keys = new ArrayList<String>();
        List<Store.Message> msgs = MessageService.conversation(me.key, peer);
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Store.Message m = msgs.get(i);
            if (inRange(m.timeMs / 1000, in)) {
                JSONObject j = p2pMessage(m);
                if (j != null) {
                    all.add(j);
                    keys.add(m.uuid + "_" + m.timeMs);
                }
            }
        }
        return page(all, keys, in, result);
    }

    private static int syncTribe(Store.User me, JSONObject in, JSONObject result) throws JSONException {
        int check = checkSync(me, in);
        if (check != 0) {
            return check;
        }
        long tid;
        try {
            tid = Long.parseLong(in.optString("tribeid", ""));
        } catch (NumberFormatException e) {
            return BAD_PARAM;
        }
        Store.Tribe t = ImServer.TRIBES.get(tid);
        if (t == null || !t.members.containsKey(me.key)) {
            return NO_ACCESS;
        }
        List<JSONObject> all = new ArrayList<JSONObject>();
        List<String> keys = new ArrayList<String>();
        for (int i = t.history.size() - 1; i >= 0; i--) {
            Store.TribeMessage m = t.history.get(i);
            if (inRange(m.timeMs / 1000, in)) {
                all.add(tribeMessage(m));
                keys.add(m.uuid + "_" + m.timeMs);
            }
        }
        return page(all, keys, in, result);
    }

    /** btime is the older end of the range (s), etime the newer end; 0 leaves an end open. */
    private static boolean inRange(long seconds, JSONObject in) {
        long btime = in.optLong("btime", 0);
        long etime = in.optLong("etime", 0);
        return seconds >= btime && (etime <= 0 || seconds <= etime);
    }

    /** One page of newest-first messages after next_key; nextKey when more remain. */
    private static int page(List<JSONObject> all, List<String> keys, JSONObject in, JSONObject result)
            throws JSONException {
        int start = 0;
        String after = in.optString("next_key", "");
        if (after.length() > 0) {
            int at = keys.indexOf(after);
            start = at < 0 ? all.size() : at + 1;
        }
        int count = in.optInt("count", 0);
        if (count <= 0) {
            count = DEFAULT_COUNT;
        }
        int end = Math.min(all.size(), start + count);
        if (start >= end) {
            return NO_DATA;
        }
        JSONArray msgs = new JSONArray();
        for (int i = start; i < end; i++) {
            msgs.put(all.get(i));
        }
        result.put("msgs", msgs);
        if (end < all.size()) {
            result.put("nextKey", keys.get(end - 1));
        }
        return 0;
    }

    private static int syncBatch(Store.User me, JSONObject in, JSONObject result) throws JSONException {
        JSONArray uids = in.optJSONArray("uids");
        if (uids == null) {
            return BAD_PARAM;
        }
        int count = in.optInt("count", 0);
        if (count <= 0) {
            count = DEFAULT_COUNT;
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            JSONArray pair = uids.optJSONArray(i);
            if (pair == null || pair.length() < 1) {
                continue;
            }
            String uid = pair.optString(0);
            long lastMsgId = pair.optLong(1, 0);
            List<Store.Message> msgs = MessageService.conversation(me.key, Ids.key(uid));
            int from = 0;
            for (int k = 0; k < msgs.size(); k++) {
                if (msgs.get(k).uuid == lastMsgId) {
                    from = k + 1;
                }
            }
            int first = Math.max(from, msgs.size() - count);
            JSONArray list = new JSONArray();
            for (int k = msgs.size() - 1; k >= first; k--) {
                JSONObject j = p2pMessage(msgs.get(k));
                if (j != null) {
                    list.put(j);
                }
            }
            JSONObject item = new JSONObject();
            item.put("uid", uid);
            item.put("next_key", first > from ? msgs.get(first).uuid + "_" + msgs.get(first).timeMs : "");
            item.put("msgs", list);
            items.put(item);
        }
        result.put("items", items);
        result.put("timestamp", ImServer.now() / 1000);
        result.put("actor", me.key);
        return 0;
    }

    // ---- the cloud message shape ----

    private static final int KIND_CUSTOM = 4;

    /** A stored P2P message as a cloud message: uuid, from, time (s), type and its msg pairs. */
    static JSONObject p2pMessage(Store.Message m) throws JSONException {
        MessageBody body = Codec.decode(MessageBody.class, m.body);
        if (body == null || body.getMessageList() == null) {
            return null;
        }
        JSONObject j = new JSONObject();
        j.put("uuid", m.uuid);
        j.put("from", m.fromKey);
        j.put("time", m.timeMs / 1000);
        JSONArray pairs = new JSONArray();
        for (MsgItem item : body.getMessageList()) {
            String text = item.getData() == null ? "" : new String(item.getData(), StandardCharsets.UTF_8);
            int sub = item.getSubType();
            if (sub == 0 || sub == 2) {
                pairs.put(new JSONArray().put("T").put(text));
            } else if (sub == 1 || sub == 4) {
                pairs.put(new JSONArray().put("P").put(text));
            } else if (sub == 8) {
                pairs.put(new JSONArray().put("G").put(text));
            } else {
                Object content;
                try {
                    content = new JSONObject(text);
                } catch (JSONException e) {
                    content = new JSONObject().put("content", text);
                }
                j.put("type", KIND_CUSTOM << 24);
                j.put("msg", content);
                return j;
            }
        }
        j.put("type", 0);
        j.put("msg", pairs);
        return j;
    }

    static JSONObject tribeMessage(Store.TribeMessage m) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("uuid", m.uuid);
        j.put("from", m.fromKey);
        // the tribe history parser takes each message's sender from fromid
        j.put("fromid", m.fromKey);
        j.put("time", m.timeMs / 1000);
        j.put("type", 0);
        JSONObject pushed = new JSONObject(m.pushJson);
        JSONArray pairs = pushed.optJSONArray("msgContent");
        if (pairs == null) {
            pairs = new JSONArray().put(new JSONArray().put("T").put(m.content == null ? "" : m.content));
        }
        j.put("msg", pairs);
        return j;
    }
}
