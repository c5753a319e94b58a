/*
 * Runs each socket job of SocketChannel end to end against ImServer. ALICE logs in through the
 * channel, while PeerClient objects act as the other users, so every request is checked both by
 * its callback result and by what the peers receive or send back. Channel calls go through
 * ok(...), which yields the typed reply, and pushes to the channel are read in order from events
 * by callback name. Peers read their own pushes with awaitPush, waiting up to 5000 ms, and decode
 * them with PeerClient.decode. The helpers at the end build room users, unwrap tribe replies,
 * collect contact ids and match message text in pushes.
 */
package com.alibaba.mobileim.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspAddblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspDelblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.ContactInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfEsSysMsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfImmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfOperationtip;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqAddcontactNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSearchLatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspAddcontactNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSearchLatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqEhelpChgSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetLogonInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspAddcntackNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspCommoncmd;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspDelcontact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetLogonInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetToken;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetContactsFlag;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyContactOperate;
import com.alibaba.mobileim.channel.itf.mimsc.UserChggroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendmulimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.Inputstatus;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MiscRspGetRequest;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsNtfUsersts;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqSendMsg;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspGetroominfo;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspInviteroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspRoomidlist;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;
import com.alibaba.mobileim.channel.itf.tribe.TribeInfoPacker;
import com.alibaba.mobileim.channel.itf.tribe.TribeListPacker;
import com.alibaba.mobileim.channel.itf.tribe.TribeMembersPacker;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import standin.inet.ImServer;
import standin.inet.PeerClient;

/** One test per socket job of the channel, from SocketChannel to the stand-in server and back. */
public class SocketJobsTest extends SocketChannelTestBase {
    /**
     * Collection type numbers passed with each peer call: P2P for chat text and input status,
     * OTHER for contact, tribe and room calls.
     */
    private static final int P2P = WXType.MsgCollectionType.Biz_WW_P2P.getValue();
    private static final int OTHER = WXType.MsgCollectionType.Biz_WX_OTHER.getValue();
    /**
     * The push number under which peers get chat text and input status; receives(...) waits on it.
     */
    private static final int MSG_PUSH = 16908304;
    /**
     * CAROL has no peer in the first tests, so messages to her go to the offline store. DAVE is
     * added as a contact and then deleted.
     */
    private static final String CAROL = "cnhhupancarol";
    private static final String DAVE = "enaliintdave";

    /**
     * Walks one account through the whole login cycle. Logout sets the state to idle and takes
     * ALICE off the server, a wrong password fails with LOGON_FAIL_INVALIDPWD and leaves her
     * offline, and a server kick ends in disconnect_sys.
     */
    @Test
    public void loginLogoutReloginWrongPasswordAndForcedDisconnect() {
        login();
        assertEquals(WXType.WXLoginState.success, ego.getLoginState());
        assertTrue(ImServer.isOnline(ALICE));

        channel.logout(ego);
        events.next("onLogout");
        assertEquals(WXType.WXLoginState.idle, ego.getLoginState());
        assertFalse(ImServer.isOnline(ALICE));

        ego.getLoginParam().setPassword("wrong");
        channel.login(ego, dispatcher, null);
        assertEquals(WXConstant.LOGONTYPE.LOGON_FAIL_INVALIDPWD, (int) events.next("onFail").<Integer>arg(0));
        assertFalse(ImServer.isOnline(ALICE));
        // If that logout were not waited for, it could reach the channel after the login below and
        // end it.
        drainChannelThread(); // the dispatcher logs a failed login out

        ego.getLoginParam().setPassword(PW);
        login();
        // The kick's type 1 and its text come back as the first and third arguments of
        // onForceDisconnect.
        ImServer.forceDisconnect(ALICE, 1, "kicked by test");
        Event kicked = events.next("onForceDisconnect");
        assertEquals(1, (byte) kicked.<Byte>arg(0));
        assertEquals("kicked by test", kicked.arg(2));
        // The state is compared by number, since another disconnect state shares the number of
        // disconnect_sys.
        assertEquals(WXType.WXLoginState.disconnect_sys.getValue(), ego.getLoginState().getValue());
    }

