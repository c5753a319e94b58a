package standin.http;

/*
 * Stand-in HTTP servers: who a request comes from. The web token, the sign key and token and the
 * cloud sync key are those the IM stand-in handed to the account over the socket (asked through
 * standin.inet.HttpLink); a user id may come in plain or base64 form.
 */

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.inet.HttpLink;

public final class Auth {

    /** the answer code of a missing, wrong or expired token, on which the client fetches a new one */
    static final int TOKEN_INVALID = 410;
    /** what the client puts before the sync token in a cloud request's token */
    private static final String TOKEN_SALT = "<TOKEN_SALT>";

    private Auth() {
    }

    /**
     * The stored key of the user whose web token the request carries, taken from the first of
     * the named parameters that holds a user with that token; null when none does.
     */
    static String webUser(Call c, String... idParams) {
        String token = c.param("wx_web_token");
        if (token == null || token.length() == 0) {
            return null;
        }
        for (String name : idParams) {
            for (String value : c.all(name)) {
                for (String id : forms(value)) {
                    if (token.equals(HttpLink.appToken(id, HttpLink.webTokenType()))) {
                        return HttpLink.known(id);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The stored key of the user of a signed request: its uniqkey is the one handed to user_id,
     * and its sign is the MD5 of its form fields but sign, sorted by name as k=v joined by "&",
     * followed by the sign token.
     */
    static String signUser(Call c) {
        String user = c.param("user_id");
        String sign = c.param("sign");
        if (user == null || sign == null) {
            return null;
        }
        int type = HttpLink.signTokenType();
        String token = HttpLink.appToken(user, type);
        String key = HttpLink.uniqKey(user, type);
        if (token == null || key == null || !key.equals(c.param("uniqkey"))) {
            return null;
        }
        Map<String, String> sorted = new TreeMap<String, String>(c.form);
        sorted.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(token);
        return sign.equalsIgnoreCase(md5(sb.toString().getBytes(StandardCharsets.UTF_8))) ? HttpLink.known(user) : null;
    }

    /**
     * Whether a cloud request carries the sync key handed to its actor and the token the client
     * makes from the sync token handed to it: the MD5 of the client's salt, the sync token, the
     * app id, the time and the actor.
     */
    static boolean cloudActor(Call c, String actor) {
        String key = HttpLink.uniqKey(actor, HttpLink.cloudTokenType());
        String token = TOKEN_SALT + HttpLink.appToken(actor, HttpLink.cloudTokenType()) + c.param("appid", "")
                + c.param("now", "") + actor;
        return key != null && key.equals(c.param("key"))
                && md5(token.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(c.param("token", ""));
    }

    /** An id as sent, and its base64 decoding when it has one. */
    static List<String> forms(String value) {
        List<String> list = new ArrayList<String>();
        if (value == null || value.length() == 0) {
            return list;
        }
        list.add(value);
        try {
            String decoded = new String(java.util.Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
            if (decoded.length() > 0 && decoded.matches("[\\p{L}\\p{N}:_.@-]+")) {
                list.add(decoded);
            }
        } catch (IllegalArgumentException e) {
            // not base64
        }
        return list;
    }

    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
