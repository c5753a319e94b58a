package standin.http;

/*
 * Stand-in HTTP servers: the cloud sync API (imcloud/...): recent contacts and their last
 * messages, deleting recent (shop) contacts, P2P / group / tribe history, batch history, the sync
 * state and the sync password. The data is the IM stand-in's (the same cloud sub-commands that
 * reach it over the socket, through standin.inet.HttpLink); this side turns the form fields into
 * the sub-command's JSON and its answer into the HTTP form ("retCode", the HTTP field names).
 */

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.inet.HttpLink;

final class CloudApi {

    /** the sync key or token is missing or not the account's: the client fetches a new one */
    private static final int TOKEN_INVALID = 51001;
    private static final int BAD_PARAM = 50006;

    private CloudApi() {
    }

    static void serve(Call c) throws IOException {
        try {
            String p = c.path.substring("/imcloud/".length());
            int cmd = command(p);
            if (cmd < 0) {
                return;
            }
            String actor = c.param("actor", "");
            if (!Auth.cloudActor(c, actor)) {
                c.json(new JSONObject().put("retCode", TOKEN_INVALID));
                return;
            }
            JSONObject in;
            try {
                in = request(c, p);
            } catch (NumberFormatException e) {
                c.json(new JSONObject().put("retCode", BAD_PARAM));
                return;
            }
            String answer = HttpLink.cloud(actor, cmd, in.toString());
            if (answer == null) {
                c.json(new JSONObject().put("retCode", BAD_PARAM));
                return;
            }
            JSONObject out = new JSONObject(answer);
            JSONObject http = new JSONObject().put("retCode", out.getInt("code"));
            JSONObject result = out.optJSONObject("result");
            if (result != null) {
                http.put("result", p.equals("chat/log/rcntlog") ? lastMessages(result, actor) : shape(p, result, actor));
            }
            c.json(http);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int command(String p) {
        if (p.equals("contact/recent")) {
            return 4100;
        } else if (p.equals("contact/delrcnt")) {
            return 4102;
        } else if (p.equals("contact/delshoprcnt")) {
            return 4103;
        } else if (p.startsWith("chat/log/binary") || p.startsWith("chat/log/group")) {
            return 4098;
        } else if (p.startsWith("tribe/log")) {
            return 4104;
        } else if (p.equals("chat/log/batchex") || p.equals("chat/log/rcntlog")) {
            return 4106;
        } else if (p.equals("auth/chat/setQStat")) {
            return 8193;
        } else if (p.equals("auth/chat/getQStat")) {
            return 8194;
        } else if (p.equals("auth/chat/authQPwd")) {
            return 8195;
        }
        return -1;
    }

    /** The sub-command's JSON from the form: numbers as numbers, id lists as arrays, next_key. */
    private static JSONObject request(Call c, String p) throws JSONException {
        JSONObject in = new JSONObject();
        for (Map.Entry<String, java.util.List<String>> e : c.params.entrySet()) {
            String k = e.getKey();
            String v = e.getValue().get(0);
            if (k.equals("count") || k.equals("btime") || k.equals("etime") || k.equals("now")) {
                in.put(k, Long.parseLong(v.trim()));
            } else if (k.equals("optype")) {
                in.put(k, "auto".equals(v) || "1".equals(v) ? 1 : 0);
            } else if (k.equals("nextkey")) {
                in.put("next_key", v);
            } else if (k.equals("uids")) {
                in.put(k, v.startsWith("[") ? new JSONArray(v) : list(v));
            } else {
                in.put(k, v);
            }
        }
        if (p.equals("contact/delshoprcnt")) {
            in.put("uids", list(c.param("uid", "")));
        } else if (p.endsWith("/fast")) {
            in.put("optype", 1);
        } else if (p.equals("chat/log/rcntlog")) {
            JSONArray pairs = new JSONArray();
            JSONArray uids = in.optJSONArray("uids");
            for (int i = 0; uids != null && i < uids.length(); i++) {
                pairs.put(new JSONArray().put(uids.getString(i)).put(0));
            }
            in.put("uids", pairs).put("count", 1);
        }
        return in;
    }

    private static JSONArray list(String commaJoined) {
        JSONArray a = new JSONArray();
        for (String s : commaJoined.split(",")) {
            if (s.trim().length() > 0) {
                a.put(s.trim());
            }
        }
        return a;
    }

    /** Recent contacts as cntId with the time of the last message sent (cntSnd) or received (cntRcv); batch items as msgs with nextKey. */
    private static JSONObject shape(String p, JSONObject result, String actor) throws JSONException {
        if (p.equals("contact/recent")) {
            JSONArray cnts = new JSONArray();
            JSONArray items = result.getJSONArray("cnts");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                boolean sent = item.optString("from").equals(actor);
                cnts.put(new JSONObject().put("cntId", item.getString("uid")).put(sent ? "cntSnd" : "cntRcv",
                        item.getLong("time")));
            }
            result.put("cnts", cnts);
        } else if (p.equals("chat/log/batchex")) {
            JSONArray msgs = new JSONArray();
            JSONArray items = result.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                item.put("nextKey", item.remove("next_key"));
                msgs.put(item);
            }
            result.remove("items");
            result.put("msgs", msgs);
        }
        return result;
    }

    /** The newest message of each contact, with the contact as its uid. */
    private static JSONObject lastMessages(JSONObject result, String actor) throws JSONException {
        JSONArray msgs = new JSONArray();
        JSONArray items = result.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray list = item.getJSONArray("msgs");
            if (list.length() > 0) {
                msgs.put(list.getJSONObject(0).put("uid", item.getString("uid")));
            }
        }
        return new JSONObject().put("actor", actor).put("msgs", msgs);
    }
}
