/*
 * Sends instant-messaging requests from an Android client over a socket channel through one shared
 * instance returned by getInstance. Static fields hold the app id, device type, client version and
 * dispatch addresses; initStatic fills them and calls initDomain, and this must happen before
 * login, which copies them into the login parameters. Most request methods follow one sequence:
 * report progress 0, build a protocol request object, check the account with isvalideReq, wrap the
 * caller's callback in a WXServiceCallbackDefault with a command id and response class, call
 * WXServiceProxy.asyncCall, then record the command id with SocketTrafficStatsUtil and log.
 * Message content is serialized per subtype by packMessage for one-to-one messages and by
 * packTribeMessage for tribe messages, and all tribe operations go through internalReqTribe or
 * doTribeOperation.
 */
package com.alibaba.mobileim.channel;

import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.itf.mimsc.ASRTextAnalysisReq;
import com.alibaba.mobileim.channel.itf.mimsc.ASRTextAnalysisRsp;
import com.alibaba.mobileim.channel.itf.mimsc.AuthCodeReq;
import com.alibaba.mobileim.channel.itf.mimsc.CardMsg;
import com.alibaba.mobileim.channel.itf.mimsc.CascReqSiteApp;
import com.alibaba.mobileim.channel.itf.mimsc.CascRspSiteApp;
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
import com.alibaba.mobileim.channel.itf.mimsc.ImReqAddcntackNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqAddcontactNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqChgstatus;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqCommoncmd;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqDelcontact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqEhelpChgSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqEhelpGetSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetContactsFlag;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetLogonInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetToken;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqMessageRead;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqReadTimes;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSearchLatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendmulimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImReqTribe;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspAddcntackNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspAddcontactNew;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspCommoncmd;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspDelcontact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspEhelpChgSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspEhelpGetSrvMode;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetContactsFlag;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetLogonInfo;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetToken;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetUnionContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetWwGroup;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspOfflinemsg;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspReadTimes;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSearchLatentContact;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspSendmulimmessage;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspTribe;
import com.alibaba.mobileim.channel.itf.mimsc.Inputstatus;
import com.alibaba.mobileim.channel.itf.mimsc.MessageBody;
import com.alibaba.mobileim.channel.itf.mimsc.MiscReqGetRequest;
import com.alibaba.mobileim.channel.itf.mimsc.MiscRspGetRequest;
import com.alibaba.mobileim.channel.itf.mimsc.MsgItem;
import com.alibaba.mobileim.channel.itf.mimsc.ReadTimes;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqExitroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqGetroominfo;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqInviteroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqRoomidlist;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsReqSendMsg;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspCreateroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspExitroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspGetroominfo;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspInviteroom;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspRoomidlist;
import com.alibaba.mobileim.channel.itf.mpcsc.MpcsRspSendMsg;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;
import com.alibaba.mobileim.channel.itf.tribe.OnInviteTribePacker;
import com.alibaba.mobileim.channel.itf.tribe.SendTribeMsgPacker;
import com.alibaba.mobileim.channel.itf.tribe.Tribe;
import com.alibaba.mobileim.channel.itf.tribe.TribeInfoPacker;
import com.alibaba.mobileim.channel.itf.tribe.TribeListPacker;
import com.alibaba.mobileim.channel.itf.tribe.TribeMembersPacker;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IGeoMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.ITribeImageMsg;
import com.alibaba.mobileim.channel.message.card.ICardMsg;
import com.alibaba.mobileim.channel.message.profilecard.IProfileCardPackerMessage;
import com.alibaba.mobileim.channel.message.profilecard.ProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.profilecard.TribeProfileCardMessagePacker;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;
import com.alibaba.mobileim.channel.service.ChannelStrategy;
import com.alibaba.mobileim.channel.service.IIChannelListener;
import com.alibaba.mobileim.channel.service.WXServiceCallbackDefault;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.SocketTrafficStatsUtil;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有通过socket通讯层去控制协议数据实现Im功能的操作都放到这里
 * 
 */
public class SocketChannel {

	/**
	 * Log tag; API entry points log under TAG + ".api" so they can be filtered apart from internal
	 * diagnostics.
	 */
	private static final String TAG = SocketChannel.class.getSimpleName();
	/**
	 * Lazily created single instance. It is only assigned inside the synchronized getInstance.
	 */
	private static SocketChannel socketManager = null;
	/**
	 * Dispatch address for most password types. initDomain sets it from the environment and, for
	 * the default environment, from sAppId; login copies it into the login parameter.
	 */
	private static String sAlloturl;
	/**
	 * Dispatch address used by login only for the freeopenim and freeopenimtoken password types.
	 */
	private static String sOpenAllotUrl;

	/**
	 * Environment value sent with login. initDomain maps the two reallot environments back to
	 * online and daily, and login narrows it to a byte.
	 */
	private static int sAllotType;
	private static String sWXVersion;// 启动应用时的版本名称
	/**
	 * readTribeMessage prepends this prefix to a tribe id, and readP2PMessage substitutes it for a
	 * leading "tribe" in a contact id.
	 */
	private static final String TRIBE_ID_PREFIX = "chntribe";// 默认tribe前缀为chntribe

	/**
	 * Device type from initStatic. It is sent as devtype in login and in the one-to-one message
	 * requests.
	 */
	private static byte sAppType;
	/**
	 * App id sent with almost every asyncCall. It also selects branches: 2 changes the dispatch
	 * host and the add-contact support flag, and 1 changes the flag in getAllDomainContactList.
	 */
	private static int sAppId;
	/**
	 * App id used for one-to-one IM requests. initStatic sets it equal to sAppId and
	 * changeAppIdForIMMsg can override it. The public sendP2PMessage uses it for both the request
	 * and the asyncCall, while sendP2PInputStatus uses it only inside the request object.
	 */
	private static int sAppIdForSendIMMsg;


	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private SocketChannel() {}


	/**
	 * Synchronized so that two threads calling at once cannot each see null and create separate
	 * instances.
	 */
	public static synchronized SocketChannel getInstance() {
		if (socketManager == null)
			socketManager = new SocketChannel();
		return socketManager;
	}

	/**
	 * The override lasts until the next initStatic call, which resets sAppIdForSendIMMsg to the
	 * app id.
	 */
	protected static void changeAppIdForIMMsg(int iAppId) {
		sAppIdForSendIMMsg = iAppId;
	}

	/**
	 * 
	 * @param ver
	 * @param wxServerType
	 * @param devtype
	 * @param appid
	 *            应用id
	 */
	protected static void initStatic(String ver,
			WXType.WXEnvType wxServerType, byte devtype, int appid) {
		// An empty version aborts initialization entirely. No static is written and initDomain is
		// not called, so the addresses stay unset and a later login sends a null allot URL and app
		// id 0. The RuntimeException is only there to put a stack trace in the log.
		if (TextUtils.isEmpty(ver)) {
			WxLog.e(TAG, "initApp fail.", new RuntimeException());
			return;
		}
		// sAppId must be assigned before initDomain runs, because initDomain's default branch
		// reads sAppId to choose between two hosts.
		sWXVersion = ver;
		sAppType = devtype;
		sAppId = appid;
		sAppIdForSendIMMsg = appid;
		// Dispatch addresses depend on both the environment and the app id just stored, so this
		// call has to come last.
		initDomain(wxServerType);
	}

	/**
	 * 根据环境选择域名
	 * 
	 * @param wxEnvType
	 */
	protected static void initDomain(WXType.WXEnvType wxEnvType) {
		// Each named environment selects its own dispatch address. Any other value, including
		// online, falls through to the final else.
		if (wxEnvType == WXType.WXEnvType.daily) {
			sAlloturl = "dispatch-daily.example:8081";
		} else if (wxEnvType == WXType.WXEnvType.pre) {
			sAlloturl = "dispatch-pre.example";
		} else if (wxEnvType == WXType.WXEnvType.test) {
			sAlloturl = "10.125.5.127:8081";
		} else if (wxEnvType == WXType.WXEnvType.onlineReallot) {
			sAlloturl = "10.232.129.213:8082";
		} else if (wxEnvType == WXType.WXEnvType.dailyReallot) {
			sAlloturl = "10.232.136.85:8082";
		} else {
			// The default environment picks its host by app id. Because sAppId is read here,
			// calling initDomain on its own before initStatic uses the previous or default app id
			// of 0.
			if (sAppId == 2) {
				sAlloturl = "dispatch-legacy.example";
			} else {
				sAlloturl = "dispatch-sdk.example";
			}
		}
		// Each branch assigns the same address, so sOpenAllotUrl does not vary with the
		// environment.
		if (wxEnvType == WXType.WXEnvType.daily) {
			sOpenAllotUrl = "10.125.55.30:8084";
		} else if (wxEnvType == WXType.WXEnvType.test) {
			sOpenAllotUrl = "10.125.55.30:8084";
		} else if (wxEnvType == WXType.WXEnvType.pre) {
			sOpenAllotUrl = "10.125.55.30:8084";
		} else {
			sOpenAllotUrl = "10.125.55.30:8084";
		}
		// The allot type starts as the environment's own value. The two reallot environments are
		// then overwritten with the base values: for example, onlineReallot sends
		// online.getValue(), while sAlloturl keeps the reallot address chosen above.
		sAllotType = wxEnvType.getValue();
		if (wxEnvType == WXType.WXEnvType.onlineReallot) {
			sAllotType = WXType.WXEnvType.online.getValue();
		}

		if (wxEnvType == WXType.WXEnvType.dailyReallot) {
			sAllotType = WXType.WXEnvType.daily.getValue();
		}
	}

	/** 日志中不输出凭证明文 **/
	private static String maskSecret(String value) {
		// Returns "empty" for a null or empty value and "***" otherwise, so a log shows whether a
		// credential was supplied without showing its content.
		return TextUtils.isEmpty(value) ? "empty" : "***";
	}

