package standin.inet;

/*
 * Stand-in IM server: app tokens, online status, logon session info, e-service mode get / update,
 * auto reply (site app request), and the misc server requests (text analysis, check-code
 * verification).
 */

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.AuthCodeReq;
import com.alibaba.mobileim.channel.itf.mimsc.AuthCodeRsp;
import com.alibaba.mobileim.channel.itf.mimsc.CascReqSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfEsSysMsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqChgstatus;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqEhelpChgSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqEhelpGetSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetToken;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspEhelpChgSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspEhelpGetSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetLogonInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetToken;
import com.alibaba.mobileim.channel.itf.mimsc.LogonSessionInfo;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MiscReqGetRequest;
import com.alibaba.mobileim.channel.itf.mimsc.MiscRspGetRequest;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MiscService {

    static final int APP_ID_PC = 6;
    private static final int TOKEN_EXPIRE_SECONDS = 24 * 3600;

    private MiscService() {
    }

    // ---- 16777222 ----

    static byte[] appToken(ImServer.Request r) {
        ImReqGetToken req = Handlers.decode(ImReqGetToken.class, r.body);
        Store.User me = r.session.user;
        int type = req.getType();
        ImRspGetToken rsp = new ImRspGetToken();
        rsp.setType(req.getType());
        rsp.setClientusedata(req.getClientusedata());
        try {
            JSONObject token = new JSONObject();
            String value = UUID.randomUUID().toString().replace("-", "");
            if (type == WXType.WXAppTokenType.webToken.getValue()) {
                token.put("wx_web_token", value);
                token.put("expire", TOKEN_EXPIRE_SECONDS);
            } else if (type == WXType.WXAppTokenType.signToken.getValue()
                    || type == WXType.WXAppTokenType.cloudSync.getValue()) {
                token.put("uniqkey", me.key + "-" + type);
                token.put("token", value);
                token.put("expire", TOKEN_EXPIRE_SECONDS);
            } else {
                rsp.setRetcode(1);
                rsp.setToken("");
                return Codec.pack(rsp);
            }
            me.appTokens.put(type, value);
            rsp.setRetcode(0);
            rsp.setToken(token.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Codec.pack(rsp);
    }

    // ---- 16777244 ----

    static byte[] changeStatus(ImServer.Request r) {
        ImReqChgstatus req = Handlers.decode(ImReqChgstatus.class, r.body);
        ImServer.Session s = r.session;
        s.status = req.getBasicStatus();
        if (s.appId == APP_ID_PC) {
            pcOnline(s, s.status != WXType.WXOnlineState.offline.getValue());
        }
        return new byte[0];
    }

    /** The other sessions of a user learn that its PC session went on or off line. */
    static void pcOnline(ImServer.Session pc, boolean online) {
        ImNtfTribe n = new ImNtfTribe();
        n.setOperation(WXType.WXTribeOperation.PCOnlineStatusNotify.name());
        n.setData(online ? "1" : "0");
        ImServer.pushUser(pc.user, pc, pc.user.key, TribeService.CMD_PUSH_TRIBE, Codec.pack(n), ImServer.bizOther());
    }

    // ---- 67108865 ----

    /** The account's other logged-in sessions. */
    static byte[] logonInfo(ImServer.Request r) {
        ArrayList<LogonSessionInfo> list = new ArrayList<LogonSessionInfo>();
        for (ImServer.Session s : ImServer.liveSessions(r.session.user)) {
            if (s == r.session) {
                continue;
            }
            LogonSessionInfo i = new LogonSessionInfo();
            i.setAppId((byte) s.appId);
            i.setDevtype(s.conn.devtype);
            i.setStatus(s.status);
            i.setExtraFlag((byte) 0);
            i.setVersion(s.conn.cliVersion == null ? "" : s.conn.cliVersion);
            i.setRemark(s.conn.osType == null ? "" : s.conn.osType);
            list.add(i);
        }
        ImRspGetLogonInfo rsp = new ImRspGetLogonInfo();
        rsp.setRetcode((byte) 0);
        rsp.setSessionList(list);
        return rsp.packData();
    }

    // ---- 16777345 / 16777332 ----

    static byte[] eserviceGet(ImServer.Request r) {
        Handlers.unpacked(new ImReqEhelpGetSrvMode().unpackData(r.body));
        Store.User me = r.session.user;
        ImRspEhelpGetSrvMode rsp = new ImRspEhelpGetSrvMode();
        rsp.setUid(me.id);
        rsp.setRetcode((byte) 0);
        rsp.setOnServer(me.eserviceStatus);
        rsp.setTimestamp(me.eserviceStamp);
        return rsp.packData();
    }

    static byte[] eserviceChange(ImServer.Request r) {
        ImReqEhelpChgSrvMode req = new ImReqEhelpChgSrvMode();
        Handlers.unpacked(req.unpackData(r.body));
        Store.User me = r.session.user;
        ImRspEhelpChgSrvMode rsp = new ImRspEhelpChgSrvMode();
        rsp.setUid(req.getUid());
        rsp.setFid(req.getFid());
        if (req.getUid() != null && !me.key.equals(Ids.key(req.getUid()))) {
            // a user changes only its own mode
            rsp.setRetcode((byte) 1);
            rsp.setOnServer(me.eserviceStatus);
            rsp.setTimestamp(me.eserviceStamp);
            return rsp.packData();
        }
        me.eserviceStatus = req.getStatus();
        me.eserviceStamp = ImServer.now() / 1000;
        rsp.setRetcode((byte) 0);
        rsp.setOnServer(me.eserviceStatus);
        rsp.setTimestamp(me.eserviceStamp);
        // the account's other sessions learn the new mode
        ImNtfEsSysMsg n = new ImNtfEsSysMsg();
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("timestamp", String.valueOf(me.eserviceStamp));
        info.put("onService", String.valueOf(me.eserviceStatus));
        n.setType((byte) 0);
        n.setInfo(info);
        ImServer.pushUser(me, r.session, me.key, 16908355, n.packData(), ImServer.bizOther());
        return rsp.packData();
    }

    // ---- 301991425 ----

    /** A buyer asks for the seller's auto reply: the seller's reply text is sent to the buyer as a message. */
    static byte[] autoReply(ImServer.Request r) {
        CascReqSiteApp req = new CascReqSiteApp();
        Handlers.unpacked(req.unpackData(r.body));
        CascRspSiteApp rsp = new CascRspSiteApp();
        rsp.setSite(req.getSite());
        rsp.setAppid(req.getAppid());
        rsp.setReqData(req.getReqData());
        try {
            JSONObject q = new JSONObject(req.getReqData() == null ? "{}" : req.getReqData());
            String buyer = Ids.key(q.optString("fromId", r.session.user.id));
            Store.User seller = ImServer.USERS.get(Ids.key(q.optString("toId", "")));
            JSONObject out = new JSONObject();
            if (seller != null && !ImServer.isEmpty(seller.autoReply) && !ImServer.isEmpty(buyer)) {
                long msgId = ImServer.nextSeq();
                MsgItem item = new MsgItem();
                item.setSubType((byte) 0);
                item.setData(seller.autoReply.getBytes(StandardCharsets.UTF_8));
                ArrayList<MsgItem> items = new ArrayList<MsgItem>();
                items.add(item);
                MessageBody body = new MessageBody();
                body.setMessageList(items);
                MessageService.deliver(seller, null, buyer, msgId, seller.nick, Codec.pack(body), r.bizId,
                        MessageService.TYPE_MESSAGE);
                out.put("replied", true);
                out.put("msgId", msgId);
            } else {
                out.put("replied", false);
            }
            rsp.setRetcode((byte) 0);
            rsp.setRspData(out.toString());
        } catch (JSONException e) {
            rsp.setRetcode((byte) 1);
            rsp.setRspData("");
        }
        return rsp.packData();
    }

    // ---- 50331649 ----

    static byte[] misc(ImServer.Request r) {
        MiscReqGetRequest req = Handlers.decode(MiscReqGetRequest.class, r.body);
        MiscRspGetRequest rsp = new MiscRspGetRequest();
        rsp.setReqId(req.getReqId());
        rsp.setServerType(req.getServerType());
        if ("split_word".equals(req.getMethod())) {
            rsp.setRetcode(0);
            rsp.setResult(splitWords(req.getData()).getBytes(StandardCharsets.UTF_8));
        } else if ("authcode_check".equals(req.getMethod())) {
            AuthCodeReq check = Codec.decode(AuthCodeReq.class, req.getData());
            if (check == null) {
                throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
            }
            boolean ok = MessageService.verifyCheck(check.getSessionId(), check.getAuthCode());
            AuthCodeRsp result = new AuthCodeRsp();
            result.setSessionId(check.getSessionId());
            result.setAuthCode(check.getAuthCode());
            rsp.setRetcode(ok ? 0 : 1);
            rsp.setResult(Codec.pack(result));
        } else {
            rsp.setRetcode(1);
            rsp.setResult(new byte[0]);
        }
        return Codec.pack(rsp);
    }

    /**
     * Splits the text of a text-analysis request into tokens: runs of letters or digits, and each
     * ideograph alone. Each token's candidates are the token itself and, for mixed case, its lower
     * case form.
     */
    static String splitWords(byte[] data) {
        try {
            String text = data == null ? "" : new JSONObject(new String(data, StandardCharsets.UTF_8))
                    .optString("text", "");
            JSONObject out = new JSONObject();
            ArrayList<String> tokens = new ArrayList<String>();
            StringBuilder run = new StringBuilder();
            for (int i = 0; i < text.length();) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                if (Character.isIdeographic(cp)) {
                    flush(run, tokens);
                    tokens.add(new String(Character.toChars(cp)));
                } else if (Character.isLetterOrDigit(cp)) {
                    run.appendCodePoint(cp);
                } else {
                    flush(run, tokens);
                }
            }
            flush(run, tokens);
            if (tokens.isEmpty()) {
                out.put("successed", false);
                out.put("exceptionDesc", "no words in text");
                return out.toString();
            }
            JSONArray values = new JSONArray();
            for (String t : tokens) {
                JSONArray candidates = new JSONArray().put(t);
                if (!t.toLowerCase().equals(t)) {
                    candidates.put(t.toLowerCase());
                }
                values.put(new JSONObject().put("token", t).put("candidates", candidates));
            }
            out.put("successed", true);
            out.put("returnValue", values);
            return out.toString();
        } catch (JSONException e) {
            return "{\"successed\":false,\"exceptionDesc\":\"bad request\"}";
        }
    }

    private static void flush(StringBuilder run, ArrayList<String> tokens) {
        if (run.length() > 0) {
            tokens.add(run.toString());
            run.setLength(0);
        }
    }
}
