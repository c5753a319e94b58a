package standin.inet;

/*
 * Stand-in IM server: the id forms it keeps accounts under. Requests name a user either in the
 * client form or in the form SocketChannel converts targets to (AccountUtils.hupanIdToTbId); the
 * server keys every user by the latter and shows users to clients in the former.
 */

import com.alibaba.mobileim.channel.util.AccountUtils;

final class Ids {

    static final String TRIBE_PREFIX = "chntribe";

    private Ids() {
    }

    /** The key a user is stored under. */
    static String key(String id) {
        if (id == null) {
            return null;
        }
        try {
            String k = AccountUtils.hupanIdToTbId(id);
            return k == null ? id : k;
        } catch (RuntimeException e) {
            return id;
        }
    }

    /** The form a client uses for a user (conversation ids, tribe and room members). */
    static String client(String key) {
        if (key == null) {
            return null;
        }
        try {
            String c = AccountUtils.tbIdToHupanId(key);
            return c == null ? key : c;
        } catch (RuntimeException e) {
            return key;
        }
    }

    /** The site part of an id (its lower-case letter prefix of eight), "" when it has none. */
    static String domain(String key) {
        if (key == null || key.length() <= 8) {
            return "";
        }
        String p = key.substring(0, 8);
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c < 'a' || c > 'z') {
                return "";
            }
        }
        return p;
    }

    static boolean isTribe(String contact) {
        return contact != null && contact.startsWith(TRIBE_PREFIX);
    }
}