    /**
     * Checks P2P traffic both ways. ALICE sends BOB a text and an input status, then sends one
     * message to BOB and CAROL at once, and BOB sends a text and an input status back to ALICE.
     */
    @Test
    public void p2pMessagesInputStatusMultiSendAndAcks() {
        PeerClient bob = peer(BOB);
        login();

        ok(cb -> channel.sendP2PMessage(ego, cb, text("hello bob"), BOB, TIMEOUT));
        assertTrue(receives(bob, "hello bob"));

        ok(cb -> channel.sendP2PInputStatus(ego, cb, WXType.WXInpuState.inputStop, BOB, TIMEOUT));
        // Input status arrives under the same push number as text, marked by msg type 1, so it is
        // decoded here instead of being passed to receives.
        assertEquals(1, PeerClient.decode(ImNtfImmessage.class, bob.awaitPush(MSG_PUSH, 5000).data).getMsgType());

        ImRspSendmulimmessage multi = ok(cb -> channel.sendMultiImMessage(ego, cb, text("to all"),
                list(BOB, CAROL), WXType.MsgCollectionType.Biz_WW_P2P, TIMEOUT));
        assertEquals(0, multi.getRetcode());
        assertTrue(receives(bob, "to all"));
        // CAROL has no peer connection, so her copy of the multi-send waits in the offline store,
        // counted as 1.
        assertEquals(1, ImServer.offlineCount(CAROL));

        assertTrue(bob.sendText(ALICE, "hi alice", 42, P2P).ok);
        // BOB builds the input status by hand: msg type 1 with a packed Inputstatus as the
        // message, sent through 16777249.
        ImReqSendimmessage typing = new ImReqSendimmessage(APP_ID);
        typing.setTargetId(ALICE);
        typing.setMsgType((byte) 1);
        typing.setMessage(new Inputstatus().packData());
        assertTrue(bob.call(16777249, typing, P2P).ok);
        // The text is pushed first as onPushMessage, with the sender as argument 0 and the
        // messages as argument 1. onInputStatus follows, with the sender as argument 1.
        Event push = events.next("onPushMessage");
        assertEquals(BOB, push.arg(0));
        assertEquals("hi alice", push.<List<MessageItem>>arg(1).get(0).getContent());
        assertEquals(BOB, events.next("onInputStatus").arg(1));
        // the message was acknowledged (before the input status came): nothing is kept for later
        channel.logout(ego);
        events.next("onLogout");
        assertEquals(0, ImServer.offlineCount(ALICE));
    }

    /**
     * A message sent while ALICE is away sits in the offline store, is delivered at login as
     * onPushMessages keyed by sender, and is counted in onReadTimes. A read receipt from ALICE
     * then reaches the sender.
     */
    @Test
    public void offlineMessagesAtLoginReadTimesAndReadNotifications() {
        PeerClient bob = peer(BOB);
        assertTrue(bob.sendText(ALICE, "while you were away", 7, P2P).ok);
        assertEquals(1, ImServer.offlineCount(ALICE));

        login();
        // The map's key is the sender. The offline count drops to 0 once the login pull has taken
        // the message.
        Map<?, List<MessageItem>> offline = events.next("onPushMessages").arg(0);
        assertEquals("while you were away", offline.get(BOB).get(0).getContent());
        assertEquals(0, ImServer.offlineCount(ALICE));
        List<ReadTimeItem> readTimes = events.next("onReadTimes").arg(0);
        assertEquals(1, readTimes.size());
        assertEquals(1, readTimes.get(0).getMsgCount());

        // The read time is in whole seconds, and the same value must come back in the notice BOB
        // receives.
        int now = (int) (System.currentTimeMillis() / 1000);
        ok(cb -> channel.readP2PMessage(ego, cb, BOB, now, TIMEOUT));
        ImNtfMessageRead ntf = PeerClient.decode(ImNtfMessageRead.class, bob.awaitPush(16908818, 5000).data);
        assertEquals(now, ntf.getReadTimes().getTimestamp());
    }

