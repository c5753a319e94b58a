package standin.http;

/*
 * Stand-in HTTP servers: the account API: own and contacts' profiles (get, list, update, avatar),
 * user settings (PC-online notify / push, hot-buy, tribe message block flags), the online status
 * query, the child account routing query, notification subscriptions, shop coupons and the captcha
 * of a check-code session.
 */

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.inet.HttpLink;
import standin.inet.ImServer;

final class AccountApi {

    private static final int NOT_FOUND = 404;
    private static final int FORBIDDEN = 403;
    private static final int BAD_PARAM = 406;
    private static final String[] SETTINGS = {"receiveWwPcOL", "pushWwPcOL", "hotBuy", "logis"};
    private static final String TRIBE_FLAGS = "tribeRecvFlags";

    private AccountApi() {
    }

    static void serve(Call c) throws IOException {
        try {
            String p = c.path;
            if (p.endsWith("/mullidstatus.aw")) {
                status(c);
            } else if (p.endsWith("/getRealCid.aw")) {
                route(c);
            } else if (p.equals("/api/user/updateSetting.json")) {
                setting(c);
            } else if (p.equals("/api/authcheck/getCaptcha.json")) {
                Captcha.serve(c);
            } else {
                String me = Auth.webUser(c, "userId", "uid");
                if (me == null) {
                    c.code(Auth.TOKEN_INVALID, "token invalid");
                } else if (p.equals("/api/user/getUser.json")) {
                    getUser(c, me);
                } else if (p.equals("/api/profile/getUserInfo.json")) {
                    getUserInfo(c);
                } else if (p.equals("/api/profile/getUserList.json")) {
                    getUserList(c);
                } else if (p.equals("/api/profile/updateProfile.json")) {
                    update(c, me);
                } else if (p.equals("/api/profile/uploadAvatar.json")) {
                    avatar(c, me);
                } else if (p.endsWith("/typelist.json")) {
                    typeList(c, me);
                } else if (p.endsWith("subscribe.json")) {
                    subscribe(c, me, !p.endsWith("unsubscribe.json"));
                } else if (p.equals("/api/bonus/getBonus.json")) {
                    bonus(c, me);
                } else if (p.equals("/api/bonus/applyBonus.json")) {
                    applyBonus(c, me);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key a user is kept under: the one of the IM stand-in, or the id in cntaobao form. */
    static String key(String id) {
        String known = HttpLink.known(id);
        return known != null ? known : com.alibaba.mobileim.channel.util.AccountUtils.hupanIdToTbId(id);
    }

    /** The profile of a user the IM stand-in knows, made at the first request naming it; else null. */
    static Data.Profile profile(String id) {
        String key = HttpLink.known(id);
        if (key == null) {
            return null;
        }
        Data.Profile p = Data.PROFILES.get(key);
        if (p == null) {
            p = new Data.Profile(key);
            p.name = com.alibaba.mobileim.channel.util.AccountUtils.getShortUserID(key);
            p.settings.put("receiveWwPcOL", 1);
            p.settings.put("pushWwPcOL", 0);
            p.settings.put("hotBuy", 0);
            p.settings.put("logis", 0);
            Data.PROFILES.put(key, p);
        }
        return p;
    }

    /** The fields every profile answer has. */
    private static JSONObject profileJson(Data.Profile p) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("user_nick", p.key);
        j.put("name", p.name);
        j.put("avatar", p.avatar);
        j.put("signature", p.signature);
        if (p.gender != null) {
            j.put("gender", p.gender);
        }
        j.put("region", region(p));
        j.put("bg_image", p.bgImage);
        return j;
    }

    /** The region shown for an address: its province, city and district, or else its country. */
    private static String region(Data.Profile p) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {p.province, p.city, p.district}) {
            if (part.length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(part);
            }
        }
        return sb.length() > 0 ? sb.toString() : p.country;
    }

    private static JSONObject ownJson(Data.Profile p) throws JSONException {
        JSONObject j = profileJson(p);
        j.put("country", p.country);
        j.put("province", p.province);
        j.put("city", p.city);
        j.put("district", p.district);
        j.put("verify_flag", p.verifyFlag);
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, Integer> e : p.settings.entrySet()) {
            settings.put(e.getKey(), e.getValue());
        }
        JSONObject flags = new JSONObject();
        for (Map.Entry<Long, Integer> e : p.tribeFlags.entrySet()) {
            flags.put(String.valueOf(e.getKey()), e.getValue());
        }
        settings.put(TRIBE_FLAGS, flags);
        j.put("settings", settings);
        return j;
    }

