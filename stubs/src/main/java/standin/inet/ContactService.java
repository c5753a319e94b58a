package standin.inet;

/*
 * Stand-in IM server: contact lists (own domain and all domains), add / ack-add / delete / change
 * contact with the notices to the peer, groups, black lists, is-contact flags and the search for
 * latent contacts near a position.
 */

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.ChgContactInfo;
import com.alibaba.mobileim.channel.itf.mimsc.CntReqAddblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntReqChgContact;
import com.alibaba.mobileim.channel.itf.mimsc.CntReqDelblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntReqGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspAddblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspChgContact;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspDelblack;
import com.alibaba.mobileim.channel.itf.mimsc.CntRspGetblack;
import com.alibaba.mobileim.channel.itf.mimsc.ContactInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImNtfOperationtip;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqAddcntackNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqAddcontactNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqDelcontact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetContactsFlag;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSearchLatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspAddcntackNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspAddcontactNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspDelcontact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetContactsFlag;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSearchLatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.LatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyContactOperate;
import com.alibaba.mobileim.channel.itf.mimsc.UserGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ContactService {

    static final int CMD_PUSH_OPERATION = 16908331;
    private static final byte TIP_CONTACT = 1;
    private static final byte TIP_GROUP = 4;

    private ContactService() {
    }

    private static int stamp() {
        return (int) (ImServer.now() / 1000);
    }

    /** A stamp that always moves forward, also within one second. */
    private static int next(int old) {
        return Math.max(old + 1, stamp());
    }

    // ---- 33554433 ----

    static byte[] contactList(ImServer.Request r) {
        ImReqGetUnionContact req = Handlers.decode(ImReqGetUnionContact.class, r.body);
        Store.User me = r.session.user;
        ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
        if (req.getTimestamp() < me.contactStamp || req.getTimestamp() == 0) {
            String domain = Ids.domain(me.key);
            for (Store.Contact c : me.contacts.values()) {
                // flag 0 asks for the own domain only, any other flag for every domain
                if (req.getFlag() == 0 && !Ids.domain(c.key).equals(domain)) {
                    continue;
                }
                if (req.getCount() > 0 && list.size() >= req.getCount()) {
                    break;
                }
                list.add(info(c));
            }
        }
        ImRspGetUnionContact rsp = new ImRspGetUnionContact();
        rsp.setRetcode(0);
        rsp.setContactList(list);
        rsp.setTimestamp(me.contactStamp);
        return Codec.pack(rsp);
    }

    private static ContactInfo info(Store.Contact c) {
        ContactInfo i = new ContactInfo();
        i.setContactId(c.contactId);
        i.setNickName(c.nickName);
        i.setMd5Phone(c.md5Phone);
        i.setImportance(c.importance);
        i.setGroupId(c.groupId);
        return i;
    }

    // ---- 33554434 ----

    /**
     * Adding a contact asks the peer: it gets a verify-add notice and answers with ack-add. A peer
     * that already has the requester as contact is added at once.
     */
    static byte[] addContact(ImServer.Request r) {
        ImReqAddcontactNew req = Handlers.decode(ImReqAddcontactNew.class, r.body);
        Store.User me = r.session.user;
        ContactInfo wanted = req.getContact();
        if (wanted == null || ImServer.isEmpty(wanted.getContactId())) {
            throw new ImServer.Fail(ImServer.ERR_BAD_REQUEST);
        }
        String peerKey = Ids.key(wanted.getContactId());
        ImRspAddcontactNew rsp = new ImRspAddcontactNew();
        rsp.setType(req.getType());
        rsp.setContact(wanted);
        rsp.setCompanyname("");
        rsp.setQuestion("");
        rsp.setAnswer("");
        Store.User peer = MessageService.userFor(peerKey);
        if (peer == me || peer.blacks.containsKey(me.key)) {
            // one cannot add oneself, and a peer that blocked the requester refuses
            rsp.setRetcode(1);
            rsp.setTimestamp(me.contactStamp);
            return Codec.pack(rsp);
        }
        if (me.contacts.containsKey(peerKey)) {
            rsp.setRetcode(0);
            rsp.setContact(info(me.contacts.get(peerKey)));
        } else if (peer.contacts.containsKey(me.key)) {
            Store.Contact c = addTo(me, peerKey, wanted.getContactId(), wanted.getNickName(), wanted.getMd5Phone(),
                    0);
            rsp.setRetcode(0);
            rsp.setContact(info(c));
            notifyContact(peer, WXConstant.CONTACT_OPERATE_MSG_TYPE.NOTIFY_ADD_OK, me, req.getMessage());
        } else {
            Store.AddRequest a = new Store.AddRequest();
            a.fromKey = me.key;
            a.nickName = me.nick;
            a.message = req.getMessage();
            a.time = ImServer.now();
            peer.addRequests.put(me.key, a);
            rsp.setRetcode(0);
            notifyContact(peer, WXConstant.CONTACT_OPERATE_MSG_TYPE.VERIFY_ADD_REQUEST, me, req.getMessage());
        }
        rsp.setTimestamp(me.contactStamp);
        return Codec.pack(rsp);
    }

    private static Store.Contact addTo(Store.User owner, String key, String contactId, String nick, String md5Phone,
            long groupId) {
        Store.Contact c = owner.contacts.get(key);
        if (c == null) {
            c = new Store.Contact(key, contactId == null ? Ids.client(key) : contactId);
            owner.contacts.put(key, c);
        }
        if (nick != null) {
            c.nickName = nick;
        }
        if (md5Phone != null) {
            c.md5Phone = md5Phone;
        }
        if (groupId != 0) {
            c.groupId = groupId;
        }
        owner.contactStamp = next(owner.contactStamp);
        return c;
    }

    /** A contact notice to a user: pushed as an operation tip, kept offline when it is not logged in. */
    private static void notifyContact(Store.User to, int optype, Store.User peer, String message) {
        NotifyContactOperate op = new NotifyContactOperate();
        op.setOptype((byte) optype);
        op.setPeerId(peer.id);
        op.setPeerName(peer.nick == null ? peer.id : peer.nick);
        op.setMessage(message == null ? "" : message);
        byte[] body = Codec.pack(op);
        ImNtfOperationtip tip = new ImNtfOperationtip();
        tip.setSendId(peer.key);
        tip.setSendTime((int) (ImServer.now() / 1000));
        tip.setMsgType(TIP_CONTACT);
        tip.setMessage(body);
        if (!ImServer.pushUser(to, null, peer.key, CMD_PUSH_OPERATION, Codec.pack(tip), ImServer.bizOther())) {
            to.offline.add(MessageService.offline(ImServer.nextSeq(), TIP_CONTACT, peer.key, peer.nick, body,
                    ImServer.bizOther(), ImServer.now()));
        }
    }

    // ---- 33554437 ----

    static byte[] ackAddContact(ImServer.Request r) {
        ImReqAddcntackNew req = Handlers.decode(ImReqAddcntackNew.class, r.body);
        Store.User me = r.session.user;
        String peerKey = Ids.key(req.getContactId());
        ImRspAddcntackNew rsp = new ImRspAddcntackNew();
        rsp.setOpcode(req.getOpcode());
        rsp.setContactId(req.getContactId());
        rsp.setGroupId(req.getGroupId());
        Store.AddRequest a = peerKey == null ? null : me.addRequests.remove(peerKey);
        if (a == null) {
            // nothing to answer
            rsp.setRetcode(1);
            rsp.setTimestamp(me.contactStamp);
            return Codec.pack(rsp);
        }
        Store.User peer = MessageService.userFor(peerKey);
        if (req.getOpcode() == 0) {
            addTo(me, peerKey, req.getContactId(), req.getNickName(), null, req.getGroupId());
            addTo(peer, me.key, me.id, me.nick, null, 0);
            notifyContact(peer, WXConstant.CONTACT_OPERATE_MSG_TYPE.NOTIFY_ACCEPT_OK, me, req.getMessage());
        } else {
            notifyContact(peer, WXConstant.CONTACT_OPERATE_MSG_TYPE.NOTIFY_ACCEPT_DENY, me, req.getMessage());
        }
        rsp.setRetcode(0);
        rsp.setTimestamp(me.contactStamp);
        return Codec.pack(rsp);
    }

    // ---- 33554436 ----

    static byte[] deleteContact(ImServer.Request r) {
        ImReqDelcontact req = Handlers.decode(ImReqDelcontact.class, r.body);
        Store.User me = r.session.user;
        ArrayList<String> deleted = new ArrayList<String>();
        if (req.getContactList() != null) {
            for (String id : req.getContactList()) {
                if (id != null && me.contacts.remove(Ids.key(id)) != null) {
                    deleted.add(id);
                }
            }
        }
        if (!deleted.isEmpty()) {
            me.contactStamp = next(me.contactStamp);
        }
        ImRspDelcontact rsp = new ImRspDelcontact();
        rsp.setRetcode(deleted.isEmpty() ? 1 : 0);
        rsp.setContactList(deleted);
        rsp.setTimestamp(me.contactStamp);
        return Codec.pack(rsp);
    }

    // ---- 33554435 ----

    static byte[] changeContact(ImServer.Request r) {
        CntReqChgContact req = Handlers.decode(CntReqChgContact.class, r.body);
        Store.User me = r.session.user;
        ArrayList<ChgContactInfo> changed = new ArrayList<ChgContactInfo>();
        if (req.getContactList() != null) {
            for (ChgContactInfo ci : req.getContactList()) {
                Store.Contact c = ci == null ? null : me.contacts.get(Ids.key(ci.getContactId()));
                if (c == null) {
                    continue;
                }
                // the nick name is changed when the mask asks for it; the other fields when carried
                if ((ci.getMask() & WXType.WxContactOperate.nickName.getValue()) != 0) {
                    c.nickName = ci.getNickName();
                }
                if (ci.getGroupId() != 0) {
                    c.groupId = ci.getGroupId();
                }
                if (ci.getImportance() != null) {
                    c.importance = ci.getImportance();
                }
                changed.add(ci);
            }
        }
        if (!changed.isEmpty()) {
            me.contactStamp = next(me.contactStamp);
        }
        CntRspChgContact rsp = new CntRspChgContact();
        rsp.setRetcode(changed.isEmpty() ? 1 : 0);
        rsp.setContactList(changed);
        rsp.setTimestamp(me.contactStamp);
        return Codec.pack(rsp);
    }

    // ---- 33554438 ----

    static byte[] groupList(ImServer.Request r) {
        ImReqGetWwGroup req = Handlers.decode(ImReqGetWwGroup.class, r.body);
        Store.User me = r.session.user;
        ArrayList<UserGroup> list = new ArrayList<UserGroup>();
        if (req.getTimestamp() == 0 || req.getTimestamp() < me.groupStamp) {
            for (Store.Group g : me.groups.values()) {
                list.add(group(g));
            }
        }
        ImRspGetWwGroup rsp = new ImRspGetWwGroup();
        rsp.setRetcode(0);
        rsp.setGroupList(list);
        rsp.setTimestamp(me.groupStamp);
        return Codec.pack(rsp);
    }

    private static UserGroup group(Store.Group g) {
        UserGroup u = new UserGroup();
        u.setGroupId(g.groupId);
        u.setParentId(g.parentId);
        u.setGroupName(g.name);
        return u;
    }

    /** Tells the sessions of a user that one of its groups changed (operation tip 4). */
    static void notifyGroups(Store.User u, Store.Group g) {
        com.alibaba.mobileim.channel.itf.mimsc.UserChggroup c = new com.alibaba.mobileim.channel.itf.mimsc.UserChggroup();
        c.setGroupId(g.groupId);
        c.setParentId(g.parentId);
        c.setGroupName(g.name);
        com.alibaba.mobileim.channel.itf.mimsc.NotifyGroupOperate op = new com.alibaba.mobileim.channel.itf.mimsc.NotifyGroupOperate();
        ArrayList<com.alibaba.mobileim.channel.itf.mimsc.UserChggroup> list = new ArrayList<com.alibaba.mobileim.channel.itf.mimsc.UserChggroup>();
        list.add(c);
        op.setOptype((byte) com.alibaba.mobileim.channel.itf.mimsc.NotifyGroupOperate.ADD_OPTYPE);
        op.setGroupInfo(list);
        op.setTimestamp(u.groupStamp);
        ImNtfOperationtip tip = new ImNtfOperationtip();
        tip.setSendId(u.key);
        tip.setSendTime((int) (ImServer.now() / 1000));
        tip.setMsgType(TIP_GROUP);
        com.alibaba.mobileim.channel.itf.PackData out = new com.alibaba.mobileim.channel.itf.PackData();
        byte[] buf = new byte[op.size()];
        out.resetOutBuff(buf);
        op.packData(out);
        tip.setMessage(buf);
        ImServer.pushUser(u, null, u.key, CMD_PUSH_OPERATION, Codec.pack(tip), ImServer.bizOther());
    }

    // ---- black list: 33554440 / 33554441 / 33554442 ----

    static byte[] blackList(ImServer.Request r) {
        CntReqGetblack req = Handlers.decode(CntReqGetblack.class, r.body);
        Store.User me = r.session.user;
        ArrayList<String> list = new ArrayList<String>();
        if (req.getTimestamp() == 0 || req.getTimestamp() < me.blackStamp) {
            for (String id : me.blacks.values()) {
                if (req.getReqCount() > 0 && list.size() >= req.getReqCount()) {
                    break;
                }
                list.add(id);
            }
        }
        CntRspGetblack rsp = new CntRspGetblack();
        rsp.setRetcode(0);
        rsp.setBlackList(list);
        rsp.setTimestamp(me.blackStamp);
        rsp.setTotalCount(me.blacks.size());
        return Codec.pack(rsp);
    }

    static byte[] addBlack(ImServer.Request r) {
        CntReqAddblack req = Handlers.decode(CntReqAddblack.class, r.body);
        Store.User me = r.session.user;
        String key = Ids.key(req.getBlackId());
        CntRspAddblack rsp = new CntRspAddblack();
        rsp.setBlackId(req.getBlackId());
        if (ImServer.isEmpty(key) || key.equals(me.key)) {
            rsp.setRetcode(1);
        } else {
            me.blacks.put(key, req.getBlackId());
            me.blackStamp = next(me.blackStamp);
            rsp.setRetcode(0);
        }
        rsp.setTimestamp(me.blackStamp);
        return Codec.pack(rsp);
    }

    static byte[] deleteBlack(ImServer.Request r) {
        CntReqDelblack req = Handlers.decode(CntReqDelblack.class, r.body);
        Store.User me = r.session.user;
        String key = Ids.key(req.getBlackId());
        CntRspDelblack rsp = new CntRspDelblack();
        rsp.setBlackId(req.getBlackId());
        if (key != null && me.blacks.remove(key) != null) {
            me.blackStamp = next(me.blackStamp);
            rsp.setRetcode(0);
        } else {
            rsp.setRetcode(1);
        }
        rsp.setTimestamp(me.blackStamp);
        return Codec.pack(rsp);
    }

    // ---- 16777299 ----

    /** Of the ids asked about, the ones that are contacts of the requester. */
    static byte[] contactFlags(ImServer.Request r) {
        ImReqGetContactsFlag req = Handlers.decode(ImReqGetContactsFlag.class, r.body);
        Store.User me = r.session.user;
        ArrayList<String> list = new ArrayList<String>();
        if (req.getContactList() != null) {
            for (String id : req.getContactList()) {
                if (id != null && me.contacts.containsKey(Ids.key(id))) {
                    list.add(id);
                }
            }
        }
        ImRspGetContactsFlag rsp = new ImRspGetContactsFlag();
        rsp.setRetcode(0);
        rsp.setContactList(list);
        return Codec.pack(rsp);
    }

    // ---- 16777313 ----

    /**
     * Records where the requester searches from and lists the other users who searched, nearest
     * first, with their distance in metres.
     */
    static byte[] searchLatent(ImServer.Request r) {
        ImReqSearchLatentContact req = Handlers.decode(ImReqSearchLatentContact.class, r.body);
        final Store.User me = r.session.user;
        Object lat = Codec.field(req, "latitude_");
        Object lon = Codec.field(req, "longitude_");
        final double latitude = lat instanceof Number ? ((Number) lat).doubleValue() : 0;
        final double longitude = lon instanceof Number ? ((Number) lon).doubleValue() : 0;
        me.location = new double[] {latitude, longitude};
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User u : ImServer.USERS.values()) {
            if (u != me && u.location != null && !u.blacks.containsKey(me.key)) {
                found.add(u);
            }
        }
        Collections.sort(found, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User a, Store.User b) {
                return Double.compare(distance(latitude, longitude, a.location),
                        distance(latitude, longitude, b.location));
            }
        });
        ArrayList<LatentContact> list = new ArrayList<LatentContact>();
        for (Store.User u : found) {
            LatentContact c = new LatentContact();
            c.setContactId(u.id);
            c.setNickName(u.nick);
            c.setMd5Phone("");
            c.setReason(me.contacts.containsKey(u.key) ? "contact" : "nearby");
            c.setDistance((int) Math.round(distance(latitude, longitude, u.location)));
            c.setGender(0);
            c.setAvatarurl("");
            c.setSignature("");
            list.add(c);
        }
        ImRspSearchLatentContact rsp = new ImRspSearchLatentContact();
        rsp.setRetcode(0);
        rsp.setContactList(list);
        return Codec.pack(rsp);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat, double lon, double[] other) {
        double r = 6371000d;
        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(other[0]);
        double dp = p2 - p1;
        double dl = Math.toRadians(other[1] - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2)
                * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