    /**
     * Covers contacts from both sides. Two peers ask to be added and are accepted, and the lists
     * and flags are read. One contact is deleted, ALICE asks CAROL, BOB is renamed, a nearby
     * search finds BOB, and a group and the black list are changed and read back.
     */
    @Test
    public void contactsGroupsAndBlackList() {
        PeerClient bob = peer(BOB);
        PeerClient dave = peer(DAVE);
        login();
        // Each request is answered before the next peer asks, so the onAddContact events are read
        // one per round, in order.
        for (PeerClient p : Arrays.asList(bob, dave)) {
            ImReqAddcontactNew add = new ImReqAddcontactNew();
            ContactInfo me = new ContactInfo();
            me.setContactId(ALICE);
            add.setContact(me);
            add.setMessage("add me");
            assertTrue(p.call(33554434, add, OTHER).ok);
            assertEquals(WXConstant.CONTACT_OPERATE_MSG_TYPE.VERIFY_ADD_REQUEST,
                    (byte) events.next("onAddContact").<Byte>arg(0));
            // The accepted id follows the peer of this round: BOB first, then DAVE.
            ImRspAddcntackNew ack = ok(cb -> channel.ackAddContact(ego, cb, true, p == bob ? BOB : DAVE, "nick", "ok", TIMEOUT));
            assertEquals(0, ack.getRetcode());
        }
        // Only BOB's acceptance notice is read; DAVE's is left in his queue.
        ImNtfOperationtip tip = PeerClient.decode(ImNtfOperationtip.class, bob.awaitPush(16908331, 5000).data);
        assertEquals(WXConstant.CONTACT_OPERATE_MSG_TYPE.NOTIFY_ACCEPT_OK,
                PeerClient.decode(NotifyContactOperate.class, tip.getMessage()).getOptype());

        // The plain list holds BOB alone, while the all-domain list holds both accepted contacts,
        // so DAVE shows up only in the latter.
        assertEquals(list(BOB), ids(ok(cb -> channel.getContactList(ego, cb, 0, 0, TIMEOUT))));
        assertEquals(list(BOB, DAVE), ids(ok(cb -> channel.getAllDomainContactList(ego, cb, 0, 0, TIMEOUT))));
        // Of BOB and CAROL, only BOB is a contact, and only he comes back flagged.
        ImRspGetContactsFlag flags = ok(cb -> channel.getIsWXContact(ego, cb, list(BOB, CAROL), TIMEOUT));
        assertEquals(list(BOB), flags.getContactList());
        ImRspDelcontact deleted = ok(cb -> channel.deleteContact(ego, cb, list(DAVE), TIMEOUT));
        assertEquals(list(DAVE), deleted.getContactList());
        // After the delete, the all-domain list is back to BOB alone.
        assertEquals(list(BOB), ids(ok(cb -> channel.getAllDomainContactList(ego, cb, 0, 0, TIMEOUT))));

        PeerClient carol = peer(CAROL);
        ImRspAddcontactNew asked = ok(cb -> channel.addContact(ego, cb, CAROL, "carol", "",
                WXType.WXAddContactType.normal, "hi", TIMEOUT));
        assertEquals(0, asked.getRetcode());
        // The add request reaches CAROL as an operation tip whose packed body is a verify-add
        // request.
        tip = PeerClient.decode(ImNtfOperationtip.class, carol.awaitPush(16908331, 5000).data);
        assertEquals(WXConstant.CONTACT_OPERATE_MSG_TYPE.VERIFY_ADD_REQUEST,
                PeerClient.decode(NotifyContactOperate.class, tip.getMessage()).getOptype());
        ok(cb -> channel.chgContact(ego, cb, BOB, "Bobby", WXType.WxContactOperate.nickName, TIMEOUT));
        ImRspGetUnionContact contacts = ok(cb -> channel.getContactList(ego, cb, 0, 0, TIMEOUT));
        // The new nickname is read back from the first entry, since the plain list holds only BOB.
        assertEquals("Bobby", contacts.getContactList().get(0).getNickName());
        // BOB first reports his position at 30.28, 120.16, so ALICE's search at 30.29, 120.16, a
        // hundredth of a degree away, finds him.
        ImReqSearchLatentContact there = new ImReqSearchLatentContact();
        there.setLatitude(30.28);
        there.setLongitude(120.16);
        assertTrue(bob.call(16777313, there, OTHER).ok);
        ImRspSearchLatentContact near = ok(cb -> channel.searchLatentContact(ego, cb,
                WXType.WXLatentContactType.search, 30.29, 120.16, TIMEOUT));
        assertEquals(BOB, near.getContactList().get(0).getContactId());

        // A group added on the server is pushed as onGroupInfoChanged, with the changes as
        // argument 1, before it is read with getGroupList.
        ImServer.addGroup(ALICE, 7, 0, "friends");
        assertEquals("friends", events.next("onGroupInfoChanged").<List<UserChggroup>>arg(1).get(0).getGroupName());
        ImRspGetWwGroup groups = ok(cb -> channel.getGroupList(ego, cb, 0, TIMEOUT));
        assertEquals("friends", groups.getGroupList().get(0).getGroupName());

        CntRspAddblack added = ok(cb -> channel.addBlack(ego, cb, BOB, (byte) 0, "", TIMEOUT));
        assertEquals(0, added.getRetcode());
        // The black list is read back after each change: BOB after the add, and empty after the
        // delete.
        assertEquals(list(BOB), blackList());
        CntRspDelblack removed = ok(cb -> channel.delBlack(ego, cb, BOB, (byte) 0, "", TIMEOUT));
        assertEquals(0, removed.getRetcode());
        assertEquals(list(), blackList());
    }