    // ---- profiles ----

    /** uid empty: the caller's own profile with its settings; else that user's profile. */
    private static void getUser(Call c, String me) throws IOException, JSONException {
        String uid = c.param("uid", "");
        if (uid.length() == 0) {
            c.data(ownJson(profile(me)));
            return;
        }
        Data.Profile p = profile(uid);
        if (p == null) {
            c.code(NOT_FOUND, "no such user");
        } else {
            c.data(profileJson(p));
        }
    }

    private static void getUserInfo(Call c) throws IOException, JSONException {
        Data.Profile p = profile(c.param("uid", ""));
        if (p == null) {
            c.code(NOT_FOUND, "no such user");
            return;
        }
        JSONObject j = profileJson(p);
        j.put("ext_sp", new JSONObject().put("bg_image", p.bgImage));
        c.data(j);
    }

    /** uids: ids each followed by a comma; users unknown to the server are left out. */
    private static void getUserList(Call c) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (String id : c.param("uids", "").split(",")) {
            Data.Profile p = id.trim().length() == 0 ? null : profile(id.trim());
            if (p != null) {
                list.put(profileJson(p));
            }
        }
        c.data(list);
    }

    private static void update(Call c, String me) throws IOException, JSONException {
        Data.Profile p = profile(me);
        String name = c.param("name");
        if (name != null) {
            if (name.trim().length() == 0) {
                c.code(BAD_PARAM, "empty name");
                return;
            }
            p.name = name;
        }
        if ("1".equals(c.param("clear_signature"))) {
            p.signature = "";
        }
        p.signature = c.param("signature", p.signature);
        String gender = c.param("gender");
        if (gender != null) {
            if (!gender.equals("男") && !gender.equals("女") && !gender.equals("保密")) {
                c.code(BAD_PARAM, "bad gender");
                return;
            }
            p.gender = gender;
        }
        p.country = c.param("country", p.country);
        p.province = c.param("province", p.province);
        p.city = c.param("city", p.city);
        p.district = c.param("district", p.district);
        p.bgImage = c.param("bg_image", p.bgImage);
        String verify = c.param("verify_flag");
        if (verify != null) {
            p.verifyFlag = "1".equals(verify) ? 1 : 0;
        }
        c.data(ownJson(p));
    }

    private static void avatar(Call c, String me) throws IOException, JSONException {
        Call.Part image = c.files.get("image");
        if (image == null || image.data.length == 0) {
            c.code(BAD_PARAM, "no image");
            return;
        }
        Data.StoredFile f = FileApi.storePublic(image.fileName, FileApi.mimeOf(image.fileName), image.data);
        Data.Profile p = profile(me);
        p.avatar = c.url(FileApi.publicPath(f));
        c.data(new JSONObject().put("url", p.avatar));
    }

    // ---- settings ----

    /**
     * Three forms: signed (user_id, uniqkey, sign) for the tribe receive flags; with a web token
     * (userId, settingKey, settingValue); and plain (user_id, setting_key, setting_value), which is
     * taken from an account that is on line.
     */
    private static void setting(Call c) throws IOException, JSONException {
        String me;
        String key;
        String value;
        if (c.param("sign") != null) {
            me = Auth.signUser(c);
            key = c.param("setting_key");
            value = c.param("tribe_value");
        } else if (c.param("wx_web_token") != null) {
            me = Auth.webUser(c, "userId");
            key = c.param("settingKey");
            value = c.param("settingValue");
        } else {
            String user = c.param("user_id", "");
            me = user.length() > 0 && ImServer.isOnline(user) ? HttpLink.known(user) : null;
            key = c.param("setting_key");
            value = c.param("setting_value");
        }
        if (me == null) {
            c.code(Auth.TOKEN_INVALID, "token invalid");
            return;
        }
        Data.Profile p = profile(me);
        int v;
        try {
            v = Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            c.code(BAD_PARAM, "bad value");
            return;
        }
        if (TRIBE_FLAGS.equals(key) && c.param("sign") != null) {
            long tid = c.number("tribe_id", -1);
            if (tid < 0 || (v != 0 && v != 1)) {
                c.code(BAD_PARAM, "bad tribe flag");
                return;
            }
            p.tribeFlags.put(tid, v);
            c.data(new JSONObject().put("tribe_id", tid).put("tribe_value", v));
            return;
        }
        for (String known : SETTINGS) {
            if (known.equals(key)) {
                p.settings.put(key, v);
                c.data(new JSONObject().put("settingKey", key).put("settingValue", v));
                return;
            }
        }
        c.code(BAD_PARAM, "unknown setting");
    }

    // ---- account prefix of an app ----

    /**
     * {"prefix": p} for the app key given: 8 letters computed from the key, kept once handed out,
     * and another app key's prefix never; 404 without a key.
     */
    static void prefix(Call c) throws IOException {
        String appKey = c.param("appkey", "");
        if (appKey.length() == 0) {
            c.status(NOT_FOUND);
            return;
        }
        String prefix = Data.PREFIXES.get(appKey);
        if (prefix == null) {
            long h = appKey.hashCode() & 0xffffffffL;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0, x = (int) (h % 1000003); i < 8; i++, x = x * 31 + 7) {
                    sb.append((char) ('a' + ((x & 0x7fffffff) % 26)));
                }
                prefix = sb.toString();
                h++;
            } while (Data.PREFIXES.containsValue(prefix));
            Data.PREFIXES.put(appKey, prefix);
        }
        try {
            c.json(new JSONObject().put("prefix", prefix));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- online status and routing ----

    /** uids joined by ';'; one "status[i]=s;" per id, i counted from beginnum, s 1 on line else 0. */
    private static void status(Call c) throws IOException {
        long begin = c.number("beginnum", 0);
        StringBuilder sb = new StringBuilder();
        String[] ids = c.param("uids", "").split(";");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].trim().length() == 0) {
                continue;
            }
            boolean online = ImServer.isOnline(ids[i].trim());
            sb.append("status[").append(begin + i).append("]=").append(online ? 1 : 0).append(';');
        }
        c.text(sb.toString());
    }

    /**
     * Which account a buyer (fromId) talking to a shop (toId) is sent to: the child account it was
     * sent to before while that is on line, else the on-line child account with the fewest buyers,
     * else the shop's main account; "cntaobaounknown" for an account the server does not know.
     */
    private static void route(Call c) throws IOException {
        String to = c.param("toId", "");
        String from = c.param("fromId", "");
        String main = HttpLink.known(to);
        String cid;
        if (main == null) {
            cid = "cntaobaounknown";
        } else if (main.indexOf(':') >= 0) {
            cid = main;
        } else {
            List<String> children = HttpLink.onlineChildren(main);
            String routeKey = from + "/" + main;
            cid = Data.ROUTES.get(routeKey);
            if (cid == null || !children.contains(cid)) {
                cid = null;
                int fewest = Integer.MAX_VALUE;
                for (String child : children) {
                    int n = 0;
                    for (String assigned : Data.ROUTES.values()) {
                        n += assigned.equals(child) ? 1 : 0;
                    }
                    if (n < fewest) {
                        fewest = n;
                        cid = child;
                    }
                }
                if (cid != null) {
                    Data.ROUTES.put(routeKey, cid);
                } else {
                    cid = main;
                }
            }
        }
        c.text("var realCid='" + cid + "';");
    }

    // ---- subscriptions ----

    private static boolean subscribed(Data.Profile p, Data.SubType t) {
        Boolean b = p.subscriptions.get(t.id);
        return b != null ? b : t.subscribedByDefault;
    }

    private static JSONObject typeJson(Data.Profile p, Data.SubType t) throws JSONException {
        int members = 0;
        for (Data.Profile other : Data.PROFILES.values()) {
            members += subscribed(other, t) ? 1 : 0;
        }
        JSONObject j = new JSONObject();
        j.put("id", t.id);
        j.put("pid", t.pid);
        j.put("title", t.title);
        j.put("logoUrl", t.logoUrl);
        j.put("desc", t.desc);
        j.put("unReadFlag", 0);
        j.put("templateType", t.templateType);
        j.put("sort", t.sort);
        j.put("canUninstall", t.canUninstall);
        j.put("child", t.pid != 0);
        j.put("subscribed", subscribed(p, t));
        j.put("membercount", members);
        j.put("is_new", !p.seenTypes.contains(t.id));
        return j;
    }

    private static void typeList(Call c, String me) throws IOException, JSONException {
        Data.Profile p = profile(me);
        JSONArray list = new JSONArray();
        List<Integer> shown = new ArrayList<Integer>();
        for (Data.SubType t : Data.SUB_TYPES.values()) {
            list.put(typeJson(p, t));
            shown.add(t.id);
        }
        p.seenTypes.addAll(shown);
        c.data(list);
    }

    private static void subscribe(Call c, String me, boolean on) throws IOException, JSONException {
        Data.SubType t = Data.SUB_TYPES.get((int) c.number("id", -1));
        if (t == null) {
            c.code(NOT_FOUND, "no such type");
            return;
        }
        if (!on && !t.canUninstall) {
            c.code(FORBIDDEN, "type can not be unsubscribed");
            return;
        }
        Data.Profile p = profile(me);
        p.subscriptions.put(t.id, on);
        c.data(typeJson(p, t));
    }

    // ---- coupons ----

    private static int applied(String buyer, long activityId) {
        int n = 0;
        for (Data.Ticket t : Data.TICKETS) {
            n += t.buyerKey.equals(buyer) && t.activityId == activityId ? 1 : 0;
        }
        return n;
    }

    /** uid: the seller; what the seller offers (with what the buyer may still take) and what the buyer took. */
    private static void bonus(Call c, String me) throws IOException, JSONException {
        String seller = key(c.param("uid", ""));
        JSONArray offered = new JSONArray();
        for (Data.Activity a : Data.ACTIVITIES.values()) {
            if (a.sellerKey.equals(seller)) {
                offered.put(activityJson(a).put("limit", Math.max(0, a.limit - applied(me, a.id)))
                        .put("activity_id", a.id));
            }
        }
        JSONArray taken = new JSONArray();
        for (Data.Ticket t : Data.TICKETS) {
            if (t.buyerKey.equals(me) && t.sellerKey.equals(seller)) {
                taken.put(activityJson(Data.ACTIVITIES.get(t.activityId)).put("id", t.id).put("buyer_nick", me));
            }
        }
        c.data(new JSONObject().put("seller_offered", offered).put("buyer_applied", taken));
    }

    private static JSONObject activityJson(Data.Activity a) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", a.id);
        j.put("seller_nick", a.sellerKey);
        j.put("discount", a.discount);
        j.put("condition", a.condition);
        j.put("start", a.start);
        j.put("end", a.end);
        return j;
    }

    private static void applyBonus(Call c, String me) throws IOException {
        Data.Activity a = Data.ACTIVITIES.get(c.number("activity_id", -1));
        if (a == null || !a.sellerKey.equals(key(c.param("uid", "")))) {
            c.code(NOT_FOUND, "no such activity");
            return;
        }
        if (applied(me, a.id) >= a.limit) {
            c.code(FORBIDDEN, "limit reached");
            return;
        }
        Data.Ticket t = new Data.Ticket();
        t.id = Data.nextId();
        t.activityId = a.id;
        t.sellerKey = a.sellerKey;
        t.buyerKey = me;
        Data.TICKETS.add(t);
        c.code(200, "ok");
    }
}