	/**
	 * 
	 * @param ego
	 * @param listener
	 * @param freeId
	 */
	public void login(EgoAccount ego, MessageDispatcher listener, String freeId) {
		// Validates the account and the credential fields required by the password type, fills the
		// login parameter from the static configuration, and hands off to WXServiceProxy. Any
		// failed check returns early through onLoginParamInvalid, which throws in debug builds.
		if (ego == null) {
			onLoginParamInvalid("ego = null", listener);
			return;
		}
		if (ego.getAccount() == null) {
			onLoginParamInvalid("ego.account = null", listener);
			return;
		}
		// A null listener only throws in debug builds. In release builds login continues with a
		// null listener, and onLoginParamInvalid then has nobody to report failures to.
		if (listener == null && IMChannel.DEBUG) {
			throw new IllegalArgumentException("listener = null");
		}

		// Each branch below checks the fields its password type needs. Types not matched by any
		// branch, such as the free open types, pass without field checks.
		WXType.WXPwdType pwdType = ego.getLoginParam().getPwdType();
		if (pwdType == WXType.WXPwdType.password) { // 传递账号和密码
			if (TextUtils.isEmpty(ego.getAccount())
					|| TextUtils.isEmpty(ego.getLoginParam().getPassword())) {
				WxLog.d(TAG, "account:" + ego.getAccount() + " password:"
						+ maskSecret(ego.getLoginParam().getPassword()));
				onLoginParamInvalid(
						"pwdtype password with empty account or password",
						listener);
				return;
			}
		} else if (pwdType == WXType.WXPwdType.auth) {
			if (TextUtils.isEmpty(ego.getAccount())
					|| TextUtils.isEmpty(ego.getLoginParam().getPassword())
					|| TextUtils.isEmpty(ego.getLoginParam().getAuthCode())
					|| TextUtils.isEmpty(ego.getLoginParam().getAuthUrl())) {
				WxLog.d(TAG, "account:" + ego.getAccount() + " password:"
						+ maskSecret(ego.getLoginParam().getPassword()) + " authCode:"
						+ ego.getLoginParam().getAuthCode() + " authUrl:"
						+ ego.getLoginParam().getAuthUrl());
				onLoginParamInvalid(
						"pwdtype auth with empty account or password or auth code or auth url",
						listener);
				return;
			}
		} else if (pwdType == WXType.WXPwdType.token
				|| pwdType == WXType.WXPwdType.openimToken) { // 通过id和token登录
			if (TextUtils.isEmpty(ego.getID())
					|| TextUtils.isEmpty(ego.getLoginParam().getToken())) {
				WxLog.d(TAG, "id:" + ego.getID() + " token:"
						+ maskSecret(ego.getLoginParam().getToken()));
				onLoginParamInvalid("pwdtype token with empty id or token",
						listener);
				return;
			}
		} else if (pwdType == WXType.WXPwdType.ssoToken) { // sso登录
			if (TextUtils.isEmpty(ego.getID())
					|| TextUtils.isEmpty(ego.getLoginParam().getSsoParam())) {
				WxLog.d(TAG, "id:" + ego.getID() + " sso Param:"
						+ maskSecret(ego.getLoginParam().getSsoParam()));
				onLoginParamInvalid(
						"pwdtype ssoToken with empty id or ssoParam", listener);
				return;
			}
		} else if (pwdType == WXType.WXPwdType.openimToken) { // 通过account和password登录
			if (TextUtils.isEmpty(ego.getAccount())
					|| TextUtils.isEmpty(ego.getLoginParam().getPassword())) {
				WxLog.d(TAG, "account:" + ego.getAccount() + " password:"
						+ maskSecret(ego.getLoginParam().getPassword()));
				onLoginParamInvalid(
						"pwdtype openimToken with empty account or password",
						listener);
				return;
			}
		} else if (pwdType == WXType.WXPwdType.trust_token) { // 通过id或者account和ssoParam进行登录
			if ((TextUtils.isEmpty(ego.getID()) && TextUtils.isEmpty(ego
					.getAccount()))
					|| TextUtils.isEmpty(ego.getLoginParam().getSsoParam())) {
				String detail = "id:" + ego.getID() + " account:"
						+ ego.getAccount() + " sso Param:"
						+ maskSecret(ego.getLoginParam().getSsoParam());
				WxLog.d(TAG, detail);
				onLoginParamInvalid(
						"pwdtype trustToken with empty id or ssoParam,detail="
								+ detail, listener);
				return;
			}
		}

		// For token logins, a session id and secret are read from WXSecurityStoreWrapper under
		// keys built from the user id, for example id "u1" reads "u1_sessionId" and "u1_secret".
		// Only non-empty stored values overwrite what the login parameter already holds.
		if (pwdType == WXType.WXPwdType.token) {
			String sessionId = null, secret = null;
			sessionId = WXSecurityStoreWrapper
					.getString(ego.getID() + "_sessionId");
			if (!TextUtils.isEmpty(sessionId)) {
				ego.getLoginParam().setSessionId(sessionId);
			}
			secret = WXSecurityStoreWrapper.getString(ego.getID() + "_secret");
			if (!TextUtils.isEmpty(secret)) {
				ego.getLoginParam().setSecret(secret);
			}
		}

		// These values come from initStatic. If it never ran, the app id is 0 and the version is
		// null.
		ego.getLoginParam().setAppId(sAppId);
		ego.getLoginParam().setWxVersion(sWXVersion);
		// The free open login types use the open dispatch address; every other type uses
		// sAlloturl.
		if (pwdType == WXType.WXPwdType.freeopenim
				|| pwdType == WXType.WXPwdType.freeopenimtoken) {
			ego.getLoginParam().setAllotUrl(sOpenAllotUrl);
		} else {
			ego.getLoginParam().setAllotUrl(sAlloturl);
		}
		// Narrowed to a byte, so only the low eight bits of the environment value are sent.
		ego.getLoginParam().setAllotType((byte) sAllotType);
		ego.getLoginParam().setOsType("android");
		// Build.VERSION.SDK is the platform API level as a string.
		ego.getLoginParam().setOsVer(Build.VERSION.SDK);

		ego.getLoginParam().setDevType(sAppType);
		// The caller's freeId is sent as the last IP, unless the debug block below clears it.
		ego.getLoginParam().setLastIp(freeId);
		// In debug builds with a reallot environment, the last IP is cleared, so the freeId passed
		// in is not sent.
		if (IMChannel.DEBUG) {
			WXType.WXEnvType envtype = IMChannel.getDomain(IMChannel.getApplication());
			if(envtype==WXType.WXEnvType.dailyReallot||envtype==WXType.WXEnvType.onlineReallot){
				ego.getLoginParam().setLastIp(null);
			}
		}
		// The listener travels with the login parameter, which is how login results reach the
		// MessageDispatcher.
		ego.getLoginParam().setListener(listener);
		ego.getLoginParam().setPwdType(pwdType);
		// Login is started before the degrade strategy and timeout negotiation are notified. The
		// negotiator is initialized with the app id before negotiation starts, and that order must
		// hold.
		WXServiceProxy.getInstance().login(ego.asInterface(),
				ego.getLoginParam());
		DegradeStrategyMgr.getInstance().handleStartLogin();
		TimeOutNegotiator.getInstance()
				.init(sAppId, IMChannel.getApplication());
		TimeOutNegotiator.getInstance().startNegotiation(
				IMChannel.getApplication());
		WxLog.i(TAG + ".api", "start_login version=" + sWXVersion);
	}