    /**
     * Creates a tribe with BOB and reads its list, info and members. Messages are then traded both
     * ways, and ALICE accepts an invitation into a tribe of BOB's.
     */
    @Test
    public void tribesWithTheirNotifications() throws JSONException {
        PeerClient bob = peer(BOB);
        login();
        // The creation reply is JSON carrying the new tid, which every later tribe call needs.
        JSONObject created = new JSONObject(tribe(cb -> channel.doTribeOperation(ego, cb, "create",
                "{\"name\":\"hikers\",\"bulletin\":\"\",\"tribeType\":1,\"members\":[{\"uid\":\"" + BOB + "\"}]}",
                null)));
        long tid = created.getLong("tid");
        // BOB learns of the new tribe from a tribe push whose data names him as userId.
        assertTrue(tribePush(bob).getData().contains("\"userId\":\"" + BOB + "\""));

        // The same TribeListPacker is used again for the list read at the end; unpackData must
        // give 0 each time.
        TribeListPacker list = new TribeListPacker();
        assertEquals(0, list.unpackData(tribe(cb -> channel.getTribeList(ego, cb, 0, TIMEOUT))));
        assertEquals("hikers", list.getTribes().get(0).getName());
        TribeInfoPacker info = new TribeInfoPacker();
        assertEquals(0, info.unpackData(tribe(cb -> channel.getTribeInfo(ego, cb, tid, 0, TIMEOUT))));
        // A member count of 2 covers ALICE and BOB, with BOB at index 1 of the member list.
        assertEquals(2, info.getTribe().getMemberCount());
        TribeMembersPacker members = new TribeMembersPacker();
        assertEquals(0, members.unpackData(tribe(cb -> channel.getTribeMemberList(ego, cb, tid, 0, TIMEOUT))));
        assertEquals(BOB, members.getMembers().get(1).getUid());

        tribe(cb -> channel.sendTribeMessage(ego, cb, tid, text("hi hikers"), TIMEOUT));
        assertTrue(tribePush(bob).getData().contains("hi hikers"));
        // tribeCall sends as BOB directly, and the message reaches ALICE as onTribeMessage, with
        // the tid as argument 0 and the messages as argument 1.
        tribeCall(bob, "sendTribeMsg", "{\"tid\":" + tid + ",\"msgType\":0,\"msgContent\":\"hello\"}");
        Event msg = events.next("onTribeMessage");
        assertEquals(tid, (long) msg.<Long>arg(0));
        assertEquals("hello", msg.<List<IMsg>>arg(1).get(0).getContent());

        // invited into bob's tribe, she accepts
        long other = tribeCall(bob, "create", "{\"name\":\"climbers\"}").getLong("tid");
        tribeCall(bob, "invite", "{\"tid\":" + other + ",\"invitees\":[{\"uid\":\"" + ALICE + "\"}]}");
        Event invite = events.next("onTribeInvite");
        assertEquals(other, (long) invite.<Long>arg(0));
        // Arguments 2 to 4 of the invite event are handed back unchanged to answer the invitation.
        tribe(cb -> channel.onInvite2JoinInTribe(ego, cb, other, invite.arg(2), invite.arg(3), invite.arg(4), 0, TIMEOUT));
        assertEquals(0, list.unpackData(tribe(cb -> channel.getTribeList(ego, cb, 0, TIMEOUT))));
        // After accepting, ALICE is in both hikers and climbers, so the list has two entries.
        assertEquals(2, list.getTribes().size());
    }

