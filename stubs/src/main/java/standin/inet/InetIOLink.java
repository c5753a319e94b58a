package standin.inet;

/*
 * Stand-in for the native network library's calls back into InetIO: each callback invokes the
 * InetIO method of the same role (doLogining, loginSuccess, loginFail, reconnLoginSuccess,
 * responseSuccessWrapper, responseFailWrapper, doAction) on the InetIO object whose
 * native method opened the connection, as the native side would.
 */

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class InetIOLink implements ClientLink {

    private final Object io;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    InetIOLink(Object io) {
        this.io = io;
        for (Class<?> c = io.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String key = m.getName() + "/" + m.getParameterTypes().length;
                if (!methods.containsKey(key)) {
                    m.setAccessible(true);
                    methods.put(key, m);
                }
            }
        }
    }

    /**
     * Callbacks are found by name and argument count alone, a subclass's method winning over a
     * superclass's, and a missing one is only logged; a native call through JNI's GetMethodID
     * matches the full signature, and a missing method raises NoSuchMethodError.
     */
    private void call(String name, Object... args) {
        Method m = methods.get(name + "/" + args.length);
        if (m == null) {
            ImServer.log("InetIO has no callback " + name);
            return;
        }
        try {
            m.invoke(io, args);
        } catch (IllegalAccessException e) {
            ImServer.log("callback " + name + ": " + e);
        } catch (InvocationTargetException e) {
            ImServer.log("callback " + name + " threw " + e.getCause());
        }
    }

    @Override
    public void doLogining(String account) {
        call("doLogining", account);
    }

    @Override
    public void loginSuccess(String[] param, String[] loginServers, long serverTime, long successTime) {
        call("loginSuccess", param, loginServers, serverTime, successTime);
    }

    @Override
    public void loginFail(String account, int code, String errstr, String pwtoken, String newestVer,
            String newverUrl, String authUrl) {
        call("loginFail", account, code, errstr, pwtoken, newestVer, newverUrl, authUrl);
    }

    @Override
    public void reconnLoginSuccess(String account, String sessionId, long strongTime) {
        call("reconnLoginSuccess", account, sessionId, strongTime);
    }

    @Override
    public void responseSuccess(int cmdId, byte[] request, byte[] response, Object callback) {
        call("responseSuccessWrapper", cmdId, request, response, callback);
    }

    @Override
    public void responseFail(int cmdId, int errCode, byte[] request, Object callback) {
        call("responseFailWrapper", cmdId, errCode, request, callback);
    }

    @Override
    public void doAction(String account, String peer, int cmdId, byte[] data, int bizId, int notifyAppId,
            long uuid) {
        call("doAction", account, peer, cmdId, data, bizId, notifyAppId, uuid);
    }
}
