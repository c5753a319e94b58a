package standin.inet;

/*
 * Stand-in for the entry points of the native network library "inet.1.6.1": the JNI shim
 * (stubs/jni/inet.c) binds every native method of InetIO, of the protocol packers and
 * WxSecurity.checkCertificate to these static methods. The first argument is the object (or
 * class) the native method was called on.
 */
public final class InetNative {

    private InetNative() {
    }

    // ---- InetIO ----

    public static void nsetDevtype(Object io, byte devtype) {
        ImServer.connection(io).devtype = devtype;
    }

    public static void nsetAllotUrl(Object io, String allotUrl, byte allotType) {
        ImServer.Connection c = ImServer.connection(io);
        c.allotUrl = allotUrl;
        c.allotType = allotType;
    }

    public static void nsetOstype(Object io, String osType) {
        ImServer.connection(io).osType = osType;
    }

    public static void nsetOsver(Object io, String osVer) {
        ImServer.connection(io).osVer = osVer;
    }

    public static void nsetCliVersion(Object io, String version) {
        ImServer.connection(io).cliVersion = version;
    }

    public static void nlogin(Object io, String extraId, String nId, String pass, int pwdType, String sessionId,
            String secret, String lastIp, String authCode, String authUrl, String uuid, String extraData, int appId,
            int loginType, int tcpChannelType) {
        ImServer.LoginRequest r = new ImServer.LoginRequest();
        r.account = extraId;
        r.id = nId;
        r.pass = pass;
        r.pwdType = pwdType;
        r.sessionId = sessionId;
        r.secret = secret;
        r.lastIp = lastIp;
        r.authCode = authCode;
        r.authUrl = authUrl;
        r.uuid = uuid;
        r.extraData = extraData;
        r.appId = appId;
        r.loginType = loginType;
        r.tcpChannelType = tcpChannelType;
        ImServer.login(ImServer.connection(io), r);
    }

    public static void nlogout(Object io) {
        ImServer.logout(ImServer.connection(io));
    }

    public static void nrelogin(Object io, int appId) {
        ImServer.relogin(ImServer.connection(io), appId);
    }

    public static void nTestLoadSo(Class<?> cls) {
        // loading the library is all this call checks
    }

    public static void nsetDebugFlag(Class<?> cls, boolean debug) {
        ImServer.setDebug(debug);
    }

    public static void nSetForeground(Object io, int foreground) {
        ImServer.connection(io).foreground = foreground != 0;
    }

    public static void nasyncCall(Object io, int cmdId, byte[] body, int timeoutSeconds, Object callback, int appId,
            int bizId) {
        ImServer.request(ImServer.connection(io), cmdId, body, timeoutSeconds, callback, appId, bizId);
    }

    // ---- WxSecurity ----

    /** Certificate check of a calling package: the stand-in cannot verify a signature, so it always refuses. */
    public static boolean checkCertificate(Object security, String packageName) {
        return false;
    }

    // ---- protocol packers ----

    public static byte[] packData(Object packer) {
        return Codec.pack(packer);
    }

    public static int unpackData(Object packer, byte[] data) {
        return Codec.unpack(packer, data);
    }
}
