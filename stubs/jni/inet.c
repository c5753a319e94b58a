/*
 * Stand-in for the native network library "inet.1.6.1" (loaded through SoInstallMgrSdk.initSo).
 * It holds no protocol or network code of its own: JNI_OnLoad binds every native method the Java
 * code declares (InetIO's n* methods, packData/unpackData of the protocol packers in
 * channel.itf.mimsc / channel.itf.mpcsc, WxSecurity.checkCertificate) onto C functions that hand
 * each call to a static method of standin.inet.InetNative (stubs/src/main/java), and the push
 * bridge TCMPush's natives to standin.push.PushNative. A class that is not on the class path is
 * skipped, so the library loads with whatever classes exist.
 */
#include <jni.h>

#define BRIDGE "standin/inet/InetNative"
#define PUSH_BRIDGE "standin/push/PushNative"
#define TCMPUSH "com/alibaba/tcms/service/TCMPush"
#define INETIO "com/alibaba/mobileim/channel/service/InetIO"
#define WXSECURITY "com/alibaba/mobileim/channel/WxSecurity"

static jclass gBridge;
static jclass gPushBridge;

/* Looks a static method of a bridge class up; NULL (with the exception cleared) when it is missing. */
static jmethodID lookup(JNIEnv *env, jclass clazz, const char *name, const char *sig) {
    jmethodID id;
    if (clazz == NULL) {
        return NULL;
    }
    id = (*env)->GetStaticMethodID(env, clazz, name, sig);
    if (id == NULL) {
        (*env)->ExceptionClear(env);
    }
    return id;
}

static jmethodID bridge(JNIEnv *env, const char *name, const char *sig) {
    return lookup(env, gBridge, name, sig);
}

/* Throws UnsatisfiedLinkError into the Java caller when the bridge method cannot be found. */
static void missing(JNIEnv *env, const char *name) {
    jclass err = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
    if (err != NULL) {
        (*env)->ThrowNew(env, err, name);
    }
}

#define CALL_VOID(NAME, SIG, ...) do { \
        jmethodID m = bridge(env, NAME, SIG); \
        if (m == NULL) { missing(env, NAME); return; } \
        (*env)->CallStaticVoidMethod(env, gBridge, m, __VA_ARGS__); \
    } while (0)

/* ---- InetIO ---- */

static void io_nsetDevtype(JNIEnv *env, jobject thiz, jbyte devtype) {
    CALL_VOID("nsetDevtype", "(Ljava/lang/Object;B)V", thiz, devtype);
}

static void io_nsetAllotUrl(JNIEnv *env, jobject thiz, jstring url, jbyte type) {
    CALL_VOID("nsetAllotUrl", "(Ljava/lang/Object;Ljava/lang/String;B)V", thiz, url, type);
}

static void io_nsetOstype(JNIEnv *env, jobject thiz, jstring ostype) {
    CALL_VOID("nsetOstype", "(Ljava/lang/Object;Ljava/lang/String;)V", thiz, ostype);
}

static void io_nsetOsver(JNIEnv *env, jobject thiz, jstring osver) {
    CALL_VOID("nsetOsver", "(Ljava/lang/Object;Ljava/lang/String;)V", thiz, osver);
}

static void io_nsetCliVersion(JNIEnv *env, jobject thiz, jstring version) {
    CALL_VOID("nsetCliVersion", "(Ljava/lang/Object;Ljava/lang/String;)V", thiz, version);
}

static void io_nlogin(JNIEnv *env, jobject thiz, jstring extraId, jstring nId, jstring pass,
        jint pwdtype, jstring sessionid, jstring secret, jstring lastip, jstring authcode,
        jstring authurl, jstring uuid, jstring extraData, jint appId, jint loginType,
        jint tcpChannelType) {
    CALL_VOID("nlogin",
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III)V",
            thiz, extraId, nId, pass, pwdtype, sessionid, secret, lastip, authcode, authurl,
            uuid, extraData, appId, loginType, tcpChannelType);
}

static void io_nlogout(JNIEnv *env, jobject thiz) {
    CALL_VOID("nlogout", "(Ljava/lang/Object;)V", thiz);
}

static void io_nrelogin(JNIEnv *env, jobject thiz, jint appId) {
    CALL_VOID("nrelogin", "(Ljava/lang/Object;I)V", thiz, appId);
}