	/**
	 * In debug builds an invalid parameter throws so the mistake surfaces at once. In release
	 * builds the listener receives loginFail with code -6; a null listener is skipped, and a
	 * RemoteException from the listener is only logged.
	 */
	private void onLoginParamInvalid(String msg, IIChannelListener listener) {
		if (IMChannel.DEBUG) {
			throw new IllegalArgumentException(msg);
		} else if (listener != null)
			try {
				listener.loginFail(null, -6, null, null, null);
			} catch (RemoteException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
	}

	/**
	 * 
	 * @param ego
	 *            登录用户
	 * @param state
	 *            在线状态
	 * @param reqBizId
	 */
	public void changeOnlineStatus(EgoAccount ego, WXType.WXOnlineState state,
			int reqBizId) {
		// There is no callback here, so an account that is null or not logged in is dropped with
		// only a warning.
		if (!isvalideReq(ego)) {
			WxLog.w(TAG, "ego null");
			return;
		}
		ImReqChgstatus reqChgstatus = new ImReqChgstatus();
		reqChgstatus.setBasicStatus(state.getValue());
		reqChgstatus.setPredefStatus((byte) 2);
		// The local online state is updated before sending, so it changes even when the asyncCall
		// below throws.
		ego.setOnlineState(state);
		try {
			// A null callback is passed, so the server's reply to the status change is not
			// delivered to any caller.
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777244, reqChgstatus.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, null);
			SocketTrafficStatsUtil.add(16777244);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (UnsatisfiedLinkError e) {
			WXServiceProxy.getInstance().retryAsyncCall(ego.asInterface(),
					16777244, reqChgstatus, reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					null);
		}
		WxLog.i(TAG + ".api", "reqChgStatus");
	}

	/**
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            添加联系人结果回调接口
	 * @param contactId
	 *            联系人ID
	 * @param nickName
	 *            昵称
	 * @param md5Phone
	 *            MD5加密的手机
	 * @param type
	 *            添加联系人类型
	 * @param msg
	 *            添加联系人的请求信息
	 * @param reqBizId
	 */
	public void addContact(EgoAccount ego, IWxCallback cb, String contactId,
			String nickName, String md5Phone,
			WXType.WXAddContactType type, String msg, int reqBizId) {
		// Progress 0 is reported before validation, so a caller with an invalid account sees
		// onProgress(0) followed by onError(2, "").
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqAddcontactNew reqAddcontactNew = new ImReqAddcontactNew();
		ContactInfo contact = new ContactInfo();
		contact.setContactId(contactId);
		contact.setNickName(nickName);
		contact.setMd5Phone(md5Phone);
		reqAddcontactNew.setContact(contact);
		reqAddcontactNew.setType(type.getValue());
		reqAddcontactNew.setMessage(msg);
		// The support flag depends on the app id: 9 when sAppId is 2 and 1 for any other app.
		if (sAppId ==2) {
			reqAddcontactNew.setSupportFlag(9);
		} else {
			reqAddcontactNew.setSupportFlag(1);
		}
		// The request is built before this check but discarded when the account is null or not
		// logged in.
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqAddContactNew invalid");
			return;
		}
		// The wrapper pairs the caller's callback with the command id and the response class
		// expected for it; the same command id is passed to asyncCall.
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554434, ImRspAddcontactNew.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554434,
					reqAddcontactNew.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554434);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqAddContactNew");
	}

	/**
	 * 获取应用登录token
	 * 
	 * @param ego
	 * @param cb
	 * @param type
	 *            token类型
	 * @param reqBizId
	 * @param usedata
	 *            客户端自定义透传字段
	 */
	public void getAppToken(EgoAccount ego, IWxCallback cb,
			WXType.WXAppTokenType type, int reqBizId, String usedata) {
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqGetToken reqGetToken = new ImReqGetToken();
		// The token type is sent as its enum value, and usedata is carried in the request
		// unchanged for the client's own use.
		reqGetToken.setType(type.getValue());
		reqGetToken.setClientusedata(usedata);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetToken invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777222, ImRspGetToken.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777222, reqGetToken.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777222);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqGetToken");
	}

	/**
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            添加联系人结果回调接口
	 * @param opCode
	 *            true:同意对方请求; false:拒绝对方请求
	 * @param contactId
	 *            联系人ID
	 * @param nickName
	 *            联系人昵称
	 * @param msg
	 *            添加联系人的回复信息
	 * @param reqBizId
	 */
	public void ackAddContact(EgoAccount ego, IWxCallback cb, boolean opCode,
			String contactId, String nickName, String msg, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqAddcntackNew reqAddcntackNew = new ImReqAddcntackNew();
		// The opcode is inverted relative to the boolean: true (accept) is sent as 0 and false
		// (reject) as 1.
		reqAddcntackNew.setOpcode((byte) (opCode ? 0 : 1));
		reqAddcntackNew.setContactId(contactId);
		reqAddcntackNew.setNickName(nickName);
		reqAddcntackNew.setMessage(msg);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqAckContacts invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554437, ImRspAddcntackNew.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554437,
					reqAddcntackNew.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554437);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqAckContacts");
	}

	/**
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            删除联系人结果回调接口
	 * @param contactList
	 *            被删除联系人列表
	 * @param reqBizId
	 */
	public void deleteContact(EgoAccount ego, IWxCallback cb,
			ArrayList<String> contactList, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqDelcontact reqDelcontact = new ImReqDelcontact();
		// The list is passed to the request as given; null or empty lists are not checked here.
		reqDelcontact.setContactList(contactList);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqDelContact invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554436, ImRspDelcontact.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554436, reqDelcontact.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554436);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqDelContact");
	}

	/**
	 * 发送点对点消息
	 * 
	 * @param ego
	 *            登录用户
	 * @param targetId
	 *            目标客户的ID
	 * @param cb
	 *            发送点对点消息结果回调接口
	 * @param message
	 *            消息
	 * @param reqBizId
	 */
	public void sendP2PMessage(EgoAccount ego, IWxCallback cb, IMsg message,
			String targetId, int reqBizId) {
		// Uses the IM app id, which changeAppIdForIMMsg may have changed, rather than sAppId.
		sendP2PMessage(ego, cb, message, targetId, sAppIdForSendIMMsg, reqBizId);
	}

	/**
	 * 发送点对点消息
	 * 
	 * @param ego
	 *            登录用户
	 * @param targetId
	 *            目标客户的ID
	 * @param cb
	 *            发送点对点消息结果回调接口
	 * @param message
	 *            消息
	 * @param appId
	 *            appid
	 * @param reqBizId
	 */
	private void sendP2PMessage(EgoAccount ego, IWxCallback cb, IMsg message,
			String targetId, int appId, int reqBizId) {

		// The collection type is derived from the message subtype. The WW check runs first, so a
		// subtype accepted by both strategies goes to Biz_WW_P2P; anything else stays
		// Biz_WX_OTHER.
		WXType.MsgCollectionType msgCollectionType = WXType.MsgCollectionType.Biz_WX_OTHER;
		// message must be non-null because its subtype is read before anything else. There is no
		// isvalideReq check in this method; a null ego fails inside the try below and is only
		// logged.
		int subType = message.getSubType();
		if (ChannelStrategy.isBiz_WW_P2P(subType)) {
			msgCollectionType = WXType.MsgCollectionType.Biz_WW_P2P;
		} else if (ChannelStrategy.isBiz_WX_P2P(subType)) {//如果是走慢道，则走到Biz_WX_P2P
			msgCollectionType = WXType.MsgCollectionType.Biz_WX_P2P;
		}
		if (cb != null) {
			cb.onProgress(0);
		}
		// The target id is converted through AccountUtils before it is placed in the request.
		targetId = AccountUtils.hupanIdToTbId(targetId);
		ImReqSendimmessage sendimmessage = new ImReqSendimmessage(appId);
		sendimmessage.setMsgId(message.getMsgId());
		sendimmessage.setTargetId(targetId);
		sendimmessage.setNickName(message.getAuthorName());
		sendimmessage.setType((byte) 1);
		sendimmessage.setMsgType((byte) 0);
		// packMessage runs outside the try, so an image or audio message without content throws
		// IllegalArgumentException to the caller after onProgress(0) has already fired.
		sendimmessage.setMessage(packMessage(message));
		sendimmessage.setDevtype(sAppType);
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777249, ImRspSendimmessage.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777249,
					sendimmessage.packData(), reqBizId, appId,
					msgCollectionType.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777249);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		// Each send resets the negotiated timeout to 0, whereas logout sets it to
		// Integer.MAX_VALUE.
		TimeOutNegotiator.getInstance().updateTimeOut(0);
		WxLog.i(TAG + ".api", "reqSendMessage");
	}

	/**
	 * 发送多个联系人的点对点消息
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            发送点对点消息结果回调接口
	 * @param message
	 *            消息
	 * @param targetIds
	 *            目标客户的ID列表
	 * @param msgCollectionType
	 * @param reqBizId
	 */
	public void sendMultiImMessage(EgoAccount ego, IWxCallback cb,
			IMsg message, ArrayList<String> targetIds,
			WXType.MsgCollectionType msgCollectionType, int reqBizId) {
		// The caller chooses the collection type, and the request always carries sAppId rather
		// than the IM app id.
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqSendmulimmessage sendmulimmessage = new ImReqSendmulimmessage();
		sendmulimmessage.setMsgId(message.getMsgId());
		sendmulimmessage.setTargetidList(targetIds);
		sendmulimmessage.setType((byte) 1);
		sendmulimmessage.setMsgType((byte) 0);
		// The message is packed before the account check, so a malformed message throws even when
		// ego is null.
		sendmulimmessage.setMessage(packMessage(message));
		sendmulimmessage.setAppId(sAppId);
		sendmulimmessage.setDevtype(sAppType);
		// Only a null account is rejected here; the login state is not checked as isvalideReq
		// would.
		if (ego == null) {
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "sendMultiImMessage invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777344,
				ImRspSendmulimmessage.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777344,
					sendmulimmessage.packData(), reqBizId, sAppId,
					msgCollectionType.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777344);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.d(TAG + ".api", "sendMultiImMessage");
	}

	/**
	 * Serializes one message into a MessageBody holding a single MsgItem, with data laid out by
	 * subtype, and attaches the sender as client data when present. The subtype is cast to a byte,
	 * so only its low eight bits are compared in the checks below.
	 */
	private byte[] packMessage(IMsg message) {
		MsgItem msgItem = new MsgItem();
		msgItem.setSubType((byte) message.getSubType());
		// Location data is "longitude,latitude,content". For example, longitude 120.1, latitude
		// 30.2 and content "Park" give "120.1,30.2,Park".
		if (msgItem.getSubType() == 8) {// 地理位置
			IGeoMsg iGeoMsg = (IGeoMsg) message;
			StringBuilder builder = new StringBuilder();
			builder.append(iGeoMsg.getLongitude() + "");
			builder.append(",");
			builder.append(iGeoMsg.getLatitude() + "");
			builder.append(",");
			builder.append(iGeoMsg.getContent());
			msgItem.setData(builder.toString().getBytes());
		} else if (msgItem.getSubType() == 1
				|| msgItem.getSubType() == 4) {// 图片
			if (TextUtils.isEmpty(message.getContent())) {
				throw new IllegalArgumentException(
						"图片消息应该包含图片的url: IMsg#getContent()");
			}
			IImageMsg iImageMsg = (IImageMsg) message;
			msgItem.setUrl(WXUtil.checkHttpUrl(iImageMsg.getImagePreUrl()));
			msgItem.setFileSize(iImageMsg.getFileSize());
			msgItem.setData(WXUtil.checkHttpUrl(message.getContent()).getBytes());
		} else if (msgItem.getSubType() == 2) {// 语音
			if (TextUtils.isEmpty(message.getContent())) {
				throw new IllegalArgumentException(
						"语音消息应该包含语音的url:IMsg#getContent()");
			}
			IAudioMsg iAudioMsg = (IAudioMsg) message;
			msgItem.setPlayTime(iAudioMsg.getPlayTime());
			msgItem.setFileSize(iAudioMsg.getFileSize());
			msgItem.setData(WXUtil.checkHttpUrl(message.getContent()).getBytes());

		} else if (msgItem.getSubType() == 20) {// 卡片
			ICardMsg iCard = (ICardMsg) message;
			CardMsg cardMsg = new CardMsg();
			cardMsg.setCardId(iCard.getCardID());
			cardMsg.setHeadUrl(WXUtil.checkHttpUrl(iCard.getCardHeadUrl()));
			cardMsg.setAudioTime(iCard.getCardAudioTime());
			cardMsg.setAudioUrl(WXUtil.checkHttpUrl(iCard.getCardAudioUrl()));
			cardMsg.setMessage(iCard.getCardMessage());
			cardMsg.setImageUrl(WXUtil.checkHttpUrl(iCard.getCardImageUrl()));
			msgItem.setData(cardMsg.packData());
		} else if (msgItem.getSubType() == 55) {// 分享消息
			if (ISharePackerMsg.class.isAssignableFrom(message.getClass())) {
				ISharePackerMsg iShare = (ISharePackerMsg) message;
				ShareMsgPacker packer = new ShareMsgPacker(iShare);
				String data = packer.packData();
				if (data != null) {
					msgItem.setData(data.getBytes());
				}
			} else {
				String content = message.getContent();
				if (content != null) {
					msgItem.setData(content.getBytes());
				}
			}
		} else if (msgItem.getSubType() == 52) {// 名片
			if (IProfileCardPackerMessage.class.isAssignableFrom(message
					.getClass())) {
				IProfileCardPackerMessage iProfileCard = (IProfileCardPackerMessage) message;
				ProfileCardMessagePacker packer = new ProfileCardMessagePacker(
						iProfileCard);
				String data = packer.packData();
				if (data != null) {
					msgItem.setData(data.getBytes());
				}
			} else {
				String content = message.getContent();
				if (content != null) {
					msgItem.setData(content.getBytes());
				}
			}
		} else {
			// Other subtypes send the text content when it is non-empty and fall back to the
			// binary blob otherwise.
			if (!TextUtils.isEmpty(message.getContent())) {
				msgItem.setData(message.getContent().getBytes());
			} else {
				msgItem.setData(message.getBlob());
			}
		}
		// Client data is attached only when getClientData returns a non-empty string, that is,
		// when the message has a sender.
		String clientData = getClientData(message);
		if (!TextUtils.isEmpty(clientData)) {
			msgItem.setCliExtData(clientData);
		}
		ArrayList<MsgItem> messageList = new ArrayList<MsgItem>();
		messageList.add(msgItem);
		MessageBody body = new MessageBody();
		body.setMessageList(messageList);
		return body.packData();
	}

	/**
	 * Returns JSON with a single "from" key, for example from "abc" gives {"from":"abc"}. It
	 * returns null when from is empty or when the JSON cannot be built.
	 */
	private String getClientData(IMsg message) {
		if (!TextUtils.isEmpty(message.getFrom())) {
			try {
				JSONObject json = new JSONObject();
				json.put("from", message.getFrom());
				return json.toString();
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            发送输入状态回调接口
	 * @param state
	 *            输入状态
	 * @param targetId
	 *            目标客户的ID
	 * @param reqBizId
	 */
	public void sendP2PInputStatus(EgoAccount ego, IWxCallback cb,
			WXType.WXInpuState state, String targetId, int reqBizId) {
		// Sends typing status through the same command as chat messages. It differs in message id
		// 0, type 0, msgType 1 and data that is the packed Inputstatus rather than a MessageBody.
		if (cb != null) {
			cb.onProgress(0);
		}
		Inputstatus inputStatus = new Inputstatus();
		inputStatus.setInputStatus((byte) state.getValue());
		byte[] data = inputStatus.packData();
		// The request carries the IM app id, but the asyncCall below uses sAppId and Biz_WX_OTHER
		// regardless of any override.
		ImReqSendimmessage sendimmessage = new ImReqSendimmessage(
				sAppIdForSendIMMsg);
		sendimmessage.setMsgId(0L);
		sendimmessage.setTargetId(targetId);
		sendimmessage.setType((byte) 0);
		sendimmessage.setMsgType((byte) 1);
		sendimmessage.setMessage(data);
		sendimmessage.setDevtype(sAppType);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqSendInputStatus invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777249, ImRspSendimmessage.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777249,
					sendimmessage.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			// This log entry is only written when asyncCall returns without throwing.
			WxLog.i(TAG, "reqSendInputStatus" + state.getValue());
			SocketTrafficStatsUtil.add(16777249);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqSendInputStatus" + targetId + "state"
				+ state);
	}

	/**
	 * 登出IM
	 * 
	 * @param curAccount
	 *            当前用户
	 */
	public void logout(EgoAccount curAccount) {
		// After logout the negotiated timeout is set to Integer.MAX_VALUE; the next sendP2PMessage
		// sets it back to 0.
		WxLog.i(TAG + ".api", "socketmanagerLogout");
		WXServiceProxy.getInstance().logout(curAccount, sAppId);
		TimeOutNegotiator.getInstance().updateTimeOut(Integer.MAX_VALUE);
	}

	/**
	 * 登出当前用户
	 */
	public void logoutCurrentAccount() {
		WxLog.i(TAG + ".api", "logoutCurrentAccount");
		// Logs out by app id without needing an account object.
		WXServiceProxy.getInstance().logoutCurrentAccount(sAppId);
		TimeOutNegotiator.getInstance().updateTimeOut(Integer.MAX_VALUE);
	}

	/**
	 * 创建群
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            创建群结果回调接口
	 * @param roomName
	 *            群名称
	 * @param companList
	 *            群成员
	 * @param reqBizId
	 */
	public void createRoom(EgoAccount ego, IWxCallback cb, String roomName,
			ArrayList<RoomUserInfo> companList, int reqBizId) {
		// Room requests use the mpcs request classes but follow the same validate, wrap and
		// asyncCall sequence as contact requests.
		if (cb != null) {
			cb.onProgress(0);
		}
		MpcsReqCreateroom createroom = new MpcsReqCreateroom();
		createroom.setRoomName(roomName);
		createroom.setContactList(companList);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqCreateRoom invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				218103809, MpcsRspCreateroom.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					218103809, createroom.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(218103809);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqCreateRoom");
	}

	/**
	 * 退出roomId的群组
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            退群结果回调接口
	 * @param roomId
	 *            id值
	 * @param reqBizId
	 */
	public void exitRoom(EgoAccount ego, IWxCallback cb, String roomId,
			int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		MpcsReqExitroom exitroom = new MpcsReqExitroom();
		exitroom.setRoomId(roomId);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqExitRoom invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				218103811, MpcsRspExitroom.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					218103811, exitroom.packData(), reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					wxscd);
			SocketTrafficStatsUtil.add(218103811);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqExitRoom");
	}

	/**
	 * 群组中发送消息
	 * 
	 * @param ego
	 *            登录用户
	 * @param cb
	 *            发送群消息结果回调接口
	 * @param iMsg
	 *            消息
	 * @param roomId
	 *            group id
	 * @param reqBizId
	 */
	public void sendRoomMessage(EgoAccount ego, IWxCallback cb, IMsg iMsg,
			String roomId, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		// Builds the MsgItem inline instead of calling packMessage. No URL checking is done,
		// subtype 4 is not treated as an image, and no client data is attached.
		MsgItem msgItem = new MsgItem();
		msgItem.setSubType((byte) iMsg.getSubType());
		// Location uses the same "longitude,latitude,content" layout as packMessage.
		if (msgItem.getSubType() == 8) {
			IGeoMsg iGeoMsg = (IGeoMsg) iMsg;
			StringBuilder builder = new StringBuilder();
			builder.append(iGeoMsg.getLongitude() + "");
			builder.append(",");
			builder.append(iGeoMsg.getLatitude() + "");
			builder.append(",");
			builder.append(iMsg.getContent());
			msgItem.setData(builder.toString().getBytes());
		} else if (msgItem.getSubType() == 2) {
			IAudioMsg iAudioMsg = (IAudioMsg) iMsg;
			msgItem.setPlayTime(iAudioMsg.getPlayTime());
			msgItem.setFileSize(iAudioMsg.getFileSize());
			// Outside the location branch, content must be non-null, because it is dereferenced
			// outside any try and would throw to the caller.
			msgItem.setData(iMsg.getContent().toString().getBytes());
		} else if (msgItem.getSubType() == 1) {
			IImageMsg iImageMsg = (IImageMsg) iMsg;
			msgItem.setUrl(iImageMsg.getImagePreUrl());
			msgItem.setFileSize(iImageMsg.getFileSize());
			msgItem.setData(iMsg.getContent().toString().getBytes());
		} else {
			msgItem.setData(iMsg.getContent().getBytes());
		}

		ArrayList<MsgItem> messageList = new ArrayList<MsgItem>();
		messageList.add(msgItem);
		MessageBody body = new MessageBody();
		body.setMessageList(messageList);
		byte[] msg = body.packData();

		MpcsReqSendMsg reqSendMsg = new MpcsReqSendMsg();
		reqSendMsg.setRoomId(roomId);
		reqSendMsg.setMsgType((byte) 0);
		reqSendMsg.setMessage(msg);
		// The room id is used as both the room and the target of the message.
		reqSendMsg.setTargetId(roomId);
		reqSendMsg.setMsgId(iMsg.getMsgId());
		// Only a null account is rejected; the login state is not checked here.
		if (ego == null) {
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqSendRoomMessage invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				218103813, MpcsRspSendMsg.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					218103813, reqSendMsg.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(218103813);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqSendRoomMessage");
	}

	/**
	 * 邀请其他人加入群
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            邀请加入群结果回调接口
	 * @param roomId
	 *            群id
	 * @param invitedCntList
	 *            被邀请人
	 * @param reqBizId
	 */
	public void inviteCnt2JoinInRoom(EgoAccount ego, IWxCallback cb,
			String roomId, ArrayList<RoomUserInfo> invitedCntList, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		MpcsReqInviteroom reqInviteroom = new MpcsReqInviteroom();
		reqInviteroom.setRoomId(roomId);
		reqInviteroom.setUserIds(invitedCntList);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqInviterRoom invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				218103815, MpcsRspInviteroom.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					218103815, reqInviteroom.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(218103815);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqInviterRoom");
	}

	/**
	 * 查询RoomId群的信息
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取群信息结果回调接口
	 * @param roomId
	 *            群id
	 * @param msgTimeStamp
	 *            消息时间戳
	 * @param contactTimeStamp
	 *            群成员时间戳
	 * @param reqBizId
	 */
	public void getRoomInfo(EgoAccount ego, IWxCallback cb, String roomId,
			long msgTimeStamp, long contactTimeStamp, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		MpcsReqGetroominfo reqGetroominfo = new MpcsReqGetroominfo();
		reqGetroominfo.setRoomId(roomId);
		reqGetroominfo.setMsgTimes(msgTimeStamp);
		reqGetroominfo.setMemberTimes(contactTimeStamp);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetRoomInfo invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				218103812, MpcsRspGetroominfo.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					218103812, reqGetroominfo.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(218103812);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqGetRoomInfo");
	}

	/**
	 * 获取群列表 业务服务：mpcs
	 * 
	 * @param ego
	 * @param callback
	 * @param reqBizId
	 */
	public void getRoomChatList(EgoAccount ego, IWxCallback callback,
			int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		// The room list request has no parameters; only the account's session identifies whose
		// rooms are returned.
		MpcsReqRoomidlist request = new MpcsReqRoomidlist();
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqRoomidlist invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				218103816, MpcsRspRoomidlist.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					218103816, request.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(218103816);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG, "reqRoomidlist");
	}

	/**
	 * 搜索附近的潜在联系人
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            搜索结果回调接口
	 * @param flag
	 *            搜索类型
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param reqBizId
	 */
	public void searchLatentContact(EgoAccount ego, IWxCallback cb,
			WXType.WXLatentContactType flag, double latitude, double longitude,
			int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqSearchLatentContact reqSearchLatentContact = new ImReqSearchLatentContact();
		// The search type is sent as its enum value, with latitude and longitude as doubles.
		reqSearchLatentContact.setAction(flag.getValue());
		reqSearchLatentContact.setLatitude(latitude);
		reqSearchLatentContact.setLongitude(longitude);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqSearchLatentContact invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777313,
				ImRspSearchLatentContact.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777313,
					reqSearchLatentContact.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777313);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqSearchLatentContact");
	}

	/**
	 * 获取联系人列表
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取联系人结果回调接口
	 * @param contact_timestamp
	 *            联系人时间戳
	 * @param count
	 *            联系人个数
	 * @param reqBizId
	 */
	public void getContactList(EgoAccount ego, IWxCallback cb,
			int contact_timestamp, int count, int reqBizId) {
		// Flag 0 requests the ordinary contact list; getAllDomainContactList sends 1, or 3 when
		// sAppId is 1.
		getContactList_(ego, cb, contact_timestamp, count, 0, reqBizId);
	}

	/**
	 * 获取所有域的联系人列表
	 * 
	 * @param ego
	 * @param cb
	 * @param contact_timestamp
	 * @param count
	 * @param reqBizId
	 */
	public void getAllDomainContactList(EgoAccount ego, IWxCallback cb,
			int contact_timestamp, int count, int reqBizId) {
		// For example, with sAppId 1 the flag becomes 3, and with sAppId 2 it stays 1.
		int flag = 1;
		if (sAppId == 1) {
			flag = 3;
		}
		getContactList_(ego, cb, contact_timestamp, count, flag, reqBizId);
	}

	/**
	 * Shared by both contact-list entry points; only the flag differs between them. Like
	 * changeOnlineStatus, it retries with the unpacked request when native code raises
	 * UnsatisfiedLinkError.
	 */
	private void getContactList_(EgoAccount ego, IWxCallback cb,
			int contact_timestamp, int count, int flag, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqGetUnionContact reqGetContact = new ImReqGetUnionContact();
		reqGetContact.setTimestamp(contact_timestamp);
		reqGetContact.setCount(count);
		reqGetContact.setFlag(flag);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetContact invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554433,
				ImRspGetUnionContact.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554433,
					reqGetContact.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554433);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (UnsatisfiedLinkError e) {
			WXServiceProxy.getInstance().retryAsyncCall(ego.asInterface(),
					33554433, reqGetContact,
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
		}
		WxLog.i(TAG + ".api", "reqGetContact");
	}

	/**
	 * 获取联系人分组列表
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取分组结果回调接口
	 * @param contact_timestamp
	 *            分组时间戳
	 * @param reqBizId
	 */
	public void getGroupList(EgoAccount ego, IWxCallback cb,
			int contact_timestamp, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqGetWwGroup reqGetGroup = new ImReqGetWwGroup();
		// The group timestamp is sent as an int, like the contact timestamp.
		reqGetGroup.setTimestamp(contact_timestamp);
		if (!isvalideReq(ego)) {
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetGroup invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554438, ImRspGetWwGroup.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554438, reqGetGroup.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554438);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (UnsatisfiedLinkError e) {
			WXServiceProxy.getInstance().retryAsyncCall(ego.asInterface(),
					33554438, reqGetGroup, reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					wxscd);
		}
		WxLog.i(TAG + ".api", "reqGetGroup");
	}

	/**
	 * 文本分析
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            结果回调接口
	 * @param text
	 *            待分析的文本
	 * @param timestamp
	 * @param reqBizId
	 */
	public void getASRTextAnalysis(EgoAccount ego, IWxCallback cb, String text,
			long timestamp, int reqBizId) {
		// Validation happens before any request is built here, so an invalid account costs no
		// packing work.
		if (cb != null) {
			cb.onProgress(0);
		}
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "getASRTextAnalysis invalid");
			return;
		}
		MiscReqGetRequest miscRequest = new MiscReqGetRequest();
		// The generic misc request names the service, interface and method that handle the text;
		// ASRTextAnalysisReq is packed into its data field.
		miscRequest.setCallType(0);
		miscRequest.setInterface("text_analysis");
		miscRequest.setMethod("split_word");
		miscRequest.setServerName("text_analysis");
		miscRequest.setServerType(0);
		miscRequest.setTimestamp(timestamp);
		ASRTextAnalysisReq asrTextAnalysisReq = new ASRTextAnalysisReq();
		asrTextAnalysisReq.setText(text);
		miscRequest.setData(asrTextAnalysisReq.packData());
		
		// Unwraps the generic misc response before the caller sees it. The caller receives either
		// the candidate map or an error code, never the raw MiscRspGetRequest.
		IWxCallback wrapperCallback = new IWxCallback() {
			@Override
			public void onSuccess(Object... result) {
				// Exactly one result object is expected; any other shape is reported as error 0.
				if (result==null||result.length!=1) {
					onError(0, "");
					return;
				}
				MiscRspGetRequest miscRsp = (MiscRspGetRequest) result[0];
				// Return code 0 means the payload is decoded. A decode result of 0 yields
				// onSuccess with the candidate map, and any other decode result yields
				// onError(255) with the decoder's description. A non-zero return code is passed
				// through as the error code.
				if (miscRsp.getRetcode() == 0) {
					ASRTextAnalysisRsp asrRspData = new ASRTextAnalysisRsp();
					int res = asrRspData.unpackData(miscRsp.getResult());
					if (res == 0) {
						if (cb!=null) {
							cb.onSuccess(asrRspData.getCandidateMap());
						}
					}else {
						if (cb!=null) {
							cb.onError(255, asrRspData.getExceptionDesc());
						}
					}
				}else {
					onError(miscRsp.getRetcode(), "");
				}
			}
			
			@Override
			public void onProgress(int progress) {
				if (cb!=null) {
					cb.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int code, String info) {
				if (cb!=null) {
					cb.onError(code, info);
				}
			}
		};
		
		// The wrapper is registered instead of cb, so the response is decoded by the anonymous
		// callback above before reaching the caller.
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(
				wrapperCallback, 50331649,
				MiscRspGetRequest.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					50331649,
					miscRequest.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(50331649);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}

	}

	/**
	 * 获取离线消息
	 * 
	 * @param ego
	 * @param cb
	 * @param lastMsgTime
	 *            最后的消息时间戳
	 * @param offlineMsgCount
	 *            离线消息的条数
	 * @param reqBizId
	 */
	protected void getOfflineMessages(EgoAccount ego, IWxCallback cb,
			long lastMsgTime, int offlineMsgCount, int reqBizId) {
		// Uses operation "get" and no collection type, so the JSON omits bizIds and the call is
		// sent as Biz_WX_OTHER.
		internalOfflineMessagesOp(ego, cb, "get", lastMsgTime, offlineMsgCount,
				null, reqBizId);
	}

	private void internalOfflineMessagesOp(EgoAccount ego, IWxCallback cb,
			String operation, long last_msgtime, int count, WXType.MsgCollectionType msgColType,
			int reqBizId) {
		// The request JSON stores every value as a string. For example, last time 100 and count 20
		// give "lastMsgTime":"100", "count":"20" and "domain":"tb,cn,en", plus "bizIds" only when
		// a collection type was given.
		String reqdata = "";
		JSONObject resJson = new JSONObject();
		try {
			resJson.put("lastMsgTime", String.valueOf(last_msgtime));
			resJson.put("count", String.valueOf(count));
			if (msgColType != null) {
				resJson.put("bizIds", String.valueOf(msgColType.getValue()));
			}
			resJson.put("domain","tb,cn,en");
			reqdata = resJson.toString();
		} catch (Exception e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		// This check runs before onProgress, so an empty operation or a failed JSON build returns
		// without any callback.
		if (TextUtils.isEmpty(operation) || TextUtils.isEmpty(reqdata)) {
			WxLog.w(TAG, "reqOfflineMsg oprete or reqdata invalid",
					new RuntimeException());
			return;
		}
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqOfflinemsg reqOfflinemsg = new ImReqOfflinemsg();
		reqOfflinemsg.setReqData(reqdata);
		reqOfflinemsg.setOperation(operation);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqOfflineMsg invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777245, ImRspOfflinemsg.class);
		// The default is applied after the JSON was built, so bizIds appears only when the caller
		// supplied a collection type.
		if (msgColType==null) {
			msgColType = WXType.MsgCollectionType.Biz_WX_OTHER;
		}
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777245, reqOfflinemsg.packData(),
					reqBizId, sAppId, msgColType.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777245);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqOfflineMsg");
	}

	/**
	 * 获取联系人标志
	 * 
	 * @param ego
	 * @param cb
	 * @param userList
	 * @param reqBizId
	 */
	public void getIsWXContact(EgoAccount ego, IWxCallback cb,
			ArrayList<String> userList, int reqBizId) {
		internalIsWXContact(ego, cb, userList, 0, reqBizId);
	}

	private void internalIsWXContact(EgoAccount ego, IWxCallback cb,
			ArrayList<String> userList, int contactType, int reqBizId) {
		// A null or empty user list returns before onProgress, with only a warning logged.
		if (userList == null || userList.size() <= 0) {
			WxLog.w(TAG, "reqGetContactsFlag userList invalid",
					new RuntimeException());
			return;
		}
		if (cb != null) {
			cb.onProgress(0);
		}
		ImReqGetContactsFlag reqGetContactsFlag = new ImReqGetContactsFlag();
		reqGetContactsFlag.setContactList(userList);
		reqGetContactsFlag.setType(contactType);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetContactsFlag invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				16777299,
				ImRspGetContactsFlag.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777299,
					reqGetContactsFlag.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777299);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqGetContactsFlag");
	}

	/** 检查登录是否成功 **/
	private boolean isvalideReq(EgoAccount account) {
		// True only for a non-null account whose login state equals WXLoginState.success; anything
		// else is logged and rejected.
		if (account == null
				|| !WXType.WXLoginState.success.equals(account.getLoginState())) {
			WxLog.i(TAG, "valid req fail");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 获取群列表
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取群列表结果回调接口
	 * @param lastModifyTime
	 *            群列表时间戳
	 * @param reqBizId
	 */
	public void getTribeList(EgoAccount ego, IWxCallback cb, int lastModifyTime,
			int reqBizId) {
		// Tribe query methods validate first and do not report onProgress(0), unlike the contact
		// methods.
		if (!isvalideReq(ego)) {
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "getTribeList invalid");
			return;
		}
		// 打包
		TribeListPacker reqPacker = new TribeListPacker();
		// The timestamp lets the server return only changes newer than the caller's copy.
		reqPacker.setLastModified(lastModifyTime);
		internalReqTribe(ego, cb, WXType.WXTribeOperation.getTribeList,
				reqPacker.packData(), reqBizId);
		WxLog.i(TAG + ".api", "reqGetTribeList");
	}

	/**
	 * 获取群信息
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取群信息结果回调接口
	 * @param tid
	 *            群id
	 * @param infoLastModified
	 *            群信息时间戳
	 * @param reqBizId
	 */
	public void getTribeInfo(EgoAccount ego, IWxCallback cb, long tid,
			int infoLastModified, int reqBizId) {
		if (!isvalideReq(ego)) {
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "getTribeInfo invalid");
			return;
		}
		// 打包
		TribeInfoPacker reqPacker = new TribeInfoPacker();
		// The tribe id and info timestamp are wrapped in a Tribe object for TribeInfoPacker.
		Tribe tribe = new Tribe();
		tribe.setTid(tid);
		tribe.setInfolastModified(infoLastModified);
		reqPacker.setTribe(tribe);
		internalReqTribe(ego, cb, WXType.WXTribeOperation.getTribeInfo,
				reqPacker.packData(), reqBizId);
		WxLog.i(TAG + ".api", "reqGetTribeInfo");
	}

	/**
	 * 获取群成员列表
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取群成员列表结果回调接口
	 * @param tid
	 *            群id
	 * @param lastModified
	 *            群成员列表时间戳
	 * @param reqBizId
	 */
	public void getTribeMemberList(EgoAccount ego, IWxCallback cb, long tid,
			int lastModified, int reqBizId) {
		if (!isvalideReq(ego)) {
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "getTribeMemberList invalid");
			return;
		}
		// 打包
		TribeMembersPacker reqPacker = new TribeMembersPacker();
		// Both the member-list timestamp and the tribe id are packed together for the getMembers
		// operation.
		reqPacker.setLastModified(lastModified);
		reqPacker.setTid(tid);
		internalReqTribe(ego, cb, WXType.WXTribeOperation.getMembers,
				reqPacker.packData(), reqBizId);
		WxLog.i(TAG + ".api", "reqGetTribeMemberList");
	}

	/**
	 * 发送群消息
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            发送群消息结果回调接口
	 * @param tid
	 *            群id
	 * @param iMsg
	 *            消息
	 * @param reqBizId
	 */
	public void sendTribeMessage(EgoAccount ego, IWxCallback cb, long tid,
			IMsg iMsg, int reqBizId) {
		// 打包
		SendTribeMsgPacker reqPacker = new SendTribeMsgPacker();
		// There is no account check here or in internalReqTribe, so a null ego reaches
		// ego.asInterface().
		reqPacker.setTid(tid);// 群
		reqPacker.setMsgid(iMsg.getMsgId());// 消息id
		reqPacker.setMsgType(iMsg.getSubType());// 消息类型
		reqPacker.setMsgTime(iMsg.getTime());// 消息发送时间
		String clidata = getClientData(iMsg);// 客户端自定义
		if (!TextUtils.isEmpty(clidata)) {
			reqPacker.setExtData(clidata);
		}
		// The content is converted to the tribe string format by packTribeMessage, not to a
		// MessageBody.
		reqPacker.setMsgContent(packTribeMessage(iMsg));
		internalReqTribe(ego, cb, WXType.WXTribeOperation.sendTribeMsg,
				reqPacker.packData(), reqBizId);
		WxLog.i(TAG + ".api", "reqSendTribeMsg");
	}

	/**
	 * Returns the tribe wire form of a message as a string. Each recognized subtype gets its own
	 * text or JSON layout, and any other subtype sends getContent() unchanged.
	 */
	private String packTribeMessage(IMsg iMsg) {
		String msgObj = iMsg.getContent();
		// Subtype 6 wraps the text in a nested JSON array. For example, content "hi" becomes
		// [["P","hi"]].
		if (iMsg.getSubType() == 6) {
			JSONArray jsonArray = new JSONArray();
			JSONArray itemJsonArray = new JSONArray();
			itemJsonArray.put("P").put(iMsg.getContent());
			jsonArray.put(itemJsonArray);
			msgObj = jsonArray.toString();
		} else if (iMsg.getSubType() == 1
				|| iMsg.getSubType() == 4) {
			ITribeImageMsg iTribeImageMsg = (ITribeImageMsg) iMsg;
			JSONObject object123 = new JSONObject();
			try {
				object123.put("filelen", iTribeImageMsg.getFileSize());
				String fileext = iTribeImageMsg.getMimeType();
				// When the MIME type is empty, subtype 1 defaults to "jpg" and subtype 4 to "gif";
				// a dot is then prepended, giving ".jpg".
				if (TextUtils.isEmpty(fileext)) {
					if (iMsg.getSubType() == 1) {
						fileext = "jpg";
					} else if (iMsg.getSubType() == 4) {
						fileext = "gif";
					}
				}
				object123.put("fileextend", "." + fileext);
				object123.put("ssession", iTribeImageMsg.getSsession());
				// The client session is the message id written as a string.
				object123.put("csession",
						String.valueOf(iTribeImageMsg.getMsgId()));
				object123.put("ftsip", iTribeImageMsg.getFtsip());
				object123.put("filehash", iTribeImageMsg.getFileHash());
				object123.put("ftsport", iTribeImageMsg.getFtsport());
				object123.put("width", iTribeImageMsg.getWidth());
				object123.put("height", iTribeImageMsg.getHeight());
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
			// If a put fails, the fields added before the failure are still sent.
			msgObj = object123.toString();
		} else if (iMsg.getSubType() == 8) {
			IGeoMsg iGeoMsg = (IGeoMsg) iMsg;
			StringBuilder builder = new StringBuilder();
			builder.append(iGeoMsg.getLongitude() + "");
			builder.append(",");
			builder.append(iGeoMsg.getLatitude() + "");
			builder.append(",");
			builder.append(iMsg.getContent());
			msgObj = builder.toString();
		} else if (iMsg.getSubType() == 55) {
			ISharePackerMsg iShare = (ISharePackerMsg) iMsg;
			ShareMsgPacker packer = new ShareMsgPacker(iShare);
			JSONObject object = new JSONObject();
			try {
				object.put("type", iMsg.getSubType());
				object.put("content", packer.packData());
				msgObj = object.toString();
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		} else if (iMsg.getSubType() == 52) {
			// 发送名片
			IProfileCardPackerMessage iProfileCard = (IProfileCardPackerMessage) iMsg;
			// Profile cards use the tribe-specific packer, wrapped as {"type":52,"content":...}.
			TribeProfileCardMessagePacker packer = new TribeProfileCardMessagePacker(
					iProfileCard);
			JSONObject object = new JSONObject();
			try {
				object.put("type", iMsg.getSubType());
				object.put("content", packer.packData());
				msgObj = object.toString();
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		} else if (iMsg.getSubType() == 2) {
			// Audio becomes a JSON object with fileSize, url taken from the content, and duration
			// taken from the play time.
			JSONObject object = new JSONObject();
			try {
				IAudioMsg iAudioMsg = (IAudioMsg) iMsg;
				object.put("fileSize", iAudioMsg.getFileSize());
				object.put("url", iAudioMsg.getContent());
				object.put("duration", iAudioMsg.getPlayTime());
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
			msgObj = object.toString();
		}
		return msgObj;
	}

	/**
	 * 回复其他人邀请加入群行为
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            回复其他人邀请加入群行为结果回调接口
	 * @param tid
	 *            群id
	 * @param manager
	 * @param recommender
	 * @param validatecode
	 * @param result
	 * @param reqBizId
	 */
	public void onInvite2JoinInTribe(EgoAccount ego, IWxCallback cb, long tid,
			String manager, String recommender, String validatecode,
			int result, int reqBizId) {
		// 打包
		OnInviteTribePacker reqPacker = new OnInviteTribePacker();
		reqPacker.setTid(tid);
		// Both manager and recommender ids go through the same AccountUtils conversion as
		// one-to-one target ids.
		reqPacker.setManager(AccountUtils.hupanIdToTbId(manager));
		reqPacker.setRecommender(AccountUtils.hupanIdToTbId(recommender));
		reqPacker.setValidatecode(validatecode);
		reqPacker.setResult(result);
		internalReqTribe(ego, cb, WXType.WXTribeOperation.onInviteTribe,
				reqPacker.packData(), reqBizId);
		WxLog.i(TAG + ".api", "reqOnInviteTribe");
	}

	/**
	 * Sends any tribe operation under one command, using the enum constant's name as the operation
	 * string; for example getTribeList is sent as "getTribeList".
	 */
	private void internalReqTribe(EgoAccount ego, IWxCallback cb,
			WXType.WXTribeOperation operation, String reqdata, int reqBizId) {
		ImReqTribe reqTribe = new ImReqTribe();
		reqTribe.setOperation(operation.name());
		reqTribe.setReqData(reqdata);
		// Without a callback, the asyncCall sits outside any try, so exceptions propagate to the
		// caller. With a callback, they are caught and logged.
		if (cb == null) {
			WxLog.d(TAG, "internalReqTribe cb null");
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777473, reqTribe.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, null);
			SocketTrafficStatsUtil.add(16777473);
		} else {
			WxLog.d(TAG, "internalReqTribe cb unnull");
			WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
					16777473, ImRspTribe.class);
			try {
				WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
						16777473, reqTribe.packData(),
						reqBizId, sAppId,
						WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
						wxscd);
				SocketTrafficStatsUtil.add(16777473);
			} catch (Exception e) {
				WxLog.w(TAG, e);
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
		WxLog.i(TAG + ".api", "internalReqTribe");
	}

	/**
	 * 更改联系人信息
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            修改联系人资料结果回调接口
	 * @param contactId
	 *            联系人id
	 * @param nickName
	 *            昵称
	 * @param operate
	 *            修改资料类型
	 * @param reqBizId
	 */
	public void chgContact(EgoAccount ego, IWxCallback cb, String contactId,
			String nickName, WXType.WxContactOperate operate, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		CntReqChgContact contactInfo = new CntReqChgContact();
		ChgContactInfo info = new ChgContactInfo();
		info.setContactId(contactId);
		info.setNickName(nickName);
		// The operation's enum value is the mask that tells the server which contact fields to
		// change.
		info.setMask(operate.getValue());
		ArrayList<ChgContactInfo> contactList = new ArrayList<ChgContactInfo>();
		// Only one contact is changed per call, although the request carries a list.
		contactList.add(info);
		contactInfo.setContactList(contactList);
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "chgContact invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554435, CntRspChgContact.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554435, contactInfo.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554435);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "chgContact");
	}

	/**
	 * 获取黑名单
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            获取黑名单结果回调接口
	 * @param blacklist_timestamp
	 *            黑名单时间戳
	 * @param blacklist_count
	 *            黑名单人数
	 * @param blackCount
	 *            获取个数
	 * @param reqBizId
	 */
	public void getBlackList(EgoAccount ego, IWxCallback cb,
			int blacklist_timestamp, int blacklist_count, int blackCount,
			int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetContact invalid");
			return;
		}
		CntReqGetblack reqGetblack = new CntReqGetblack();
		// The first count is the caller's current blacklist size and the last is the number of
		// entries requested, matching the parameters blacklist_count and blackCount.
		reqGetblack.setCount(blacklist_count);
		reqGetblack.setTimestamp(blacklist_timestamp);
		reqGetblack.setReqCount(blackCount);
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554440, CntRspGetblack.class);
		try {

			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554440,
					reqGetblack.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554440);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.d(TAG + ".api", "getBlackList valid");
	}

	/**
	 * 添加黑名单
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            添加黑名单结果回调接口
	 * @param blackId
	 *            黑名单id
	 * @param cntFlag
	 *            传输标志
	 * @param msg
	 *            信息
	 * @param reqBizId
	 */
	public void addBlack(EgoAccount ego, IWxCallback cb, String blackId,
			byte cntFlag, String msg, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetContact invalid");
			return;
		}
		CntReqAddblack reqAddblack = new CntReqAddblack();
		// cntFlag and msg are passed through unchanged; delBlack uses the same fields with a
		// different command.
		reqAddblack.setBlackId(blackId);
		reqAddblack.setFlag(cntFlag);
		reqAddblack.setMsg(msg);
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554441, CntRspAddblack.class);
		try {

			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554441, reqAddblack.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554441);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.d(TAG + ".api", "reqAddBlack invalid");
	}

	/**
	 * 删除黑名单
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param cb
	 *            删除黑名单结果回调接口
	 * @param blackId
	 *            黑名单id
	 * @param cntFlag
	 *            传输标志
	 * @param msg
	 *            信息
	 * @param reqBizId
	 */
	public void delBlack(EgoAccount ego, IWxCallback cb, String blackId,
			byte cntFlag, String msg, int reqBizId) {
		if (cb != null) {
			cb.onProgress(0);
		}
		if (!isvalideReq(ego)) {// 判断ego是否有效
			if (cb != null) {
				cb.onError(2, "");
			}
			WxLog.d(TAG, "reqGetContact invalid");
			return;
		}
		CntReqDelblack reqDelblack = new CntReqDelblack();
		reqDelblack.setBlackId(blackId);
		reqDelblack.setFlag(cntFlag);
		reqDelblack.setMsg(msg);
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(cb,
				33554442, CntRspDelblack.class);
		try {

			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					33554442, reqDelblack.packData(),
					reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(33554442);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqAddBlack invalid");
	}

	/**
	 * 校验用户输入的验证码
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param callback
	 *            验证码验证结果回调接口
	 * @param sessionId
	 * @param authCode
	 * @param reqBizId
	 */
	public void verifyCheckCode(EgoAccount ego, IWxCallback callback,
			String sessionId, String authCode, int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		if (!isvalideReq(ego)) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "verifyCheckCode invalid");
			return;
		}
		// The auth code check travels as a misc request, the same generic command used for text
		// analysis, but with server type 1 and the security service names.
		AuthCodeReq authCodeReq = new AuthCodeReq();
		authCodeReq.setAuthCode(authCode);
		authCodeReq.setSessionId(sessionId);
		MiscReqGetRequest miscRequest = new MiscReqGetRequest();
		miscRequest.setCallType(0);
		miscRequest.setInterface("wangxin_security");
		miscRequest.setMethod("authcode_check");
		miscRequest.setServerName("wangxin_security");
		miscRequest.setServerType(1);
		// The long literal makes the product a long, so a server time of 5 becomes 5000 without
		// int overflow.
		miscRequest.setTimestamp(ego.getServerTime() * 1000L);
		miscRequest.setData(authCodeReq.packData());
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				50331649, MiscRspGetRequest.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					50331649,
					miscRequest.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(50331649);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
	}

	/**
	 * 消息确认
	 * 
	 * @param curAccount
	 *            当前登录用户
	 * @param callback
	 *            读消息结果回调接口
	 * @param cntid
	 *            联系人id
	 * @param timestamp
	 * @param reqBizId
	 */
	public void readP2PMessage(EgoAccount curAccount, IWxCallback callback,
			String cntid, int timestamp, int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		// Only a null account or an empty contact id is rejected; the login state is not checked.
		if (curAccount == null || TextUtils.isEmpty(cntid)) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqConfirmMessage invalid");
			return;
		}
		// Ids recognized by AccountUtils are converted. Ids starting with "tribe" get the prefix
		// instead, for example "tribe123" becomes "chntribe123".
		if (AccountUtils.isCnhHupanUserId(cntid)) {
			cntid = AccountUtils.hupanIdToTbId(cntid);
		} else if (cntid.startsWith("tribe")) {
			// 确认群消息的cntid需要加上“chn”前缀
			cntid = cntid.replaceFirst("tribe", TRIBE_ID_PREFIX);
		}

		ReadTimes readTime = new ReadTimes();
		readTime.setContact(cntid);
		readTime.setTimestamp(timestamp);
		ImReqMessageRead messageRead = new ImReqMessageRead();
		messageRead.setReadTimes(readTime);
		// No response class is given, so the reply is not decoded into a response object.
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				16777746, null);
		try {
			WXServiceProxy.getInstance().asyncCall(curAccount.asInterface(),
					16777746,
					messageRead.packData(), reqBizId, sAppId, 
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777746);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "readP2PMessage invalid");
	}

	/**
	 * 消息确认
	 * 
	 * @param curAccount
	 * @param callback
	 * @param tid
	 *            群id
	 * @param timestamp
	 * @param reqBizId
	 */
	public void readTribeMessage(EgoAccount curAccount, IWxCallback callback,
			long tid, int timestamp, int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		if (curAccount == null) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqConfirmMessage invalid");
			return;
		}
		ReadTimes readTime = new ReadTimes();
		// The tribe id is prefixed, for example tid 42 becomes "chntribe42".
		readTime.setContact(TRIBE_ID_PREFIX + tid);
		readTime.setTimestamp(timestamp);
		ImReqMessageRead messageRead = new ImReqMessageRead();
		messageRead.setReadTimes(readTime);
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				16777746, null);
		try {
			WXServiceProxy.getInstance().asyncCall(curAccount.asInterface(),
					16777746,
					messageRead.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777746);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "readP2PMessage invalid");
	}

	protected void getMsgReadTimeStamp(EgoAccount curAccount,
			IWxCallback callback, int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		if (!isvalideReq(curAccount)) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqConfirmMessage invalid");
			return;
		}
		ImReqReadTimes req = new ImReqReadTimes();
		// Flag 2 is fixed for this read-timestamp query.
		req.setFlag(2);
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				16777745, ImRspReadTimes.class);
		try {
			WXServiceProxy.getInstance().asyncCall(curAccount.asInterface(),
					16777745, req.packData(), reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					wxscd);
			SocketTrafficStatsUtil.add(16777745);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
	}

	/**
	 * Like the contact-list request, this falls back to retryAsyncCall with the unpacked request
	 * when native code raises UnsatisfiedLinkError.
	 */
	protected void getLogonSessionInfo(EgoAccount curAccount,
			IWxCallback callback, int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		if (!isvalideReq(curAccount)) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqConfirmMessage invalid");
			return;
		}
		WxLog.i(TAG, "start getLogonSessionInfo");
		ImReqGetLogonInfo req = new ImReqGetLogonInfo();
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				67108865, ImRspGetLogonInfo.class);
		try {
			WXServiceProxy.getInstance().asyncCall(curAccount.asInterface(),
					67108865, req.packData(), reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(67108865);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		} catch (UnsatisfiedLinkError e) {
			WXServiceProxy.getInstance().retryAsyncCall(curAccount.asInterface(),
					67108865, req, reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
		}
	}

	/**
	 * 转发同步消息
	 * 
	 * @param curAccount
	 *            当前登录用户
	 * @param callback
	 *            发送同步消息结果回调接口
	 * @param message
	 *            消息
	 * @param targetId
	 *            联系人id
	 * @param reqBizId
	 */
	public void sendSyncContactMessageFromAppId(EgoAccount curAccount,
			IWxCallback callback, IMsg message, String targetId, int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		// Sync forwarding uses sAppId, msgType 0x11 and the Biz_WW_P2P collection no matter what
		// the message subtype is.
		targetId = AccountUtils.hupanIdToTbId(targetId);
		ImReqSendimmessage sendimmessage = new ImReqSendimmessage(sAppId);
		sendimmessage.setMsgId(message.getMsgId());
		sendimmessage.setTargetId(targetId);
		sendimmessage.setType((byte) 1);
		sendimmessage.setMsgType((byte) 0X11);
		sendimmessage.setMessage(packMessage(message));
		sendimmessage.setDevtype(sAppType);
		// Only null is rejected, and this happens after the message has been packed, so packing
		// errors still throw first.
		if (curAccount == null) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqSendMessage invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				16777249, ImRspSendimmessage.class);
		try {
			WXServiceProxy.getInstance().asyncCall(curAccount.asInterface(),
					16777249,
					sendimmessage.packData(), reqBizId, sAppId,
					WXType.MsgCollectionType.Biz_WW_P2P.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(16777249);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqSendMessage");
	}

	/**
	 * 通用请求接口
	 * 
	 * @param curaccount
	 *            当前登录用户
	 * @param callback
	 *            通用请求结果回调接口
	 * @param servicecode
	 *            服务号
	 * @param cmdid
	 *            命令字
	 * @param reqdata
	 *            请求数据内容
	 */
	public void reqCommonCmd(EgoAccount curaccount, IWxCallback callback,
			int servicecode, int cmdid, String reqdata) {
		if (callback != null) {
			callback.onProgress(0);
		}
		// The request payload is logged as given.
		WxLog.d(TAG, "reqCommonCmd, cmdid = " + cmdid + "reqPara = " + reqdata);
		ImReqCommoncmd reqCommoncmd = new ImReqCommoncmd();
		reqCommoncmd.setServiceCode(servicecode);
		reqCommoncmd.setCmd(cmdid);
		reqCommoncmd.setReq(reqdata);
		if (!isvalideReq(curaccount)) {
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqCommonCmd invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				16778240, ImRspCommoncmd.class);
		try {
			// The business id is fixed at 10, and traffic is recorded under the caller's cmdid
			// rather than the wrapper command.
			WXServiceProxy.getInstance().asyncCall(curaccount.asInterface(),
					16778240,
					reqCommoncmd.packData(), 10, sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(cmdid);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxSdk", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqCommonCmd");
	}

	/**
	 * No caller callback exists, so the reply is only handled by WXServiceCallbackDefault with a
	 * null callback.
	 */
	public void getEServicceStatus(EgoAccount account) {
		ImReqEhelpGetSrvMode reqGet = new ImReqEhelpGetSrvMode();
		if (!isvalideReq(account)) {
			WxLog.d(TAG, "updateEServiceStatus ego is invalid");
			return;
		}

		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(null,
				16777345, ImRspEhelpGetSrvMode.class);
		try {
			WXServiceProxy.getInstance().asyncCall(account.asInterface(),
					16777345, reqGet.packData(), 10,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					wxscd);
			SocketTrafficStatsUtil.add(16777345);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxSdk", e.getMessage(), e);
		}
	}

	/**
	 * 更新服务状态
	 * 
	 * @param ego
	 *            当前登录用户
	 * @param status
	 *            服务状态
	 */
	public void updateEServiceStatus(EgoAccount ego, byte status) {
		if (ego == null) {
			return;
		}
		if (!isvalideReq(ego)) {
			WxLog.d(TAG, "updateEServiceStatus ego is invalid");
			return;
		}
		ImReqEhelpChgSrvMode req = new ImReqEhelpChgSrvMode();
		req.setStatus(status);
		// The user id and the main account id derived from it by AccountUtils are both sent.
		req.setUid(ego.getID());
		req.setFid(AccountUtils.getMainAccouintId(ego.getID()));
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(null,
				16777332,
				ImRspEhelpChgSrvMode.class);
		try {
			WXServiceProxy.getInstance().asyncCall(ego.asInterface(),
					16777332, req.packData(), 10,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					wxscd);
			SocketTrafficStatsUtil.add(16777332);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxSdk", e.getMessage(), e);
		}
	}

	public void doTribeOperation(EgoAccount account, IWxCallback callback,
			String operation, String reqData, String cliData) {

		// The nested if/else is the body of this if, so a null account or callback throws in debug
		// builds and returns silently in release builds.
		if (account == null || callback == null)
			if (IMChannel.DEBUG) {
				throw new NullPointerException("这么大胆！！");
			} else {
				return;
			}

		// Empty operation or data throws in debug builds; in release builds the callback gets
		// error 0 with the text "IllegalArgumentException".
		if (TextUtils.isEmpty(operation) || TextUtils.isEmpty(reqData)) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("operation=" + operation
						+ " reqData=" + reqData);
			} else {
				callback.onError(0, "IllegalArgumentException");
				return;
			}
		}

		// Unlike the other request methods, which report 2, an invalid account is reported here as
		// error 0 with a message.
		if (!isvalideReq(account)) {
			WxLog.d(TAG, "doTribeOperation ego is invalid");
			callback.onError(0, "doTribeOperation ego is invalid");
			return;
		}
		ImReqTribe tribe = new ImReqTribe();
		tribe.setOperation(operation);
		tribe.setReqData(reqData);
		// Client data is set only on this path; internalReqTribe leaves it unset.
		tribe.setCliData(cliData);
		doAsyncCall(account, callback, 16777473,
				tribe.packData(), ImRspTribe.class);
		SocketTrafficStatsUtil.add(16777473);
	}

	/**
	 * 执行异步调用的包装方法 <br>
	 * 
	 * 将传递进来的callback进行原样回调
	 * 
	 * @param account
	 * @param callback
	 * @param cmdid
	 * @param data
	 * @param packClass
	 */
	private void doAsyncCall(EgoAccount account, IWxCallback callback,
			int cmdid, byte[] data, Class<? extends ItfPacker> packClass) {
		// Sends with a fixed business id of 10 and Biz_WX_OTHER, and records traffic under cmdid.
		// Exceptions are logged and printed but never reported to callback.
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				cmdid, packClass);
		try {
			WXServiceProxy.getInstance().asyncCall(account.asInterface(),
					cmdid, data, 10, sAppId,
					WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0, wxscd);
			SocketTrafficStatsUtil.add(cmdid);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			e.printStackTrace();
		}
	}

	/**
	 * 请求自动回复
	 * 
	 * @param curaccount
	 * @param callback
	 * @param appid
	 * @param data
	 * @param userId
	 * @param sellerId
	 * @param reqBizId
	 */
	public void reqAutoReply(EgoAccount curaccount, IWxCallback callback,
			String appid, JSONObject data, String userId, String sellerId,
			int reqBizId) {
		if (callback != null) {
			callback.onProgress(0);
		}
		// The auto-reply payload combines the IM version, the caller's data object and the from
		// and to ids; a put failure is logged and the partial JSON is still sent.
		JSONObject resJson = new JSONObject();
		try {
			resJson.put("version", IMChannel.getIMVersion());
			resJson.put("data", data);
			resJson.put("fromId", userId);
			resJson.put("toId", sellerId);
		} catch (JSONException e) {
			WxLog.e("WXException", e.getMessage(), e);
		}
		CascReqSiteApp req = new CascReqSiteApp();
		// The site prefix is derived from sAppId, while the appid parameter is sent separately as
		// the target application.
		req.setSite(AccountUtils.getPrefixFromAppid(sAppId));
		req.setReqData(resJson.toString());
		req.setAppid(appid);
		// The request is fully built before this check, so an invalid account discards it and
		// reports error 2.
		if (!isvalideReq(curaccount)) {// 判断ego是否有效
			if (callback != null) {
				callback.onError(2, "");
			}
			WxLog.d(TAG, "reqAutoReply invalid");
			return;
		}
		WXServiceCallbackDefault wxscd = new WXServiceCallbackDefault(callback,
				301991425, CascRspSiteApp.class);
		try {
			WXServiceProxy.getInstance().asyncCall(curaccount.asInterface(),
					301991425, req.packData(), reqBizId,
					sAppId, WXType.MsgCollectionType.Biz_WX_OTHER.getValue(), 0,
					wxscd);
			SocketTrafficStatsUtil.add(301991425);
		} catch (Exception e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.i(TAG + ".api", "reqAutoReply");
	}
}
