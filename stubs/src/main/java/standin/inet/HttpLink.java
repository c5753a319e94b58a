package standin.inet;

/*
 * Stand-in IM server: what the HTTP stand-in (standin.http) asks of it, since both stand in for
 * the same service: the app tokens it handed out over the socket (web token, sign key and token,
 * cloud sync key), who is on line, the child accounts of a main account, and the cloud data
 * behind the cloud sub-commands, which the cloud HTTP paths reach too.
 */

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqCommoncmd;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspCommoncmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class HttpLink {

    private HttpLink() {
    }

    /** The token of this type last handed to the account over the socket, or null. */
    public static String appToken(final String account, final int type) {
        return ImServer.call(new Callable<String>() {
            @Override
            public String call() {
                Store.User u = ImServer.user(account);
                return u == null ? null : u.appTokens.get(type);
            }
        });
    }

    /** The key that goes with a sign or cloud sync token (as MiscService hands it out), or null. */
    public static String uniqKey(String account, int type) {
        if (appToken(account, type) == null) {
            return null;
        }
        return Ids.key(account) + "-" + type;
    }

    /** The account the IM server keeps, in its stored form; null for one it does not know. */
    public static String known(final String account) {
        return ImServer.call(new Callable<String>() {
            @Override
            public String call() {
                Store.User u = ImServer.user(account);
                return u == null ? null : u.key;
            }
        });
    }

    /** The known accounts "main:..." of a main account that are on line, in the order they came. */
    public static List<String> onlineChildren(final String main) {
        return ImServer.call(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                String prefix = Ids.key(main) + ":";
                List<String> list = new ArrayList<String>();
                for (Store.User u : ImServer.USERS.values()) {
                    if (u.key.startsWith(prefix) && !ImServer.liveSessions(u).isEmpty()) {
                        list.add(u.key);
                    }
                }
                return list;
            }
        });
    }

    /**
     * Runs a cloud sub-command (CloudService's cmd numbers) for the account with its JSON request
     * and gives the JSON answer {"code":..,"result":{..}}, or null when the account is unknown.
     */
    public static String cloud(final String account, final int cmd, final String request) {
        return ImServer.call(new Callable<String>() {
            @Override
            public String call() {
                Store.User u = ImServer.user(account);
                if (u == null) {
                    return null;
                }
                ImReqCommoncmd req = new ImReqCommoncmd();
                req.setCmd(cmd);
                req.setReq(request);
                ImServer.Request r = new ImServer.Request();
                r.session = new ImServer.Session();
                r.session.user = u;
                r.body = req.packData();
                ImRspCommoncmd rsp = new ImRspCommoncmd();
                if (rsp.unpackData(CloudService.commonCmd(r)) != 0) {
                    return null;
                }
                return rsp.getRsp();
            }
        });
    }

    /** The token type number of the web token, the sign token and the cloud sync token. */
    public static int webTokenType() {
        return WXType.WXAppTokenType.webToken.getValue();
    }

    public static int signTokenType() {
        return WXType.WXAppTokenType.signToken.getValue();
    }

    public static int cloudTokenType() {
        return WXType.WXAppTokenType.cloudSync.getValue();
    }
}
