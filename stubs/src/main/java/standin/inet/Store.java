/*
 * Plain mutable records whose only method is Message.seconds, which truncates milliseconds to
 * whole seconds. Most maps are LinkedHashMap, so members, contacts, groups, requests and
 * unacknowledged items iterate in insertion order. The HashMaps appTokens, readTimes and invites
 * have no order.
 */
package standin.inet;

/*
 * Stand-in IM server: what it keeps in memory. Every record is only touched on the server thread
 * (ImServer's executor).
 */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    private Store() {
    }

    /** An account, created at its first login with a non-empty password. */
    static final class User {
        final String key;
        final String id;
        String password;
        String nick;
        final List<String> tokens = new ArrayList<String>();
        /** app tokens by token type */
        final Map<Integer, String> appTokens = new HashMap<Integer, String>();
        /** owner's contacts by key */
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        int contactStamp;
        final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
        int groupStamp;
        /** black list: key to the id as the client sent it */
        final Map<String, String> blacks = new LinkedHashMap<String, String>();
        int blackStamp;
        /** add-contact requests waiting for this user's answer: requester key to request */
        final Map<String, AddRequest> addRequests = new LinkedHashMap<String, AddRequest>();
        /** conversation (peer key or chntribe id) to the time (s) up to which this user has read it */
        final Map<String, Integer> readTimes = new HashMap<String, Integer>();
        /** messages kept until the user fetches them */
        final List<Offline> offline = new ArrayList<Offline>();
        /** pushed messages not yet acknowledged, by msgId */
        final Map<Long, Offline> unacked = new LinkedHashMap<Long, Offline>();
        /** recent contacts: peer key to last message time (s) */
        final Map<String, Long> recent = new LinkedHashMap<String, Long>();
        byte eserviceStatus;
        long eserviceStamp;
        String cloudStat = "0";
        long cloudBtime;
        String cloudQToken;
        /** the sync password, as the state change that set it carried it (qpwd) */
        String cloudPassword;
        double[] location;
        String autoReply;
        boolean authCheck;

        User(String key, String id) {
            this.key = key;
            this.id = id;
        }
    }

    static final class Contact {
        final String key;
        String contactId;
        String nickName;
        String md5Phone;
        String importance;
        long groupId;

        Contact(String key, String contactId) {
            this.key = key;
            this.contactId = contactId;
        }
    }

    static final class Group {
        long groupId;
        long parentId;
        String name;
    }

    static final class AddRequest {
        String fromKey;
        String nickName;
        String message;
        long time;
    }

    /** One item of a user's offline queue, in the shape of the offline reply's rsp_data entries. */
    static final class Offline {
        long msgId;
        int msgType;
        /** peer: sender id, room id or tribe conversation */
        String loginId;
        String nickname;
        byte[] data;
        int bizId;
        long gmtSend;
    }

    /** A stored P2P message (conversation history for cloud sync and read times). */
    static final class Message {
        long uuid;
        String fromKey;
        String toKey;
        long timeMs;
        int bizId;
        String nick;
        byte[] body;

        int seconds() {
            return (int) (timeMs / 1000);
        }
    }

    static final class Tribe {
        long tid;
        String name;
        String bulletin;
        String icon = "";
        String sign = "";
        int type;
        String hostKey;
        /** member key to role: host, manager or normal */
        final Map<String, String> members = new LinkedHashMap<String, String>();
        int infoModified;
        int memberModified;
        final List<TribeMessage> history = new ArrayList<TribeMessage>();
        /** validatecode to invitation */
        final Map<String, Invite> invites = new HashMap<String, Invite>();
    }

    static final class TribeMessage {
        long uuid;
        String fromKey;
        long timeMs;
        int msgType;
        String content;
        String extData;
        /** the message as pushed to members (one entry of "messages") */
        String pushJson;
    }

    static final class Invite {
        String inviteeKey;
        String inviterKey;
        String code;
    }

    static final class Room {
        String roomId;
        String name;
        String creatorKey;
        /** member key to nick */
        final Map<String, String> members = new LinkedHashMap<String, String>();
        long memberTimes;
        long msgTimes;
        long lastMsgTimes;
        final List<RoomMessage> messages = new ArrayList<RoomMessage>();
    }

    static final class RoomMessage {
        String fromKey;
        byte type;
        byte[] message;
        long sendTime;
        long msgId;
        long seq;
    }

    /** A message held back until its sender passes a check-code verification. */
    static final class Check {
        String sessionId;
        String code;
        String senderKey;
        Runnable release;
    }
}