    /**
     * Creates a room with BOB, invites CAROL, exchanges messages, reads the room's info and the
     * room list, and then leaves.
     */
    @Test
    public void roomsWithTheirNotifications() {
        PeerClient bob = peer(BOB);
        PeerClient carol = peer(CAROL);
        login();
        MpcsRspCreateroom created = ok(cb -> channel.createRoom(ego, cb, "lunch", users(BOB), TIMEOUT));
        String room = created.getRoomId();
        // BOB learns of the room through a create notice carrying the same room id.
        assertEquals(room, PeerClient.decode(MpcsNtfCreateroom.class, bob.awaitPush(218234881, 5000).data).getRoomId());

        MpcsRspInviteroom invited = ok(cb -> channel.inviteCnt2JoinInRoom(ego, cb, room, users(CAROL), TIMEOUT));
        assertEquals(CAROL, invited.getUserIds().get(0).getUserId());
        // CAROL gets the same create notice, and BOB gets a user-status notice naming CAROL.
        assertEquals(room, PeerClient.decode(MpcsNtfCreateroom.class, carol.awaitPush(218234881, 5000).data).getRoomId());
        assertEquals(CAROL, PeerClient.decode(MpcsNtfUsersts.class, bob.awaitPush(218235137, 5000).data).getFromId());

        ok(cb -> channel.sendRoomMessage(ego, cb, text("noon?"), room, TIMEOUT));
        assertNotNull(bob.awaitPush(218234885, 5000));
        MpcsReqSendMsg answer = new MpcsReqSendMsg();
        answer.setRoomId(room);
        // An empty message body is enough, since only the room id of ALICE's notice is checked.
        answer.setMessage(new byte[0]);
        assertTrue(bob.call(218103813, answer, OTHER).ok);
        assertEquals(room, events.next("onRoomMessageNotify").arg(0));

        MpcsRspGetroominfo info = ok(cb -> channel.getRoomInfo(ego, cb, room, 0, 0, TIMEOUT));
        // Three members (ALICE, BOB, CAROL) and two messages (ALICE's and BOB's) are read back.
        assertEquals(3, info.getInfo().getMemberList().size());
        assertEquals(2, info.getInfo().getMessages().size());
        MpcsRspRoomidlist rooms = ok(cb -> channel.getRoomChatList(ego, cb, TIMEOUT));
        assertEquals(list(room), rooms.getRoomsId());

        ok(cb -> channel.exitRoom(ego, cb, room, TIMEOUT));
        // BOB's status notice for the exit names ALICE and has type 1; afterwards her room list is
        // empty.
        MpcsNtfUsersts left = PeerClient.decode(MpcsNtfUsersts.class, bob.awaitPush(218235137, 5000).data);
        assertEquals(ALICE, left.getFromId());
        assertEquals(1, left.getType());
        MpcsRspRoomidlist none = ok(cb -> channel.getRoomChatList(ego, cb, TIMEOUT));
        assertEquals(list(), none.getRoomsId());
    }