static void io_nTestLoadSo(JNIEnv *env, jclass clazz) {
    CALL_VOID("nTestLoadSo", "(Ljava/lang/Class;)V", clazz);
}

static void io_nsetDebugFlag(JNIEnv *env, jclass clazz, jboolean flag) {
    CALL_VOID("nsetDebugFlag", "(Ljava/lang/Class;Z)V", clazz, flag);
}

static void io_nSetForeground(JNIEnv *env, jobject thiz, jint foreground) {
    CALL_VOID("nSetForeground", "(Ljava/lang/Object;I)V", thiz, foreground);
}

static void io_nasyncCall(JNIEnv *env, jobject thiz, jint cmdid, jbyteArray body, jint timeout,
        jobject callback, jint appId, jint bizId) {
    CALL_VOID("nasyncCall", "(Ljava/lang/Object;I[BILjava/lang/Object;II)V",
            thiz, cmdid, body, timeout, callback, appId, bizId);
}

static const JNINativeMethod inetIoMethods[] = {
    {"nsetDevtype", "(B)V", (void *) io_nsetDevtype},
    {"nsetAllotUrl", "(Ljava/lang/String;B)V", (void *) io_nsetAllotUrl},
    {"nsetOstype", "(Ljava/lang/String;)V", (void *) io_nsetOstype},
    {"nsetOsver", "(Ljava/lang/String;)V", (void *) io_nsetOsver},
    {"nsetCliVersion", "(Ljava/lang/String;)V", (void *) io_nsetCliVersion},
    {"nlogin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;III)V", (void *) io_nlogin},
    {"nlogout", "()V", (void *) io_nlogout},
    {"nrelogin", "(I)V", (void *) io_nrelogin},
    {"nTestLoadSo", "()V", (void *) io_nTestLoadSo},
    {"nsetDebugFlag", "(Z)V", (void *) io_nsetDebugFlag},
    {"nSetForeground", "(I)V", (void *) io_nSetForeground},
    {"nasyncCall", "(I[BILcom/alibaba/mobileim/channel/service/IIChannelCallback;II)V",
            (void *) io_nasyncCall},
};

/* ---- WxSecurity ---- */

static jboolean sec_checkCertificate(JNIEnv *env, jobject thiz, jstring packageName) {
    jmethodID m = bridge(env, "checkCertificate", "(Ljava/lang/Object;Ljava/lang/String;)Z");
    if (m == NULL) {
        missing(env, "checkCertificate");
        return JNI_FALSE;
    }
    return (*env)->CallStaticBooleanMethod(env, gBridge, m, thiz, packageName);
}

static const JNINativeMethod securityMethods[] = {
    {"checkCertificate", "(Ljava/lang/String;)Z", (void *) sec_checkCertificate},
};


/* ---- TCMPush (push channel) ---- */

#define PUSH_VOID(NAME, SIG, ...) do { \
        jmethodID m = lookup(env, gPushBridge, NAME, SIG); \
        if (m == NULL) { missing(env, NAME); return; } \
        (*env)->CallStaticVoidMethod(env, gPushBridge, m, __VA_ARGS__); \
    } while (0)

#define PUSH_INT(NAME, SIG, ...) do { \
        jmethodID m = lookup(env, gPushBridge, NAME, SIG); \
        if (m == NULL) { missing(env, NAME); return -1; } \
        return (*env)->CallStaticIntMethod(env, gPushBridge, m, __VA_ARGS__); \
    } while (0)

static void push_setDebug(JNIEnv *env, jclass clazz, jint value) {
    PUSH_VOID("setDebug", "(Ljava/lang/Class;I)V", clazz, value);
}

static jint push_auth(JNIEnv *env, jobject thiz, jobject params, jstring deviceId, jstring deviceKey,
        jstring appKey) {
    PUSH_INT("auth", "(Ljava/lang/Object;Ljava/util/Map;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
            thiz, params, deviceId, deviceKey, appKey);
}

static jint push_bindAlias(JNIEnv *env, jobject thiz, jstring appKey, jstring alias) {
    PUSH_INT("bindAlias", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I", thiz, appKey, alias);
}

static jint push_enableMsgPush(JNIEnv *env, jobject thiz, jstring appKey, jint enable) {
    PUSH_INT("enableMsgPush", "(Ljava/lang/Object;Ljava/lang/String;I)I", thiz, appKey, enable);
}

static jint push_getClientId(JNIEnv *env, jobject thiz, jstring appKey, jstring sign, jobject clientId) {
    PUSH_INT("getClientId", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/StringBuffer;)I",
            thiz, appKey, sign, clientId);
}

