package standin.inet;

/*
 * Stand-in for the native network library's side of a connection: the callbacks through which it
 * hands results and pushes to its client. For InetIO they are InetIO's own callback methods
 * (InetIOLink); PeerClient implements them for a second account in the same process.
 */
public interface ClientLink {

    void doLogining(String account);

    void loginSuccess(String[] param, String[] loginServers, long serverTime, long successTime);

    void loginFail(String account, int code, String errstr, String pwtoken, String newestVer, String newverUrl,
            String authUrl);

    void reconnLoginSuccess(String account, String sessionId, long strongTime);

    void responseSuccess(int cmdId, byte[] request, byte[] response, Object callback);

    void responseFail(int cmdId, int errCode, byte[] request, Object callback);

    void doAction(String account, String peer, int cmdId, byte[] data, int bizId, int notifyAppId, long uuid);
}