    /**
     * Covers account-level jobs: another logon session of the same account, the e-service status,
     * online status, app token, auto reply, word analysis, an auth check on sending, and common
     * commands.
     */
    @Test
    public void accountServicesAndServerRequests() throws JSONException {
        PeerClient bob = peer(BOB);
        PeerClient pc = peer(ALICE, 6); // the account on a PC as well
        ImReqEhelpChgSrvMode mode = new ImReqEhelpChgSrvMode();
        mode.setUid(ALICE);
        mode.setFid(ALICE);
        mode.setStatus((byte) 1);
        // The PC session sets the e-service status to 1 before ALICE logs in, so the channel later
        // reads 1.
        assertTrue(pc.call(16777332, mode.packData(), OTHER).ok);
        login(); // it asks for the other logon sessions
        Event pcSession = events.next("onOtherPlatformLoginStateChange");
        // The event arguments are compared as a list: 6, the number given to peer(...) for the PC
        // session, followed by 0 and 1.
        assertEquals(Arrays.asList(6, 0, 1), Arrays.asList(pcSession.args));

        channel.getEServicceStatus(ego);
        assertEquals(1, (byte) events.next("onEServiceStatusUpdate").<Byte>arg(0));
        channel.updateEServiceStatus(ego, (byte) 0);
        ImNtfEsSysMsg changed = new ImNtfEsSysMsg();
        // The change reaches the PC session as a system message whose info map now says onService
        // is "0".
        assertEquals(0, changed.unpackData(pc.awaitPush(16908355, 5000).data));
        assertEquals("0", changed.getInfo().get("onService"));

        // changeOnlineStatus has no callback, so its effect is read later from the logon info the
        // PC session asks for.
        channel.changeOnlineStatus(ego, WXType.WXOnlineState.offline, TIMEOUT);
        ImRspGetToken token = ok(cb -> channel.getAppToken(ego, cb, WXType.WXAppTokenType.webToken, TIMEOUT, "mine"));
        // The client data given to getAppToken comes back unchanged in the reply, next to a JSON
        // token holding wx_web_token.
        assertEquals("mine", token.getClientusedata());
        assertTrue(new JSONObject(token.getToken()).has("wx_web_token"));
        ImRspGetLogonInfo sessions = new ImRspGetLogonInfo();
        assertEquals(0, sessions.unpackData(pc.call(67108865, new ImReqGetLogonInfo(), OTHER).data));
        assertEquals(WXType.WXOnlineState.offline.getValue(), sessions.getSessionList().get(0).getStatus());

        // With an auto reply set for BOB, the request gets replied true, and the reply text comes
        // to ALICE as a pushed message.
        ImServer.setAutoReply(BOB, "back soon");
        CascRspSiteApp asked = ok(cb -> channel.reqAutoReply(ego, cb, "shop", new JSONObject(), ALICE, BOB, TIMEOUT));
        assertTrue(new JSONObject(asked.getRspData()).getBoolean("replied"));
        assertEquals("back soon", events.next("onPushMessage").<List<MessageItem>>arg(1).get(0).getContent());

        // Each word maps to its forms: the Latin word to itself and its lower case, and the CJK
        // character to itself alone.
        Map<String, List<String>> words = ok(cb -> channel.getASRTextAnalysis(ego, cb, "Hi 世界", 0, TIMEOUT));
        assertEquals(Arrays.asList("Hi", "hi"), words.get("Hi"));
        assertEquals(Arrays.asList("界"), words.get("界"));

        // Once a check is required, the send still succeeds at the callback, but onNeedAuthCheck
        // arrives with the session at argument 2. The message reaches BOB after the code for that
        // session is verified.
        ImServer.requireAuthCheck(ALICE);
        ok(cb -> channel.sendP2PMessage(ego, cb, text("are you there"), BOB, TIMEOUT));
        String session = events.next("onNeedAuthCheck").arg(2);
        MiscRspGetRequest checked = ok(cb -> channel.verifyCheckCode(ego, cb, session, ImServer.checkCode(session), TIMEOUT));
        assertEquals(0, checked.getRetcode());
        assertTrue(receives(bob, "are you there"));

        // The first command writes stat "1", and the second command's reply must carry it back
        // under result.
        ok(cb -> channel.reqCommonCmd(ego, cb, 1, 8193, "{\"stat\":\"1\"}"));
        ImRspCommoncmd state = ok(cb -> channel.reqCommonCmd(ego, cb, 1, 8194, "{}"));
        assertEquals("1", new JSONObject(state.getRsp()).getJSONObject("result").getString("stat"));
    }

