/*
 * Each handler decodes its request with Handlers.decode and uses memberRoom to check that the room
 * exists and the caller is a member; a failure is written into a one-element code array. It then
 * changes the room kept in ImServer.ROOMS and returns the packed response. Member and message
 * changes are numbered with stamp, whose result is always above the old value and at least the
 * current time in seconds, so info can return only the members or messages newer than the times a
 * client supplies. Members who cannot be pushed to get a JSON entry in their offline queue
 * instead, and a room whose last member leaves is removed.
 */
package standin.inet;

/*
 * Stand-in IM server: multi-person chat rooms (mpcsc): create, invite, info, send, exit and the
 * room list, with the room notifications (created 218234881, new message 218234885, member
 * change 218235137), kept offline for members not logged in.
 */

import com.alibaba.mobileim.channel.itf.mpcsc.MpcsMessage;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfMessage;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfUsersts;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqExitroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqGetroominfo;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqInviteroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqSendMsg;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspExitroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspGetroominfo;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspInviteroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspRoomidlist;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspSendMsg;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomInfo;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoomService {

    static final int CMD_PUSH_CREATED = 218234881;
    static final int CMD_PUSH_MESSAGE = 218234885;
    static final int CMD_PUSH_MEMBER = 218235137;
    private static final int OFFLINE_ROOM = 2;
    /** member change types of 218235137 */
    static final byte MEMBER_JOINED = 0;
    static final byte MEMBER_LEFT = 1;

    private static final byte OK = 0;
    private static final byte NO_ROOM = 1;
    private static final byte NOT_MEMBER = 2;
    private static final byte NOBODY_ADDED = 3;

    private RoomService() {
    }

    private static long stamp(long old) {
        return Math.max(old + 1, ImServer.now() / 1000);
    }

    // ---- 218103809 ----

    static byte[] create(ImServer.Request r) {
        MpcsReqCreateroom req = Handlers.decode(MpcsReqCreateroom.class, r.body);
        Store.User me = r.session.user;
        Store.Room room = new Store.Room();
        room.roomId = "room" + (ImServer.sNextRoom++);
        room.name = req.getRoomName() == null ? "" : req.getRoomName();
        room.creatorKey = me.key;
        room.members.put(me.key, me.nick);
        if (req.getContactList() != null) {
            for (RoomUserInfo u : req.getContactList()) {
                String key = u == null ? null : Ids.key(u.getUserId());
                if (key != null && !room.members.containsKey(key)) {
                    MessageService.userFor(key);
                    room.members.put(key, u.getNickName());
                }
            }
        }
        room.memberTimes = stamp(0);
        ImServer.ROOMS.put(room.roomId, room);
        for (String key : room.members.keySet()) {
            if (!key.equals(me.key)) {
                notifyCreated(ImServer.USERS.get(key), room);
            }
        }
        MpcsRspCreateroom rsp = new MpcsRspCreateroom();
        rsp.setRetcode(OK);
        rsp.setRoomId(room.roomId);
        rsp.setInfo(info(room, 0, 0));
        rsp.setRetmsg("");
        return Codec.pack(rsp);
    }

    private static ArrayList<RoomUserInfo> members(Store.Room room) {
        ArrayList<RoomUserInfo> list = new ArrayList<RoomUserInfo>();
        for (Map.Entry<String, String> e : room.members.entrySet()) {
            RoomUserInfo u = new RoomUserInfo();
            u.setUserId(Ids.client(e.getKey()));
            u.setNickName(e.getValue() == null ? Ids.client(e.getKey()) : e.getValue());
            list.add(u);
        }
        return list;
    }

    /** Room info with the members when they changed after memberTimes, the messages after msgTimes. */
    private static RoomInfo info(Store.Room room, long msgTimes, long memberTimes) {
        RoomInfo i = new RoomInfo();
        i.setRoomName(room.name);
        i.setPassword("");
        i.setMemberTimes(room.memberTimes);
        i.setMemberList(memberTimes < room.memberTimes ? members(room) : new ArrayList<RoomUserInfo>());
        i.setLastMsgTimes(room.lastMsgTimes);
        i.setMsgTimes(room.msgTimes);
        ArrayList<MpcsMessage> msgs = new ArrayList<MpcsMessage>();
        for (Store.RoomMessage m : room.messages) {
            if (m.seq > msgTimes) {
                MpcsMessage mm = new MpcsMessage();
                mm.setFromId(Ids.client(m.fromKey));
                mm.setType(m.type);
                mm.setMessage(m.message);
                mm.setSendTime(m.sendTime);
                mm.setMsgId(m.msgId);
                msgs.add(mm);
            }
        }
        i.setMessages(msgs);
        return i;
    }

    private static void notifyCreated(Store.User u, Store.Room room) {
        if (u == null) {
            return;
        }
        MpcsNtfCreateroom n = new MpcsNtfCreateroom();
        n.setRoomId(room.roomId);
        n.setCreater(Ids.client(room.creatorKey));
        n.setInfo(info(room, 0, 0));
        if (!ImServer.pushUser(u, null, room.roomId, CMD_PUSH_CREATED, Codec.pack(n), ImServer.bizOther())) {
            try {
                JSONObject j = new JSONObject();
                j.put("type", 1);
                j.put("creater", Ids.client(room.creatorKey));
                j.put("memberTimes", room.memberTimes);
                JSONArray list = new JSONArray();
                for (RoomUserInfo m : members(room)) {
                    list.put(new JSONObject().put("userid", m.getUserId()).put("nickname", m.getNickName()));
                }
                j.put("memberList", list);
                offline(u, room, j);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void offline(Store.User u, Store.Room room, JSONObject j) {
        u.offline.add(MessageService.offline(ImServer.nextSeq(), OFFLINE_ROOM, room.roomId, null,
                j.toString().getBytes(StandardCharsets.UTF_8), ImServer.bizOther(), ImServer.now()));
    }

    private static Store.Room memberRoom(Store.User me, String roomId, byte[] code) {
        Store.Room room = roomId == null ? null : ImServer.ROOMS.get(roomId);
        if (room == null) {
            code[0] = NO_ROOM;
            return null;
        }
        if (!room.members.containsKey(me.key)) {
            code[0] = NOT_MEMBER;
            return null;
        }
        return room;
    }

    // ---- 218103815 ----

    static byte[] invite(ImServer.Request r) {
        MpcsReqInviteroom req = Handlers.decode(MpcsReqInviteroom.class, r.body);
        Store.User me = r.session.user;
        byte[] code = {OK};
        Store.Room room = memberRoom(me, req.getRoomId(), code);
        MpcsRspInviteroom rsp = new MpcsRspInviteroom();
        rsp.setRoomId(req.getRoomId());
        rsp.setRetmsg("");
        ArrayList<RoomUserInfo> added = new ArrayList<RoomUserInfo>();
        if (room != null && req.getUserIds() != null) {
            for (RoomUserInfo u : req.getUserIds()) {
                String key = u == null ? null : Ids.key(u.getUserId());
                if (key != null && !room.members.containsKey(key)) {
                    MessageService.userFor(key);
                    room.members.put(key, u.getNickName());
                    added.add(u);
                }
            }
            if (added.isEmpty()) {
                code[0] = NOBODY_ADDED;
            } else {
                room.memberTimes = stamp(room.memberTimes);
                for (RoomUserInfo u : added) {
                    String key = Ids.key(u.getUserId());
                    notifyCreated(ImServer.USERS.get(key), room);
                    memberChange(room, key, u.getNickName(), me.key, MEMBER_JOINED, req.getRemark(), key);
                }
            }
        }
        rsp.setRetcode(code[0]);
        rsp.setUserIds(added);
        rsp.setMemberTimes(room == null ? 0 : room.memberTimes);
        return Codec.pack(rsp);
    }

    /** Tells the members (but one) that a member joined or left. */
    private static void memberChange(Store.Room room, String whoKey, String nick, String inviterKey, byte type,
            String remark, String except) {
        MpcsNtfUsersts n = new MpcsNtfUsersts();
        n.setRoomId(room.roomId);
        n.setFromId(Ids.client(whoKey));
        n.setNickName(nick == null ? Ids.client(whoKey) : nick);
        n.setInviter(inviterKey == null ? "" : Ids.client(inviterKey));
        n.setType(type);
        n.setMemberTimes(room.memberTimes);
        n.setRemark(remark == null ? "" : remark);
        byte[] data = Codec.pack(n);
        for (String key : room.members.keySet()) {
            if (!key.equals(except) && !key.equals(inviterKey)) {
                Store.User u = ImServer.USERS.get(key);
                if (!ImServer.pushUser(u, null, room.roomId, CMD_PUSH_MEMBER, data, ImServer.bizOther())
                        && u != null) {
                    try {
                        offline(u, room, new JSONObject().put("type", 0));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    // ---- 218103812 ----

    static byte[] info(ImServer.Request r) {
        MpcsReqGetroominfo req = Handlers.decode(MpcsReqGetroominfo.class, r.body);
        byte[] code = {OK};
        Store.Room room = memberRoom(r.session.user, req.getRoomId(), code);
        MpcsRspGetroominfo rsp = new MpcsRspGetroominfo();
        rsp.setRetcode(code[0]);
        rsp.setRoomId(req.getRoomId());
        if (room != null) {
            rsp.setInfo(info(room, req.getMsgTimes(), req.getMemberTimes()));
        }
        return Codec.pack(rsp);
    }

    // ---- 218103813 ----

    static byte[] send(ImServer.Request r) {
        MpcsReqSendMsg req = Handlers.decode(MpcsReqSendMsg.class, r.body);
        Store.User me = r.session.user;
        byte[] code = {OK};
        Store.Room room = memberRoom(me, req.getRoomId(), code);
        MpcsRspSendMsg rsp = new MpcsRspSendMsg();
        rsp.setRoomId(req.getRoomId());
        long t = ImServer.now() / 1000;
        if (room != null) {
            Store.RoomMessage m = new Store.RoomMessage();
            m.fromKey = me.key;
            m.type = req.getMsgType();
            m.message = req.getMessage();
            m.sendTime = t;
            m.msgId = req.getMsgId();
            m.seq = stamp(room.msgTimes);
            room.msgTimes = m.seq;
            room.lastMsgTimes = t;
            room.messages.add(m);
            MpcsNtfMessage n = new MpcsNtfMessage();
            n.setRoomId(room.roomId);
            n.setFromId(Ids.client(me.key));
            n.setMsgType(req.getMsgType());
            byte[] data = Codec.pack(n);
            for (String key : room.members.keySet()) {
                if (!key.equals(me.key)) {
                    Store.User u = ImServer.USERS.get(key);
                    if (!ImServer.pushUser(u, null, room.roomId, CMD_PUSH_MESSAGE, data, ImServer.bizOther())
                            && u != null) {
                        try {
                            offline(u, room, new JSONObject().put("type", 0));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        rsp.setRetcode(code[0]);
        rsp.setSendTime(t);
        rsp.setMsgTimes(room == null ? 0 : room.msgTimes);
        return Codec.pack(rsp);
    }

    // ---- 218103811 ----

    static byte[] exit(ImServer.Request r) {
        MpcsReqExitroom req = Handlers.decode(MpcsReqExitroom.class, r.body);
        Store.User me = r.session.user;
        byte[] code = {OK};
        Store.Room room = memberRoom(me, req.getRoomId(), code);
        if (room != null) {
            String nick = room.members.remove(me.key);
            room.memberTimes = stamp(room.memberTimes);
            memberChange(room, me.key, nick, null, MEMBER_LEFT, "", me.key);
            if (room.members.isEmpty()) {
                ImServer.ROOMS.remove(room.roomId);
            }
        }
        MpcsRspExitroom rsp = new MpcsRspExitroom();
        rsp.setRetcode(code[0]);
        rsp.setRoomId(req.getRoomId());
        return Codec.pack(rsp);
    }

    // ---- 218103816 ----

    static byte[] list(ImServer.Request r) {
        Store.User me = r.session.user;
        ArrayList<String> ids = new ArrayList<String>();
        for (Store.Room room : ImServer.ROOMS.values()) {
            if (room.members.containsKey(me.key)) {
                ids.add(room.roomId);
            }
        }
        MpcsRspRoomidlist rsp = new MpcsRspRoomidlist();
        rsp.setRoomsId(ids);
        return Codec.pack(rsp);
    }
}