static jint push_getHeartbeatInterval(JNIEnv *env, jobject thiz) {
    PUSH_INT("getHeartbeatInterval", "(Ljava/lang/Object;)I", thiz);
}

static jint push_getStatus(JNIEnv *env, jobject thiz) {
    PUSH_INT("getStatus", "(Ljava/lang/Object;)I", thiz);
}

static jint push_register(JNIEnv *env, jobject thiz, jobject params, jobject deviceId, jobject deviceKey) {
    PUSH_INT("register", "(Ljava/lang/Object;Ljava/util/Map;Ljava/lang/StringBuffer;Ljava/lang/StringBuffer;)I",
            thiz, params, deviceId, deviceKey);
}

static jint push_report(JNIEnv *env, jobject thiz, jstring msgId, jint flag, jstring data) {
    PUSH_INT("report", "(Ljava/lang/Object;Ljava/lang/String;ILjava/lang/String;)I", thiz, msgId, flag, data);
}

static void push_sendHeartbeat(JNIEnv *env, jobject thiz, jboolean force) {
    PUSH_VOID("sendHeartbeat", "(Ljava/lang/Object;Z)V", thiz, force);
}

static void push_setHeartbeatInterval(JNIEnv *env, jobject thiz, jstring networkType, jint seconds,
        jboolean reset) {
    PUSH_VOID("setHeartbeatInterval", "(Ljava/lang/Object;Ljava/lang/String;IZ)V", thiz, networkType, seconds,
            reset);
}

static void push_setListener(JNIEnv *env, jobject thiz, jobject listener) {
    PUSH_VOID("setListener", "(Ljava/lang/Object;Ljava/lang/Object;)V", thiz, listener);
}