    /**
     * Builds a one-user list for the room calls, using the id as the nickname too.
     */
    private static ArrayList<RoomUserInfo> users(String id) {
        RoomUserInfo u = new RoomUserInfo();
        u.setUserId(id);
        u.setNickName(id);
        return new ArrayList<RoomUserInfo>(Arrays.asList(u));
    }

    /** The rspData of a tribe request that succeeded. */
    private static String tribe(Request request) {
        // The retcode must also be 0, so a reply that arrives but reports an error fails the test
        // here.
        ImRspTribe rsp = ok(request);
        assertEquals(0, rsp.getRetcode());
        return rsp.getRspData();
    }

    private static ImNtfTribe tribePush(PeerClient p) {
        // Waits up to 5000 ms for the next tribe push to this peer.
        return PeerClient.decode(ImNtfTribe.class, p.awaitPush(16908545, 5000).data);
    }

    private static JSONObject tribeCall(PeerClient p, String operation, String reqData) throws JSONException {
        // Sends a tribe operation as the peer itself, outside the channel. It requires retcode 0
        // and returns the reply data parsed as JSON.
        ImReqTribe req = new ImReqTribe();
        req.setOperation(operation);
        req.setReqData(reqData);
        ImRspTribe rsp = PeerClient.decode(ImRspTribe.class, p.call(16777473, req, OTHER).data);
        assertEquals(0, rsp.getRetcode());
        return new JSONObject(rsp.getRspData());
    }

    private List<String> blackList() {
        CntRspGetblack rsp = ok(cb -> channel.getBlackList(ego, cb, 0, 0, 10, TIMEOUT));
        return rsp.getBlackList();
    }

    private static List<String> ids(ImRspGetUnionContact rsp) {
        // Keeps the order of the reply, so the lists compared against must be in that same order.
        List<String> ids = new ArrayList<String>();
        for (ContactInfo c : rsp.getContactList()) {
            ids.add(c.getContactId());
        }
        return ids;
    }

    private static ArrayList<String> list(String... ids) {
        // Returns an ArrayList, the type handed to the channel calls that take id lists.
        return new ArrayList<String>(Arrays.asList(ids));
    }

    /** Whether a message with this text comes to the peer (other pushes before it are passed over). */
    private static boolean receives(PeerClient p, String text) {
        // Pushes that carry other text, or input status, are skipped. The loop gives false once
        // awaitPush returns null after its 5000 ms wait.
        for (PeerClient.Push push; (push = p.awaitPush(MSG_PUSH, 5000)) != null;) {
            if (text.equals(body(PeerClient.decode(ImNtfImmessage.class, push.data).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static String body(byte[] packed) {
        MessageBody b = PeerClient.decode(MessageBody.class, packed);
        assertNotNull(b);
        // Only the first message part is read, and its bytes are read as UTF-8.
        return new String(b.getMessageList().get(0).getData(), StandardCharsets.UTF_8);
    }
}