static jint push_setTag(JNIEnv *env, jobject thiz, jstring appKey, jstring tag) {
    PUSH_INT("setTag", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I", thiz, appKey, tag);
}

static void push_setTcmsDataNetworkType(JNIEnv *env, jobject thiz, jint type) {
    PUSH_VOID("setTcmsDataNetworkType", "(Ljava/lang/Object;I)V", thiz, type);
}

static void push_setTcpDataNetworkType(JNIEnv *env, jobject thiz, jint type) {
    PUSH_VOID("setTcpDataNetworkType", "(Ljava/lang/Object;I)V", thiz, type);
}

static void push_start(JNIEnv *env, jobject thiz, jstring allotUrl, jstring ipList, jstring defaultIp,
        jstring deviceId, jstring appKey) {
    PUSH_VOID("start", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;)V", thiz, allotUrl, ipList, defaultIp, deviceId, appKey);
}

static void push_stop(JNIEnv *env, jobject thiz) {
    PUSH_VOID("stop", "(Ljava/lang/Object;)V", thiz);
}

static jint push_unbindAlias(JNIEnv *env, jobject thiz, jstring appKey, jstring alias) {
    PUSH_INT("unbindAlias", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I", thiz, appKey, alias);
}

static jint push_unregClientId(JNIEnv *env, jobject thiz, jstring clientId) {
    PUSH_INT("unregClientId", "(Ljava/lang/Object;Ljava/lang/String;)I", thiz, clientId);
}

static jint push_unsetTag(JNIEnv *env, jobject thiz, jstring appKey, jstring tag) {
    PUSH_INT("unsetTag", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)I", thiz, appKey, tag);
}

static const JNINativeMethod pushMethods[] = {
    {"setDebug", "(I)V", (void *) push_setDebug},
    {"auth", "(Ljava/util/Map;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", (void *) push_auth},
    {"bindAlias", "(Ljava/lang/String;Ljava/lang/String;)I", (void *) push_bindAlias},
    {"enableMsgPush", "(Ljava/lang/String;I)I", (void *) push_enableMsgPush},
    {"getClientId", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/StringBuffer;)I", (void *) push_getClientId},
    {"getHeartbeatInterval", "()I", (void *) push_getHeartbeatInterval},
    {"getStatus", "()I", (void *) push_getStatus},
    {"register", "(Ljava/util/Map;Ljava/lang/StringBuffer;Ljava/lang/StringBuffer;)I", (void *) push_register},
    {"report", "(Ljava/lang/String;ILjava/lang/String;)I", (void *) push_report},
    {"sendHeartbeat", "(Z)V", (void *) push_sendHeartbeat},
    {"setHeartbeatInterval", "(Ljava/lang/String;IZ)V", (void *) push_setHeartbeatInterval},
    {"setListener", "(Lcom/alibaba/tcms/service/ITCMPushListener;)V", (void *) push_setListener},
    {"setTag", "(Ljava/lang/String;Ljava/lang/String;)I", (void *) push_setTag},
    {"setTcmsDataNetworkType", "(I)V", (void *) push_setTcmsDataNetworkType},
    {"setTcpDataNetworkType", "(I)V", (void *) push_setTcpDataNetworkType},
    {"start", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
            (void *) push_start},
    {"stop", "()V", (void *) push_stop},
    {"unbindAlias", "(Ljava/lang/String;Ljava/lang/String;)I", (void *) push_unbindAlias},
    {"unregClientId", "(Ljava/lang/String;)I", (void *) push_unregClientId},
    {"unsetTag", "(Ljava/lang/String;Ljava/lang/String;)I", (void *) push_unsetTag},
};

/* ---- protocol packers: one pair shared by every packer class ---- */

static jbyteArray packer_packData(JNIEnv *env, jobject thiz) {
    jmethodID m = bridge(env, "packData", "(Ljava/lang/Object;)[B");
    if (m == NULL) {
        missing(env, "packData");
        return NULL;
    }
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, gBridge, m, thiz);
}

static jint packer_unpackData(JNIEnv *env, jobject thiz, jbyteArray data) {
    jmethodID m = bridge(env, "unpackData", "(Ljava/lang/Object;[B)I");
    if (m == NULL) {
        missing(env, "unpackData");
        return -1;
    }
    return (*env)->CallStaticIntMethod(env, gBridge, m, thiz, data);
}

static const JNINativeMethod packMethod[] = {
    {"packData", "()[B", (void *) packer_packData},
};

static const JNINativeMethod unpackMethod[] = {
    {"unpackData", "([B)I", (void *) packer_unpackData},
};

static const char *packerClasses[] = {
    "com/alibaba/mobileim/channel/itf/mimsc/ASRTextAnalysisReq",
    "com/alibaba/mobileim/channel/itf/mimsc/ASRTextAnalysisRsp",
    "com/alibaba/mobileim/channel/itf/mimsc/AuthCodeReq",
    "com/alibaba/mobileim/channel/itf/mimsc/AuthCodeRsp",
    "com/alibaba/mobileim/channel/itf/mimsc/CardMsg",
    "com/alibaba/mobileim/channel/itf/mimsc/CascReqSiteApp",
    "com/alibaba/mobileim/channel/itf/mimsc/CascRspSiteApp",
    "com/alibaba/mobileim/channel/itf/mimsc/ChgContactInfo",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqAddblack",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqAddgroup",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqChgContact",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqChggroup",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqDelblack",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqDelgroup",
    "com/alibaba/mobileim/channel/itf/mimsc/CntReqGetblack",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspAddblack",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspAddgroup",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspChgContact",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspChggroup",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspDelblack",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspDelgroup",
    "com/alibaba/mobileim/channel/itf/mimsc/CntRspGetblack",
    "com/alibaba/mobileim/channel/itf/mimsc/ContactInfo",
    "com/alibaba/mobileim/channel/itf/mimsc/DelGroup",
    "com/alibaba/mobileim/channel/itf/mimsc/FriendRecommendItem",
    "com/alibaba/mobileim/channel/itf/mimsc/FriendRecommendList",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfCommon",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfEsSysMsg",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfForcedisconnect",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfImmessage",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfMessageRead",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfOperationtip",
    "com/alibaba/mobileim/channel/itf/mimsc/ImNtfTribe",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqAddcntackNew",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqAddcontactNew",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqChgstatus",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqCommoncmd",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqDelcontact",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqEhelpChgSrvMode",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqEhelpGetSrvMode",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqGetContactsFlag",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqGetLogonInfo",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqGetToken",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqGetUnionContact",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqGetWwGroup",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqMessageRead",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqOfflinemsg",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqReadTimes",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqSearchLatentContact",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqSendimmessage",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqSendmulimmessage",
    "com/alibaba/mobileim/channel/itf/mimsc/ImReqTribe",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspAddcntackNew",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspAddcontactNew",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspCommoncmd",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspDelcontact",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspEhelpChgSrvMode",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspEhelpGetSrvMode",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspGetContactsFlag",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspGetLogonInfo",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspGetToken",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspGetUnionContact",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspGetWwGroup",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspOfflinemsg",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspReadTimes",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspSearchLatentContact",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspSendimmessage",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspSendmulimmessage",
    "com/alibaba/mobileim/channel/itf/mimsc/ImRspTribe",
    "com/alibaba/mobileim/channel/itf/mimsc/Inputstatus",
    "com/alibaba/mobileim/channel/itf/mimsc/LatentContact",
    "com/alibaba/mobileim/channel/itf/mimsc/LogonSessionInfo",
    "com/alibaba/mobileim/channel/itf/mimsc/MessageBody",
    "com/alibaba/mobileim/channel/itf/mimsc/MiscReqGetRequest",
    "com/alibaba/mobileim/channel/itf/mimsc/MiscRspGetRequest",
    "com/alibaba/mobileim/channel/itf/mimsc/MsgAck",
    "com/alibaba/mobileim/channel/itf/mimsc/MsgItem",
    "com/alibaba/mobileim/channel/itf/mimsc/MsgStatus",
    "com/alibaba/mobileim/channel/itf/mimsc/NotifyContactOperate",
    "com/alibaba/mobileim/channel/itf/mimsc/NotifyGroupOperate",
    "com/alibaba/mobileim/channel/itf/mimsc/NotifyMessage",
    "com/alibaba/mobileim/channel/itf/mimsc/NotifyPlugin",
    "com/alibaba/mobileim/channel/itf/mimsc/NotifyPluginAck",
    "com/alibaba/mobileim/channel/itf/mimsc/ReadTimes",
    "com/alibaba/mobileim/channel/itf/mimsc/UserChggroup",
    "com/alibaba/mobileim/channel/itf/mimsc/UserGroup",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsMessage",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsNtfCreateroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsNtfMessage",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsNtfUsersts",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsReqCreateroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsReqExitroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsReqGetroominfo",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsReqInviteroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsReqRoomidlist",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsReqSendMsg",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsRspCreateroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsRspExitroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsRspGetroominfo",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsRspInviteroom",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsRspRoomidlist",
    "com/alibaba/mobileim/channel/itf/mpcsc/MpcsRspSendMsg",
    "com/alibaba/mobileim/channel/itf/mpcsc/RoomInfo",
    "com/alibaba/mobileim/channel/itf/mpcsc/RoomUserInfo"
};

/* Registers the methods one by one: a method the class does not declare native is skipped. */
static void bind(JNIEnv *env, const char *className, const JNINativeMethod *methods, int count) {
    int i;
    jclass clazz = (*env)->FindClass(env, className);
    if (clazz == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    for (i = 0; i < count; i++) {
        if ((*env)->RegisterNatives(env, clazz, &methods[i], 1) != JNI_OK) {
            (*env)->ExceptionClear(env);
        }
    }
    (*env)->DeleteLocalRef(env, clazz);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass local;
    size_t i;
    (void) reserved;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    local = (*env)->FindClass(env, BRIDGE);
    if (local == NULL) {
        /* Without the bridge nothing can be served: bind nothing, so calls stay unsatisfied. */
        (*env)->ExceptionClear(env);
        return JNI_VERSION_1_6;
    }
    gBridge = (jclass) (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    local = (*env)->FindClass(env, PUSH_BRIDGE);
    if (local == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        gPushBridge = (jclass) (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
    }

    bind(env, INETIO, inetIoMethods, (int) (sizeof(inetIoMethods) / sizeof(inetIoMethods[0])));
    bind(env, WXSECURITY, securityMethods, 1);
    if (gPushBridge != NULL) {
        bind(env, TCMPUSH, pushMethods, (int) (sizeof(pushMethods) / sizeof(pushMethods[0])));
    }
    for (i = 0; i < sizeof(packerClasses) / sizeof(packerClasses[0]); i++) {
        bind(env, packerClasses[i], packMethod, 1);
        bind(env, packerClasses[i], unpackMethod, 1);
    }
    return JNI_VERSION_1_6;
}
