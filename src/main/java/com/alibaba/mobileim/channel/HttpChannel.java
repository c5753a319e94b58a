/*
 * Routes the IM client's HTTP work. It holds the server addresses for each environment, builds
 * request parameters for uploads, profile edits, settings, subscriptions and account lookups, and
 * hands each request to the shared WxDefaultExecutor or runs it on the caller's thread. initStatic
 * must run first: it stores the app type, builds the user agent, fills every static address from
 * the environment flag and passes the agent to HttpRequest. Until then the address fields are
 * null, so URLs built from them begin with "null". Most authenticated calls add the account's uid
 * and wx_web_token, wrap the caller's IWxCallback in a response interpreter, and wrap that in a
 * web-token callback given the same URL and parameters. Contact and message-sync calls instead
 * build protocol callback objects and call request() on them. A single lazily created instance,
 * reached through getInstance, holds a thread-pool reference that recycle shuts down.
 */
package com.alibaba.mobileim.channel;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.account.AccountProfileJsonInterpret;
import com.alibaba.mobileim.channel.account.AccountSubMsgJsonInterpret;
import com.alibaba.mobileim.channel.account.AccountUploadAvatarJsonInterpret;
import com.alibaba.mobileim.channel.cloud.contact.DelLatestContactCallback;
import com.alibaba.mobileim.channel.cloud.contact.DelLatestShopContactCallback;
import com.alibaba.mobileim.channel.cloud.contact.LatestContactCallback;
import com.alibaba.mobileim.channel.cloud.contact.LatestContactMsgCallback;
import com.alibaba.mobileim.channel.cloud.message.OpenSyncStateCallback;
import com.alibaba.mobileim.channel.cloud.message.SyncGroupMessageCallback;
import com.alibaba.mobileim.channel.cloud.message.SyncP2PBatchRecentMessageCallback;
import com.alibaba.mobileim.channel.cloud.message.SyncP2PMessageCallback;
import com.alibaba.mobileim.channel.cloud.message.SyncTribeMessageCallback;
import com.alibaba.mobileim.channel.cloud.message.VerifySyncPwdCallback;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.contact.AsyncGetMultiWWUserProfileByGroupTask;
import com.alibaba.mobileim.channel.contact.AsyncGetMultiWWUserStatusByGroupTask;
import com.alibaba.mobileim.channel.contact.ChildAccountRedirectJsonInterpret;
import com.alibaba.mobileim.channel.contact.ProfileInfoCallback;
import com.alibaba.mobileim.channel.contact.TicketApplyCallback;
import com.alibaba.mobileim.channel.contact.TicketCallback;
import com.alibaba.mobileim.channel.contact.UserProfileCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.helper.UploadImageJsonInterpret;
import com.alibaba.mobileim.channel.helper.UploadTribeImageJsonInterpret;
import com.alibaba.mobileim.channel.http.HttpDownloadWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpGetWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpPostSignWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpPostWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpRequest;
import com.alibaba.mobileim.channel.http.HttpRequestGet;
import com.alibaba.mobileim.channel.http.HttpRequestPost;
import com.alibaba.mobileim.channel.http.HttpTokenManager;
import com.alibaba.mobileim.channel.http.JsonChunkUploadCallback;
import com.alibaba.mobileim.channel.http.UploadChunkFileCallbackWithRetry;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.priority.WxDefaultExecutor;
import com.alibaba.mobileim.channel.priority.WxDefaultExecutorService;
import com.alibaba.mobileim.channel.priority.WxExecutor;
import com.alibaba.mobileim.channel.priority.WxExecutorService;
import com.alibaba.mobileim.channel.threadpool.ExecutedTask;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.upload.FileChunkUpload;
import com.alibaba.mobileim.channel.upload.args.ChunkUploadArgFactory;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.Base64;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP信道管理类
 * 
 */
public class HttpChannel {
	/***** 各个环境的域名参数 ******/
	private static String sImageDomain;
	/**
	 * Each address below is assigned only by initDomain or by the few public setters, and is read
	 * through static getters. All stay null until initDomain runs, and the sandbox branch leaves
	 * most of them at whatever an earlier call set.
	 */
	private static String wxAddrBookDomain;
	private static String wxConfiURL;
	private static String publicItemSearchURL;
	private static String publicMsgDetailURL;
	private static String taobaoLoginDomain;
	private static String pluginImDomain;
	private static String wxapiDomain;
	private static String wxopsDomain;
	private static String tribeMediaDomain;
	private static String CloudBaseUrl;
	private static String configeFileUrl;
	private static String targetVersionUrl;
	private static String hotpatchUrl;
	private static String mtopUrl;
	private static String userStatusUrl;
	private static String myTaobaoUrl;
	private static String shopUrl;
	private static String orderDetailUrl;
	private static String logisticsDomain;
	private static String appKey;
	private static String fileChunkUploadDomain;
	private static String sGameUrl;
	private static String wxsubMsgDomain;
	private static String deseUrl;
	//获取openim租户开关
	private static String sOpenImEnableDomain;
	//openim的前缀
	private static String sOpenIMPrefixDomain;
	//分流域名
	private static String conversationNetworkSplit;

	/**
	 * Holds the appType passed to initStatic, not the appId string. It is passed into every
	 * contact and message-sync callback built below, and stays 0 if initStatic never ran.
	 */
	private static int sAppId;

	/**
	 * Reference to the shared WxDefaultExecutorService, set by init. asyncGetRequest only uses it
	 * as a readiness check; the requests themselves go through WxDefaultExecutor.
	 * shutdownThreadPool destroys the service and clears this reference.
	 */
	private WxExecutorService mThreadPool;

	/**
	 * The channel currently in use, written through setCommuType and read by getCommuType from any
	 * thread, which is why it is volatile. It stays commu_null until something sets it.
	 */
	private volatile WXType.WXCommuType mCommuType = WXType.WXCommuType.commu_null;

	/**
	 * The lazily created singleton. getInstance creates it under the class lock, and recycle
	 * clears it so the next getInstance builds a fresh instance that fetches the executor service
	 * again.
	 */
	private static volatile HttpChannel serviceManager;
	private static final String TAG = HttpChannel.class.getSimpleName();
	/**
	 * Built once by initUserAgent and handed to HttpRequest.prepareHttpRequest; it is null until
	 * initStatic runs.
	 */
	private static String userAgent;

	/**
	 * Private, so instances come only from getInstance; init takes the executor service at
	 * construction.
	 */
	private HttpChannel() {
		init();
	}

	/**
	 * Returns null before initStatic has run, and the full agent including the AliApp suffix
	 * afterwards.
	 */
	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * 初始化userAgent
	 * 
	 * @param appId
	 */
	private static void initUserAgent(String appId) {
		// A null or empty appId falls back to a fixed default prefix instead of the device
		// description; either way the AliApp suffix is appended at the end.
		if (!TextUtils.isEmpty(appId)) {
			String model = Build.MODEL;
			String manufacturer = Build.BRAND;
			String os = "android";
			String os_version = Build.VERSION.RELEASE;
			int version = Build.VERSION.SDK_INT;

			// Example: appId "demo", model "P1", brand "X", release "10" and SDK level 29 give
			// "demo(P1;X;android;10;29)". Each field carries its own trailing semicolon, and the
			// last append supplies the closing parenthesis instead.
			StringBuilder sb = new StringBuilder();
			sb.append(appId)
					.append("(")
					.append(model + ";").append(manufacturer + ";").append(os + ";")
					.append(os_version + ";").append(version + ")");
			userAgent = sb.toString();
		} else {
			userAgent = "wangxin(wangxin;android;0)";
		}

		// Two spaces separate the device part from the suffix. For example,
		// "demo(P1;X;android;10;29)  AliApp(WX/123)" results when getIMVersionCode returns 123.
		userAgent += "  " + getSubUserAgent();
	}

	/**
	 * Rebuilt on every call from IMChannel.getIMVersionCode, so it always reflects the current
	 * version code; the format is "AliApp(WX/<code>)".
	 */
	public static String getSubUserAgent() {

		StringBuilder sb = new StringBuilder();
		sb.append("AliApp");
		sb.append("(");
		sb.append("WX").append("/").append(IMChannel.getIMVersionCode()).append(")");

		return sb.toString();
	}

	/**
	 * http请求初始化
	 * 
	 * @param appId
	 * @param appDomainFlag
	 * @param appType
	 */
	protected static void initStatic(String appId, WXType.WXEnvType appDomainFlag, int appType) {
		// Every Throwable from these steps is swallowed. A failure part way through leaves the
		// later fields unset without telling the caller.
		try {
			sAppId = appType;
			initUserAgent(appId);
			initDomain(appDomainFlag);
			// Must follow initUserAgent, because it receives the freshly built userAgent; swapping
			// the calls would pass null or a stale agent.
			HttpRequest.prepareHttpRequest(userAgent, appType);
		} catch (Throwable e) {
		}
	}

	/**
	 * Assigns every static address for one environment. online and onlineReallot share one set,
	 * and daily and dailyReallot share another; pre and test each have their own. sandbox assigns
	 * only the chunk-upload, OpenIM prefix and network-split addresses, so the rest keep earlier
	 * values, or null on a first call. Any other flag, including null, matches no branch and
	 * changes nothing.
	 */
	protected static void initDomain(WXType.WXEnvType appDomainFlag) {
		WxLog.d(TAG, "appDomainFlag=" + appDomainFlag);

		if (appDomainFlag == WXType.WXEnvType.online || appDomainFlag == WXType.WXEnvType.onlineReallot) {
			setImageDomain("http://interface.im.taobao.com/");
			setPluginImDomain("http://plugin.im.hupan.com/");
			setWxopsDomain("http://wxops.taobao.com/");
			setWxapiDomain("http://wxapi.taobao.com/");
			setTribeMediaDomain("http://ftsproxy.wangxin.taobao.com/");
			setCloudBaseUrl("http://imcloud.taobao.org/");
			setConfigeFileUrl("http://download.taobaocdn.com/wxfiles/cardlist.txt");
			setTargetVersionUrl("http://op.wangxin.taobao.com/");
			setHotpatchUrl("http://hotpatch.wangxin.taobao.com/patch?");
			setMtopUrl("http://api.m.taobao.com/rest/api3.do");
			setUserStatusUrl("http://amos.alicdn.com/");
			setMyTaobaoUrl("http://my.m.taobao.com/myTaobao.htm?");
			setShopUrl("http://shop.m.taobao.com/shop/shop_index.htm?shop_nick=");
			setOrderDetailUrl("http://a.m.taobao.com/i");
			wxAddrBookDomain = "http://addrbook.wangxin.taobao.com/";
			wxConfiURL = "http://download.taobaocdn.com/wxfiles/wxconfig.json";
			publicItemSearchURL = "http://s.m.taobao.com/search.htm?";
			publicMsgDetailURL = "http://h5.m.taobao.com/we/index.htm?";
			setTaobaoLoginDomain("http://login.m.taobao.com/");
			// This is the key getAppKey returns. asyncPostSignRequest writes its own literal into
			// the signed parameters instead of reading this field.
			setAppKey("APP_KEY_PLACEHOLDER");
			setFileChunkUploadDomain("http://slice.wangxin.taobao.com/ul");
			setLogisticsDomain("http://logistics.wangxin.taobao.com/batchOrderStatus.json");
			setGameUrl("http://h5.m.taobao.com/wx/tjb.html");
			setWxSubMsgDomain("http://msgcenter.wangxin.taobao.com/");
			setDeseUrl("http://dese.wangxin.taobao.com/");
			sOpenImEnableDomain="http://10.125.200.77/openim/loginquery?";
			sOpenIMPrefixDomain="http://tcms-openim.wangxin.taobao.com/";
			setConversationNetworkSplitDomain("http://amos.alicdn.com/getRealCid.aw?charset=utf-8&");
		} else if (appDomainFlag == WXType.WXEnvType.daily || appDomainFlag == WXType.WXEnvType.dailyReallot) {
			setImageDomain("http://interface.im.daily.taobao.net/");
			setPluginImDomain("http://10.189.232.45/");
			setWxopsDomain("http://wxops.daily.taobao.net/");
			setWxapiDomain("http://wxapi.daily.taobao.net/");
			setTribeMediaDomain("http://ftsproxy.wangxin.daily.taobao.net/");
			setCloudBaseUrl("http://imcloud.daily.taobao.net:8080/");
			setConfigeFileUrl("http://10.232.129.217/cardList.txt");
			setTargetVersionUrl("http://10.125.200.77/");
			setHotpatchUrl("http://10.125.200.77:8090/patch?");
			setMtopUrl("http://api.waptest.taobao.com/rest/api3.do");
			setUserStatusUrl("http://amos.alicdn.daily.taobao.net/");
			setMyTaobaoUrl("http://my.waptest.taobao.com/myTaobao.htm?");
			setShopUrl("http://shop.waptest.taobao.com/shop/shop_index.htm?shop_nick=");
			setOrderDetailUrl("http://a.waptest.taobao.com/i");
			wxAddrBookDomain = "http://wxaddrbook.daily.taobao.net/";
			wxConfiURL = "http://10.125.55.30:8081/wxconfig.json";
			publicItemSearchURL = "http://s.waptest.taobao.com/search.htm?";
			publicMsgDetailURL = "http://h5.waptest.taobao.com/we/index.htm?";
			setTaobaoLoginDomain("http://login.waptest.taobao.com/");
			setAppKey("TEST_APP_KEY_PLACEHOLDER");
			setFileChunkUploadDomain("http://sclice.wangxin.test.taobao.net/ul");
			setLogisticsDomain("http://10.125.195.73/batchOrderStatus.json");
			setGameUrl("http://wapp.waptest.taobao.com/wx/tjb.html");
			setWxSubMsgDomain("http://10.125.197.109/");
			setDeseUrl("http://dese.wx.daily.taobao.net/");
			sOpenImEnableDomain="http://10.125.200.77/openim/loginquery?";
			sOpenIMPrefixDomain="http://10.125.198.31:7011/";
			setConversationNetworkSplitDomain("http://amos.alicdn.com/getRealCid.aw?charset=utf-8&");
		} else if (appDomainFlag == WXType.WXEnvType.pre) {
			setImageDomain("http://interface.im.pre.taobao.com/");
			setPluginImDomain("http://203.0.113.1/");
			setWxopsDomain("http://pre.wxops.taobao.com/");
			setWxapiDomain("http://pre.wxapi.taobao.com/");
			setTribeMediaDomain("http://ftsproxy.wangxin.taobao.com/");
			setCloudBaseUrl("http://imcloud.taobao.org/");
			setConfigeFileUrl("http://10.232.129.217/cardList.txt");
			setTargetVersionUrl("http://op.wangxin.taobao.com/");
			setHotpatchUrl("http://hotpatch.wangxin.taobao.com/patch?");
			setMtopUrl("http://api.wapa.taobao.com/rest/api3.do");
			setUserStatusUrl("http://amos.alicdn.com/");
			setMyTaobaoUrl("http://my.wapa.taobao.com/myTaobao.htm?");
			setShopUrl("http://shop.wapa.taobao.com/shop/shop_index.htm?shop_nick=");
			setOrderDetailUrl("http://a.wapa.taobao.com/i");
			wxAddrBookDomain = "http://203.0.113.2/";
			wxConfiURL = "http://10.125.55.30:8081/wxconfig.json";
			publicItemSearchURL = "http://s.wapa.taobao.com/search.htm?";
			publicMsgDetailURL = "http://h5.wapa.taobao.com/we/index.htm?";
			setTaobaoLoginDomain("http://login.wapa.taobao.com/");
			setAppKey("APP_KEY_PLACEHOLDER");
			setFileChunkUploadDomain("http://slice.wangxin.taobao.com/ul");
			setLogisticsDomain("http://logistics.pre.wangxin.taobao.com/batchOrderStatus.json");
			setGameUrl("http://wapp.wapa.taobao.com/wx/tjb.html");
			setWxSubMsgDomain("http://172.21.91.52/");
			setDeseUrl("http://203.0.113.3/");
			sOpenImEnableDomain="http://10.125.200.77/openim/loginquery?";
			sOpenIMPrefixDomain = "http://203.0.113.5/";
			setConversationNetworkSplitDomain("http://203.0.113.4/getRealCid.aw?charset=utf-8&");
		} else if (appDomainFlag == WXType.WXEnvType.test) {
			
			setImageDomain("http://10.232.17.139:8080/");
			setPluginImDomain("http://10.189.232.45/");
			setWxopsDomain("http://10.125.200.79:8080/");
			setWxapiDomain("http://wxapi.test.taobao.net:8080/");
			setTribeMediaDomain("http://ftsproxy.wangxin.daily.taobao.net/");
			setCloudBaseUrl("http://imcloud.daily.taobao.net:8080/");
			setConfigeFileUrl("http://10.232.129.217/cardList.txt");
			setTargetVersionUrl("http://10.125.200.77/");
			setHotpatchUrl("http://10.125.200.77:8090/patch?");
			setMtopUrl("http://api.waptest.taobao.com/rest/api3.do");
			setUserStatusUrl("http://amos.alicdn.daily.taobao.net/");
			setMyTaobaoUrl("http://my.waptest.taobao.com/myTaobao.htm?");
			setShopUrl("http://shop.waptest.taobao.com/shop/shop_index.htm?shop_nick=");
			setOrderDetailUrl("http://a.waptest.taobao.com/i");
			wxAddrBookDomain = "http://wxaddrbook.daily.taobao.net/";
			wxConfiURL = "http://10.125.55.30:8081/wxconfig.json";
			publicItemSearchURL = "http://s.waptest.taobao.com/search.htm?";
			publicMsgDetailURL = "http://h5.waptest.taobao.com/we/index.htm?";
			setTaobaoLoginDomain("http://login.waptest.taobao.com/");
			setAppKey("TEST_APP_KEY_PLACEHOLDER");
			setFileChunkUploadDomain("http://sclice.wangxin.test.taobao.net/ul");
			setLogisticsDomain("http://10.125.195.73/batchOrderStatus.json");
			setGameUrl("http://wapp.waptest.taobao.com/wx/tjb.html");
			setWxSubMsgDomain("http://10.125.197.109/");
			setDeseUrl("http://dese.wx.test.taobao.net:7001/");
			sOpenImEnableDomain="http://10.125.200.77/openim/loginquery?";
			sOpenIMPrefixDomain="http://10.125.58.107:7011/";
			setConversationNetworkSplitDomain("http://amos.alicdn.daily.taobao.net/getRealCid.aw?charset=utf-8&");
		} 
		else if (appDomainFlag == WXType.WXEnvType.sandbox) {
			setFileChunkUploadDomain("http://203.0.113.6/");
			sOpenIMPrefixDomain="http://203.0.113.7/";
			setConversationNetworkSplitDomain("http://amos.alicdn.com/getRealCid.aw?charset=utf-8&");
		}
	}

	/**
	 * Takes the shared WxDefaultExecutorService. asyncGetRequest calls this again in non-debug
	 * builds when shutdownThreadPool has cleared the reference.
	 */
	private void init() {
		mThreadPool = WxDefaultExecutorService.getInstance();
	}

	/**
	 * Synchronized, so two threads racing on first use cannot build two instances. The instance is
	 * kept until recycle clears it.
	 */
	public static synchronized HttpChannel getInstance() {
		if (serviceManager == null) {
			serviceManager = new HttpChannel();
		}
		return serviceManager;
	}

	/**
	 * 销毁资源
	 */
	public static void recycle() {
		// Shuts the current instance's pool down before dropping the reference. A later
		// getInstance then starts from a new instance whose init fetches the executor service
		// again.
		if (serviceManager != null) {
			serviceManager.shutdownThreadPool();
		}
		serviceManager = null;
	}

	/**
	 * 上传文件
	 * 
	 * @param egoAccount
	 * @param receiver_id
	 * @param message
	 * @param isGroup
	 * @param callback
	 */
	public void uploadFile(EgoAccount egoAccount, String receiver_id, IMsg message, boolean isGroup, IWxCallback callback) {
		// The checks below run in order: account, account ID, receiver, message, then message
		// content. In debug builds each failure throws. Otherwise it reports code 6 to the
		// callback, if there is one, then logs and returns, so nothing is sent.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			WxLog.w(TAG + ".api", "egoAccount object is null.");
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty.");
				}
			}
			WxLog.w(TAG + ".api", "egoAccount.getID() is empty.");
			return;
		}
		if (TextUtils.isEmpty(receiver_id)) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("receiveId is empty.");
			} else {
				if (callback != null) {
					callback.onError(6, "receiveId is empty.");
				}
			}
			WxLog.w(TAG + ".api", "receiveId is empty.");
			return;
		}
		if (message == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("message is null");
			} else {
				if (callback != null) {
					callback.onError(6, "message is null");
				}
			}
			WxLog.w(TAG + ".api", "message is null");
			return;
		}
		if (TextUtils.isEmpty(message.getContent())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("message content is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "message content is empty");
				}
			}
			WxLog.w(TAG + ".api", "message content is empty");
			return;
		}
		// A plain HashMap, so the order of the parameters in the request is not fixed.
		Map<String, String> params = new HashMap<String, String>();
		try {
			// uid and receiver_id are sent Base64 encoded with flag 0 and every newline removed,
			// so "ab" is sent as "YWI=" with no line break. An UnsupportedEncodingException skips
			// the remaining puts and is only logged.
			params.put("uid", new String(Base64.encode(egoAccount.getEgoId().getBytes("UTF-8"), 0)).replace("\n", ""));
			params.put("receiver_id", new String(Base64.encode(receiver_id.getBytes("UTF-8"), 0)).replace("\n", ""));
		} catch (UnsupportedEncodingException e) {
			WxLog.w(TAG, e);
			WxLog.e("WxException", e.getMessage(), e);
		}
		// The token is read now, while the request is built. The web-token wrapper below receives
		// this same params map.
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));

		// msgType is "1" for group targets and "0" for single receivers.
		if (isGroup) {
			params.put("msgType", "1");
		} else {
			params.put("msgType", "0");
		}

		// 1: 图片, 2: 语音
		if (message.getSubType() == 1) {
			// Sub type 1 is treated as an image, and the cast assumes the message implements
			// IImageMsg. A message that does not fails with ClassCastException.
			IImageMsg imageMsg = (IImageMsg) message;
			params.put("mediaSize", String.valueOf(imageMsg.getFileSize()));
			params.put("width", imageMsg.getWidth() + "");
			params.put("height", imageMsg.getHeight() + "");
			// A missing MIME type throws in every build, unlike the checks above, and the request
			// is never sent.
			if (!TextUtils.isEmpty(imageMsg.getMimeType())) {
				params.put("mimetype", imageMsg.getMimeType());
			} else {
				throw new IllegalArgumentException("图片消息上传mimeType不能为空， IImageMsg#getMimeType()");
			}
			// Only the receiver "cnalibizdese" gets storageType "1", in both the image and the
			// audio branch; other receivers send no storageType.
			if ("cnalibizdese".equals(receiver_id)) {
				params.put("storageType", "1");
			}
		} else if (message.getSubType() == 2) {
			// Sub type 2 is treated as audio. It sends its play time as duration in place of width
			// and height.
			IAudioMsg audioMsg = (IAudioMsg) message;
			params.put("mediaSize", String.valueOf(audioMsg.getFileSize()));
			params.put("duration", String.valueOf(audioMsg.getPlayTime()));
			if (!TextUtils.isEmpty(audioMsg.getMimeType())) {
				params.put("mimetype", audioMsg.getMimeType());
			} else {
				throw new IllegalArgumentException("语音消息上传mimeType不能为空， IAudioMsg#getMimeType()");
			}
			if ("cnalibizdese".equals(receiver_id)) {
				params.put("storageType", "1");
			}
		}

		// Any other sub type skips both branches. It then sends only type and message_id on top of
		// the common fields, with no mediaSize or mimetype.
		params.put("type", String.valueOf(message.getSubType()));
		params.put("message_id", String.valueOf(message.getMsgId()));

		Map<String, String> fileDatas = new HashMap<String, String>();

		// The message content is the local file path, sent under the multipart field name
		// file_data.
		fileDatas.put("file_data", message.getContent());
		StringBuilder mSBuilder = new StringBuilder(64);
		// Relies on sImageDomain ending with a slash, which every value set by initDomain does.
		mSBuilder.append(sImageDomain).append("mobileimweb/fileupload/uploadPriFile/cnhhupan");
		String url = mSBuilder.toString();

		// UploadImageJsonInterpret turns the server reply into results for the caller's callback.
		// The web-token wrapper gets the same url, params and file map that are submitted below.
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, fileDatas, new UploadImageJsonInterpret(
				callback));
		// Returns at once. The upload runs on the shared HTTP executor, and results arrive only
		// through the callback.
		asyncPostRequest(url, params, fileDatas, callBack);
		WxLog.i(TAG + ".api", "uploadFile");
	}

	/**
	 * Sends a tribe image that already has a remote address. The content goes as dollUrl, no file
	 * part is attached, and the file name is the stem from WXUtil.getMD5FileName plus the MIME
	 * type. Only a null account is checked, and uid is sent as plain text rather than Base64 as in
	 * uploadFile.
	 */
	public void uploadTribeGif(EgoAccount egoAccount, IImageMsg message, long tribeId, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}

		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(tribeMediaDomain).append("uploadDoll");
		String url = mSBuilder.toString();
		String md5FileName = WXUtil.getMD5FileName(message.getContent());
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("tid", String.valueOf(tribeId));
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("dollUrl", message.getContent());
		params.put("filename", md5FileName + "." + message.getMimeType());

		// An empty file map: this tribe endpoint receives no file data for this call.
		Map<String, String> fileDatas = new HashMap<String, String>();

		UploadTribeImageJsonInterpret jsonInterpret = new UploadTribeImageJsonInterpret(callback);
		// The interpreter receives the same stem that was used in the filename parameter.
		jsonInterpret.setFileHash(md5FileName);
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, fileDatas, jsonInterpret);

		asyncPostRequest(url.toString(), params, fileDatas, callBack);
		WxLog.i(TAG + ".api", "uploadTribeGif");
	}

	/**
	 * 上传群图片
	 * 
	 * @param egoAccount
	 * @param message
	 * @param tribeId
	 * @param callback
	 */
	public void uploadTribeImage(EgoAccount egoAccount, IImageMsg message, long tribeId, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}

		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(tribeMediaDomain).append("upload");
		String url = mSBuilder.toString();

		// The hash comes from WXUtil.getFileMd5Hash on the local path in content. With hash H and
		// MIME type M, filename becomes "H.M", and the interpreter is given the same H.
		String fileHash = WXUtil.getFileMd5Hash(message.getContent());
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("tid", String.valueOf(tribeId));
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("filename", fileHash + "." + message.getMimeType());

		Map<String, String> fileDatas = new HashMap<String, String>();

		fileDatas.put("file_data", message.getContent());
		UploadTribeImageJsonInterpret jsonInterpret = new UploadTribeImageJsonInterpret(callback);
		jsonInterpret.setFileHash(fileHash);
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, fileDatas, jsonInterpret);

		asyncPostRequest(url, params, fileDatas, callBack);
		WxLog.i(TAG + ".api", "uploadTribeImage");
	}

	/**
	 * Asks the tribe media server to forward an image by its picUrl, as a GET. The account must
	 * not be null, because it is dereferenced at once. LinkedHashMap keeps uid, token and picUrl
	 * in insertion order when the query string is built.
	 */
	public void forwardTribeImage(EgoAccount egoAccount, IImageMsg message, IWxCallback callback) {
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(tribeMediaDomain).append("forward?");
		String url = mSBuilder.toString();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("picUrl", message.getContent());
		UploadTribeImageJsonInterpret jsonInterpret = new UploadTribeImageJsonInterpret(callback);
		HttpGetWebTokenCallback callBack = new HttpGetWebTokenCallback(egoAccount, url, params, jsonInterpret);

		asyncGetRequest(url.toString(), params, callBack);

	}

	/**
	 * Chunked upload of a tribe image to fileChunkUploadDomain with biztype "WX_M". Unlike
	 * uploadTribeImage, the args JSON carries the account's getID value, not getEgoId.
	 */
	public void uploadChunkTribeImage(EgoAccount egoAccount, IImageMsg message, long tribeId, ChunkPosition chunkPosition, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}

		String fileHash = WXUtil.getFileMd5Hash(message.getContent());
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("biztype", "WX_M");
		JSONObject argsObject = new JSONObject();
		try {
			argsObject.put("uid", egoAccount.getID());
			argsObject.put("filename", fileHash + "." + message.getMimeType());
		} catch (JSONException e) {
		}
		params.put("args", argsObject.toString());

		String path = message.getContent();
		File file = new File(path);

		// JsonChunkUploadCallback holds the file hash. The retry wrapper around it gets the same
		// domain, file, params and chunk position as the upload itself.
		JsonChunkUploadCallback jsonInterpret = new JsonChunkUploadCallback(callback);
		jsonInterpret.setFileHash(fileHash);
		UploadChunkFileCallbackWithRetry callBack = new UploadChunkFileCallbackWithRetry(egoAccount, fileChunkUploadDomain, file, params,
				chunkPosition, jsonInterpret);

		// If the file does not exist, this fails at once with code 6 through the wrapper, before
		// anything is queued.
		asyncChunkUploadFile(fileChunkUploadDomain, params, file, chunkPosition, callBack);
		WxLog.i(TAG + ".api", "uploadChunkTribeImage");
	}

	/**
	 * download file
	 * 
	 * @param egoAccount
	 * @param url
	 * @param callback
	 * @return
	 */
	public byte[] downloadFile(EgoAccount egoAccount, String url, IWxCallback callback) {
		// Runs on the calling thread and returns the bytes from
		// HttpDownloadWebTokenCallback.execute. An empty url throws in debug builds, and otherwise
		// reports code 6 and returns null.
		if (TextUtils.isEmpty(url)) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("url is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "url is empty");
				}
			}
			return null;
		}

		String charSet = "UTF-8";
		// Appends "?" when no "?" appears after the first character, so "/f.jpg" becomes "/f.jpg?"
		// while "/f.jpg?a=1" is kept as is.
		if (url.lastIndexOf("?") <= 0) {
			url = url + "?";
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Token and uid are added only when an account with a non-null ID is given. Here uid is
		// Base64 encoded without stripping newlines, and an encoding failure returns null without
		// calling the callback.
		if (egoAccount != null && egoAccount.getID() != null) {
			String egoId = "";
			try {
				egoId = new String(Base64.encode(egoAccount.getEgoId().getBytes(charSet), 0));
			} catch (UnsupportedEncodingException e) {
				WxLog.w(TAG, e);
				WxLog.e("WxException", e.getMessage(), e);
				return null;
			}

			params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
			params.put("uid", egoId);
		}
		HttpDownloadWebTokenCallback callBack = new HttpDownloadWebTokenCallback(egoAccount, url, params, callback);
		WxLog.i(TAG, "downloadFile");
		return callBack.execute();
	}

	/**
	 * Downloads without credentials by passing a null account, so no token or uid is added.
	 */
	public byte[] downloadFile(String url, IWxCallback callback) {
		return downloadFile(null, url, callback);
	}

	/**
	 * 获取用户资料列表的接口
	 * 
	 * @param egoAccount
	 * @param userIdList
	 * @param callback
	 */
	public void asyncGetContactProfileList(EgoAccount egoAccount, List<String> userIdList, IWxCallback callback) {
		// Checks the account and its ID, then hands the whole list to
		// AsyncGetMultiWWUserProfileByGroupTask on the HTTP executor. The list itself is not
		// checked, and if the executor rejects the task the callback gets code 13.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (egoAccount.getID() == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is null.");
				}
			}
			return;
		}
		try {
			WxDefaultExecutor.getInstance().executeHttp(new AsyncGetMultiWWUserProfileByGroupTask(egoAccount, userIdList, callback));
		} catch (RejectedExecutionException e) {
			WxLog.w(TAG, e);
			if (callback != null) {
				callback.onError(13, "");
			}
			WxLog.i(TAG + ".api", "asyncGetContactProfileList");
		}
	}

	/**
	 * 获取联系人信息
	 * 
	 * @param egoAccount
	 * @param contactId
	 * @param callback
	 */
	public void asyncContactProfile(EgoAccount egoAccount, String contactId, IWxCallback callback) {
		// Looks up one contact: uid is the contact, and userId is the signed-in account.
		// ProfileInfoCallback interprets the reply before the caller's callback sees it.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", contactId);
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/profile/getUserInfo.json?");
		String url = mSBuilder.toString();
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, new ProfileInfoCallback(callback));
		asyncPostRequest(url, params, callBack);
		WxLog.i(TAG + ".api", "asyncContactProfile");
	}

	/**
	 * Takes the same parameters as asyncContactProfile, but posts to the getUser endpoint and has
	 * UserProfileCallback read the reply.
	 */
	public void asyncUserProfile(EgoAccount egoAccount, String contactId, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", contactId);
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/user/getUser.json");
		String url = mSBuilder.toString();
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, new UserProfileCallback(callback));
		asyncPostRequest(url, params, callBack);
		WxLog.i(TAG + ".api", "asyncContactProfile");
	}

	/**
	 * 获取卡券信息
	 * 
	 * @param egoAccount
	 * @param contactId
	 * @param callback
	 */
	public void asyncGetBonusInfo(EgoAccount egoAccount, String contactId, IWxCallback callback) {
		// Uses the same uid and userId pairing as the profile calls; TicketCallback interprets the
		// reply.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", contactId);
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/bonus/getBonus.json");
		String url = mSBuilder.toString();
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, new TicketCallback(callback));
		asyncPostRequest(url, params, callBack);
		WxLog.i(TAG + ".api", "asyncGetBonusInfo");
	}

	/**
	 * 申请卡券
	 * 
	 * @param egoAccount
	 * @param contactId
	 * @param activityId
	 * @param callback
	 */
	public void asyncApplyBonus(EgoAccount egoAccount, String contactId, String activityId, IWxCallback callback) {
		// Adds activity_id to the bonus parameters; TicketApplyCallback interprets the reply.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", contactId);
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("activity_id", activityId);
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/bonus/applyBonus.json");
		String url = mSBuilder.toString();
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, new TicketApplyCallback(callback));
		asyncPostRequest(url, params, callBack);
		WxLog.i(TAG + ".api", "asyncApplyBonus");
	}

	/**
	 * 获取账号资料
	 * 
	 * @param egoAccount
	 * @param callback
	 */
	public void asyncGetAccountProfile(EgoAccount egoAccount, IWxCallback callback) {
		// Posts to the same getUser endpoint as asyncUserProfile, but with an empty uid.
		// AccountProfileJsonInterpret is also handed the account object itself.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "");
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/user/getUser.json");
		String url = mSBuilder.toString();
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, new AccountProfileJsonInterpret(callback,
				egoAccount));
		asyncPostRequest(url, params, callBack);
		WxLog.i(TAG + ".api", "asyncGetAccountProfile");
	}

	/**
	 * 获取通知订阅消息
	 * 
	 * @param egoAccount
	 * @param callback
	 */
	public ExecutedTask asyncGetSubMsgInfo(EgoAccount egoAccount, IWxCallback callback) {
		// Returns the submitted task, or null when the account is null or the executor rejects the
		// request. uid and userId both carry the account's ego ID.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("userId", egoAccount.getEgoId());
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxsubMsgDomain).append("typelist.json");
		String url = mSBuilder.toString();

		AccountSubMsgJsonInterpret accountSubMsgJsonInterpret = new AccountSubMsgJsonInterpret(callback);

		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, accountSubMsgJsonInterpret);
		return asyncPostRequest(url, params, null, callBack);
	}

	/**
	 * 订阅通知
	 * 
	 * @param egoAccount
	 * @param msgId
	 * @param callback
	 */
	public ExecutedTask asyncSubscribeSubMsgConfig(EgoAccount egoAccount, Integer msgId, IWxCallback callback) {
		// msgId becomes text through String.valueOf, so a null Integer is sent as "null". One
		// interpreter class handles the typelist, subscribe and unsubscribe replies.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("id", String.valueOf(msgId));
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxsubMsgDomain).append("subscribe.json");
		String url = mSBuilder.toString();

		AccountSubMsgJsonInterpret accountSubscribeJsonInterpret = new AccountSubMsgJsonInterpret(callback);
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, accountSubscribeJsonInterpret);
		return asyncPostRequest(url, params, null, callBack);
	}

	/**
	 * 取消订阅通知
	 * 
	 * @param egoAccount
	 * @param msgId
	 * @param callback
	 */
	public ExecutedTask asyncUnSubscribeSubMsgConfig(EgoAccount egoAccount, Integer msgId, IWxCallback callback) {
		// The counterpart of asyncSubscribeSubMsgConfig: it posts the same id parameter to the
		// unsubscribe endpoint and returns null on the same failures.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("id", String.valueOf(msgId));
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxsubMsgDomain).append("unsubscribe.json");
		String url = mSBuilder.toString();

		AccountSubMsgJsonInterpret accountUnSubscribeJsonInterpret = new AccountSubMsgJsonInterpret(callback);
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, accountUnSubscribeJsonInterpret);
		return asyncPostRequest(url, params, null, callBack);
	}

	/**
	 * 获取用户的在线状态
	 * 
	 * @param egoAccount
	 * @param userIdList
	 * @param callback
	 */
	public void asyncContactOnlineInfo(EgoAccount egoAccount, List<String> userIdList, IWxCallback callback) {
		// Applies the same checks as asyncGetContactProfileList, but the status task is built from
		// the list and callback only, so the account is not passed on.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (egoAccount.getID() == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is null.");
				}
			}
			return;
		}
		try {
			WxDefaultExecutor.getInstance().executeHttp(new AsyncGetMultiWWUserStatusByGroupTask(userIdList, callback));
		} catch (RejectedExecutionException e) {
			WxLog.w(TAG, e);
			if (callback != null) {
				callback.onError(13, "");
			}
			WxLog.i(TAG + ".api", "asyncContactOnlineInfo");
		}
	}

	/**
	 * 更新自己的头像
	 * 
	 * @param egoAccount
	 * @param mediaId
	 * @param callback
	 */
	public void setProfileAvatar(EgoAccount egoAccount, String mediaId, final IWxCallback callback) {
		// mediaId goes into the file map under the field name image, the same map that uploadFile
		// fills with a local path. AccountUploadAvatarJsonInterpret reads the reply.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}

		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/profile/uploadAvatar.json?");
		String url = mSBuilder.toString();

		String userId = egoAccount.getEgoId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		Map<String, String> fileData = new HashMap<String, String>();
		fileData.put("image", mediaId);

		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, fileData, new AccountUploadAvatarJsonInterpret(
				callback));
		asyncPostRequest(url, params, fileData, callBack);
		WxLog.i(TAG + ".api", "setProfileAvatar");
	}

	/**
	 * 更新自己的昵称
	 * 
	 * @param egoAccount
	 * @param nickName
	 * @param callback
	 */
	public void setProfileNickName(EgoAccount egoAccount, String nickName, IWxCallback callback) {
		// The profile setters below build only the changed fields; updateProfile adds userId and
		// the token and posts them.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", nickName);
		updateProfile(egoAccount, params, callback);
		WxLog.i(TAG + ".api", "setProfileNickName");
	}

	/**
	 * 设置个性签名
	 * 
	 * @param egoAccount
	 * @param signatures
	 * @param callback
	 */
	public void setSignatures(EgoAccount egoAccount, String signatures, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// An empty or null signature sends clear_signature "1" instead of an empty signature
		// field.
		if (TextUtils.isEmpty(signatures)) {
			params.put("clear_signature", "1");
		} else {
			params.put("signature", signatures);
		}
		updateProfile(egoAccount, params, callback);
		WxLog.i(TAG + ".api", "setSignatures");
	}

	/**
	 * 设置性别
	 * 
	 * @param egoAccount
	 * @param gender
	 * @param callback
	 */
	public void setGender(EgoAccount egoAccount, int gender, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Only 1 and 0 map to the first two literals. Every other value, such as -1 or 2, sends
		// the third.
		if (gender == 1) {
			params.put("gender", "男");
		} else if (gender == 0) {
			params.put("gender", "女");
		} else {
			params.put("gender", "保密");
		}
		updateProfile(egoAccount, params, callback);
		WxLog.i(TAG + ".api", "setGender");
	}

	/**
	 * 设置地址
	 * 
	 * @param egoAccount
	 * @param country
	 * @param province
	 * @param city
	 * @param district
	 * @param callback
	 */
	public void setAddress(EgoAccount egoAccount, String country, String province, String city, String district, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// Empty parts are left out of the request. If all four are empty, only userId and the
		// token are posted.
		if (!TextUtils.isEmpty(country)) {
			params.put("country", country);
		}
		if (!TextUtils.isEmpty(province)) {
			params.put("province", province);
		}
		if (!TextUtils.isEmpty(city)) {
			params.put("city", city);
		}
		if (!TextUtils.isEmpty(district)) {
			params.put("district", district);
		}
		updateProfile(egoAccount, params, callback);
		WxLog.i(TAG + ".api", "setAddress");
	}

	/**
	 * 设置个人名片背景
	 * 
	 * @param egoAccount
	 * @param background
	 * @param callback
	 */
	public void setProfileCardBackground(EgoAccount egoAccount, String background, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("bg_image", background);
		updateProfile(egoAccount, params, callback);
		WxLog.i(TAG + ".api", "setProfileCardBackground");
	}

	/**
	 * 设置验证联系人
	 * 
	 * @param egoAccount
	 * @param verify
	 * @param callback
	 */
	public void setContactVerify(EgoAccount egoAccount, boolean verify, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// true sends verify_flag "1", and false sends "0".
		params.put("verify_flag", verify ? "1" : "0");
		updateProfile(egoAccount, params, callback);
		WxLog.i(TAG + ".api", "setContactVerify");
	}

	/**
	 * 更新联系人信息
	 * 
	 * @param egoAccount
	 * @param params
	 * @param callback
	 */
	private void updateProfile(EgoAccount egoAccount, Map<String, String> params, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		StringBuilder mSBuilder = new StringBuilder(64);
		mSBuilder.append(wxapiDomain).append("api/profile/updateProfile.json?");
		String url = mSBuilder.toString();
		// Writes into the map the caller built, overwriting any userId or wx_web_token already in
		// it.
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		// There is no interpreter here: the caller's callback is handed straight to the web-token
		// wrapper.
		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, callback);
		asyncPostRequest(url, params, callBack);
	}

	/**
	 * 获取最近联系人的接口
	 * 
	 * @param egoAccount
	 * @param size
	 * @param rescue
	 * @param timestamp
	 * @param callback
	 */
	public void getLatestContacts(EgoAccount egoAccount, int size, boolean rescue, long timestamp, IWxCallback callback) {
		// Defaults the prefix list to a single fixed prefix.
		getLatestContacts(egoAccount, size, rescue, timestamp, new String[] { "cntaobao" }, callback);
	}

	public void getLatestContacts(EgoAccount egoAccount, int size, boolean rescue, long timestamp, String[] cnPrefixs, IWxCallback callback) {
		// On invalid input in non-debug builds, a TBS event is committed before code 6 is
		// reported, but only when a callback exists.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					TBSWrapper.commitTBSEvent(24215, "最近联系人", "ERROR_INVALID_PARAMS");
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					TBSWrapper.commitTBSEvent(24215, "最近联系人", "ERROR_INVALID_PARAMS2");
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// sAppId is the appType from initStatic, and is 0 if initStatic was never called.
		LatestContactCallback callBack = new LatestContactCallback(egoAccount, size, rescue, timestamp, sAppId, cnPrefixs, callback);
		// 强制使用长连接
		callBack.setUseTcpChannel(true);
		// request() is issued only after the TCP flag is set, so that call must stay before this
		// one.
		callBack.request();
		WxLog.i(TAG + ".api", "getLatestContacts");
	}

	/**
	 * 获取最近联系人的消息的接口
	 * 
	 * @param egoAccount
	 * @param userIdList
	 *            userid集合
	 * @param recvMessage
	 * @param callback
	 */
	@Deprecated
	public void getLatestContactMsgs(EgoAccount egoAccount, List<String> userIdList, boolean recvMessage, IWxCallback callback) {
		// Defaults the prefix list to the same single prefix as getLatestContacts.
		getLatestContactMsgs(egoAccount, userIdList, recvMessage, new String[] { "cntaobao" }, callback);
	}

	@Deprecated
	public void getLatestContactMsgs(EgoAccount egoAccount, List<String> userIdList, boolean recvMessage, String[] cnPrefixs,
			IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// Unlike getLatestContacts, this callback is not forced onto the TCP channel; request is
		// called on an object that is not kept.
		new LatestContactMsgCallback(egoAccount, userIdList, cnPrefixs, recvMessage, sAppId, callback).request();
		WxLog.i(TAG + ".api", "getLatestContactMsgs");
	}

	/**
	 * 删除最近联系人
	 * 
	 * @param egoAccount
	 * @param userIdList
	 * @param callback
	 */
	public void delLatestContact(EgoAccount egoAccount, List<String> userIdList, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// Forced onto the TCP channel before request, like getLatestContacts.
		DelLatestContactCallback delLatContactCb = new DelLatestContactCallback(egoAccount, userIdList, sAppId, callback);
		delLatContactCb.setUseTcpChannel(true);
		delLatContactCb.request();

		WxLog.i(TAG + ".api", "delLatestContact");
	}

	/**
	 * 删除最近联系人中的店铺
	 */
	public void delLatestShopContact(EgoAccount egoAccount, String shopId, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// Removes one shop by its ID, also forced onto the TCP channel before request.
		DelLatestShopContactCallback delLatestShopContactCallback = new DelLatestShopContactCallback(egoAccount, shopId, sAppId, callback);
		delLatestShopContactCallback.setUseTcpChannel(true);
		delLatestShopContactCallback.request();

		WxLog.i(TAG + ".api", "delLatestShopContact");
	}

	public void enableMessageCloudSync(EgoAccount egoAccount, IWxCallback callback, boolean enableSync) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// enableSync is passed through unchanged and the callback is forced onto TCP; only the
		// account checks guard this call.
		OpenSyncStateCallback openSysStaCallBack = new OpenSyncStateCallback(egoAccount, sAppId, enableSync, callback);
		openSysStaCallBack.setUseTcpChannel(true);
		openSysStaCallBack.request();
		WxLog.i(TAG + ".api", "enableMessageCloudSync");
	}

	public void syncTribeMessages(EgoAccount egoAccount, long tribeId, long startMsgId, long endMsgId, int count, String direction, boolean needAck,
			IWxCallback callback) {

		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// The message range, count, direction and needAck go straight into the callback, and none
		// of them is checked here.
		SyncTribeMessageCallback syncMsgsCallBack = new SyncTribeMessageCallback(egoAccount, sAppId, callback, tribeId, startMsgId, endMsgId, count,
				direction, needAck);
		// 使用长连接
		syncMsgsCallBack.setUseTcpChannel(true);
		syncMsgsCallBack.request();
		WxLog.i(TAG + ".api", "syncTribeMessages");
	}

	public void syncP2PMessages(EgoAccount egoAccount, String contactId, long startMsgId, long endMsgId, int count, String direction, boolean needAck,
			IWxCallback callback) {

		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// Same as the tribe sync, keyed by contact ID instead of tribe ID, and also forced onto
		// TCP.
		SyncP2PMessageCallback syncP2PCallBack = new SyncP2PMessageCallback(egoAccount, sAppId, callback, contactId, startMsgId, endMsgId, count,
				direction, needAck);
		// 使用长连接
		syncP2PCallBack.setUseTcpChannel(true);
		syncP2PCallBack.request();
		WxLog.i(TAG + ".api", "syncP2PMessages");
	}

	public void syncGroupMessages(EgoAccount egoAccount, String groupId, long startMsgId, long endMsgId, int count, String direction, boolean needAck,
			IWxCallback callback) {

		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// Unlike the P2P and tribe sync calls, no TCP flag is set before request.
		SyncGroupMessageCallback syncGroupMsgCallBack = new SyncGroupMessageCallback(egoAccount, sAppId, callback, groupId, startMsgId, endMsgId, count,
				direction, needAck);
		syncGroupMsgCallBack.request();
		WxLog.i(TAG + ".api", "syncP2PMessages");
	}

	public void syncBatchP2PMessages(EgoAccount egoAccount, Map<String, Long> userId2TimestampMap, int count, IWxCallback callback) {

		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// The map pairs each contact ID with a timestamp; both it and count pass through
		// unchecked, and the request is forced onto TCP.
		SyncP2PBatchRecentMessageCallback syncBatchP2PRecentMsgCallback = new SyncP2PBatchRecentMessageCallback(egoAccount, userId2TimestampMap, sAppId, count,
				callback);
		// 使用长连接
		syncBatchP2PRecentMsgCallback.setUseTcpChannel(true);
		syncBatchP2PRecentMsgCallback.request();
		WxLog.i(TAG + ".api", "syncBatchP2PMessages");
	}

	public void verifyMessageSyncPwd(EgoAccount egoAccount, String pwd, IWxCallback callback) {
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount object is null.");
				}
			}
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty");
			} else {
				if (callback != null) {
					callback.onError(6, "egoAccount.getID() is empty");
				}
			}
			return;
		}
		// pwd is passed to the callback as given, with no empty check, and the request is not
		// forced onto TCP.
		new VerifySyncPwdCallback(egoAccount, sAppId, callback, pwd).request();
		WxLog.i(TAG + ".api", "verifyMessageSyncPwd");

	}

	public void blockTribeMessage(EgoAccount egoAccount, long tribeId, IWxCallback callback) {
		// Blocking sends tribe_value 0; unblocking sends 1.
		saveTribeBlock(egoAccount, tribeId, 0, callback);
	}

	public void unBlockTribeMessage(EgoAccount egoAccount, long tribeId, IWxCallback callback) {
		saveTribeBlock(egoAccount, tribeId, 1, callback);
	}

	/**
	 * Uses the signed path: asyncPostSignRequest adds version, app key, user and app id, then
	 * signs the map. The account must be non-null, because that method dereferences it.
	 */
	private void saveTribeBlock(EgoAccount egoAccount, long tribeId, int blockFlag, IWxCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("setting_key", "tribeRecvFlags");
		params.put("tribe_value", String.valueOf(blockFlag));
		params.put("tribe_id", String.valueOf(tribeId));
		String url = getWxapiDomain() + "api/user/updateSetting.json?";
		asyncPostSignRequest(egoAccount, url, params, callback);
	}

	/**
	 * 设置PC端在线时是否接收消息通知
	 *
	 * @param egoAccount
	 * @param notify
	 * @param result
	 */
	public void setNotifyMsgWhenPCOnline(final EgoAccount egoAccount, final boolean notify, final IWxCallback result) {
		// The account must be non-null, because it is dereferenced while the params are built.
		// settingValue is "1" for true and "0" for false.
		StringBuilder mSBuilder = new StringBuilder();
		mSBuilder.append(getWxapiDomain()).append("api/user/updateSetting.json?");
		String url = mSBuilder.toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("settingKey", "receiveWwPcOL");
		params.put("settingValue", String.valueOf(notify ? 1 : 0));
		// The wrapper updates the account flag and MessageNotificationManager only on success,
		// before forwarding. Errors and progress pass through unchanged, so a failed request
		// leaves the local state as it was.
		IWxCallback callback = new IWxCallback() {

			@Override
			public void onSuccess(Object... results) {
				egoAccount.setNotifyMsgWhenPCWWOnline(notify);
				MessageNotificationManager.getInstance().setReceive(notify);
				if (result != null) {
					result.onSuccess(results);
				}
			}

			@Override
			public void onProgress(int progress) {
				if (result != null) {
					result.onProgress(progress);
				}
			}

			@Override
			public void onError(int code, String info) {
				if (result != null) {
					result.onError(code, info);
				}
			}
		};

		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, callback);
		// Posts through getInstance rather than this object, so after recycle it goes through a
		// newly created instance.
		HttpChannel.getInstance().asyncPostRequest(url, params, callBack);
	}

	/**
	 * 设置hotbuy状态
	 * 
	 * @param egoAccount
	 * @param start
	 * @param callback
	 */
	public void setHotBuyStatus(EgoAccount egoAccount, int start, IWxCallback callback) {
		// Sends only user_id, setting_key and setting_value, and posts the caller's callback
		// directly, without a web-token wrapper or token parameter.
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", egoAccount.getEgoId());
		params.put("setting_key", "hotBuy");
		params.put("setting_value", String.valueOf(start));

		String url = getWxapiDomain() + "api/user/updateSetting.json?";
		asyncPostRequest(url, params, callback);

	}

	/**
	 * 设置PC端在线时是否推送消息
	 *
	 * @param egoAccount
	 * @param push
	 * @param result
	 */
	public void setPushMsgWhenPCOnline(final EgoAccount egoAccount, final boolean push, final IWxCallback result) {
		// Mirrors setNotifyMsgWhenPCOnline with the setting key pushWwPcOL. On success it updates
		// only the account flag.
		StringBuilder mSBuilder = new StringBuilder();
		mSBuilder.append(getWxapiDomain()).append("api/user/updateSetting.json?");
		String url = mSBuilder.toString();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("settingKey", "pushWwPcOL");
		params.put("settingValue", String.valueOf(push ? 1 : 0));
		IWxCallback callback = new IWxCallback() {

			@Override
			public void onSuccess(Object... results) {
				egoAccount.setPushMsgWhenPCWWOnline(push);
				if (result != null) {
					result.onSuccess(results);
				}
			}

			@Override
			public void onProgress(int progress) {
				if (result != null) {
					result.onProgress(progress);
				}
			}

			@Override
			public void onError(int code, String info) {
				if (result != null) {
					result.onError(code, info);
				}
			}
		};

		HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(egoAccount, url, params, callback);
		HttpChannel.getInstance().asyncPostRequest(url, params, callBack);
	}

	public void asyncRedirectChildAccount(String cntaobao, IWxCallback callback) {
		// Does nothing, not even report an error, when the ID is empty or no callback is given.
		if (TextUtils.isEmpty(cntaobao) || callback == null) {
			return;
		}
		ChildAccountRedirectJsonInterpret jsonInterpret = new ChildAccountRedirectJsonInterpret(callback);
		String charSet = "UTF-8";
		StringBuilder mSBuilder = new StringBuilder();
		try {
			// The ID is converted with hupanIdToTbId before encoding, and the from side is a fixed
			// anonymous ID.
			cntaobao = AccountUtils.hupanIdToTbId(cntaobao);
			mSBuilder.append("http://amos.alicdn.com/getRealCid.aw?").append("charset=utf-8&fromId=cntaobaoanonymous");
			// Encoded as UTF-8; a failure in conversion or encoding is reported as code 6, while
			// submission errors are handled inside asyncGetRequest.
			mSBuilder.append("&toId=").append(URLEncoder.encode(cntaobao, charSet));
			asyncGetRequest(mSBuilder.toString(), jsonInterpret);
		} catch (Exception e) {
			callback.onError(6, "userId URLEncoder失败");
		}
	}

	/**
	 * 接口需要签名的异步post请求
	 * 
	 * @param egoAccount
	 * @param url
	 * @param params
	 * @param callback
	 */
	public void asyncPostSignRequest(EgoAccount egoAccount, String url, Map<String, String> params, IWxCallback callback) {
		// Adds ver, appKey, user_id and appId to the caller's map, then replaces the map with the
		// one getSignedHttpParam returns. The signed map is logged in debug builds and is what
		// gets posted.
		params.put("ver", IMChannel.getIMVersion());
		params.put("appKey", "APP_KEY_PLACEHOLDER");
		params.put("user_id", egoAccount.getEgoId());
		// appId is HttpRequest's app type as text, so type 2 becomes "2".
		params.put("appId", HttpRequest.getAppType() + "");
		params = WXUtil.getSignedHttpParam(egoAccount, params);
		if (IMChannel.DEBUG) {
			WxLog.d(TAG, params.toString());
		}
		HttpPostSignWebTokenCallback callBack = new HttpPostSignWebTokenCallback(egoAccount, url, params, callback);
		asyncPostRequest(url, params, callBack);
	}

	/**
	 * 异步post请求
	 * 
	 * @param url
	 * @param param
	 * @param callback
	 * @return
	 */
	public ExecutedTask asyncPostRequest(String url, Map<String, String> param, final IWxCallback callback) {
		// Posts with no file map.
		return asyncPostRequest(url, param, null, callback);
	}

	/**
	 * 异步post请求
	 * 
	 * @param url
	 * @param param
	 * @param fileData
	 * @param callback
	 * @return
	 */
	public ExecutedTask asyncPostRequest(String url, Map<String, String> param, Map<String, String> fileData, IWxCallback callback) {
		// Returns null when the executor rejects the request. The callback then gets code 13, so
		// both the return value and the callback show the failure.
		WxExecutor executedTask = null;
		try {
			// submitHttp returns a WxExecutor handle, which is returned as an ExecutedTask for
			// callers to keep.
			executedTask = WxDefaultExecutor.getInstance().submitHttp(new HttpRequestPost(param, fileData, callback, url));
		} catch (RejectedExecutionException e) {
			WxLog.w(TAG, "asyncPostRequest", e);
			if (callback != null) {
				callback.onError(13, "");
			}
			WxLog.i(TAG, "asyncPostRequest");
		}
		return executedTask;
	}

	/**
	 * 异步分块上传文件
	 * 
	 * @param uploadUrl
	 * @param param
	 * @param file
	 * @param position
	 * @param callback
	 */
	private void asyncChunkUploadFile(final String uploadUrl, final Map<String, String> param, final File file, final ChunkPosition position,
			final IWxCallback callback) {
		// The missing-file check calls the callback without a null test, so callers must always
		// pass one.
		if (!file.exists()) {
			callback.onError(6, "file not exist, please check!");
			return;
		}
		// FileChunkUpload is built on the calling thread; only upload() runs on the HTTP executor.
		final FileChunkUpload fileUpload = new FileChunkUpload(uploadUrl, file, param, position, callback);
		Runnable command = new Runnable() {
			@Override
			public void run() {
				fileUpload.upload();
			}
		};
		WxDefaultExecutor.getInstance().executeHttp(command);
	}

	/**
	 * 分块上传文件
	 * 
	 * @param egoAccount
	 * @param receiver_id
	 * @param msg
	 * @param isGroup
	 * @param position
	 * @param callback
	 */
	public void uploadChunkFile(EgoAccount egoAccount, String receiver_id, IMsg msg, boolean isGroup, ChunkPosition position, IWxCallback callback) {
		// Runs the same checks in the same order as uploadFile, but the error path calls the
		// callback without a null test, so a callback is required.
		if (egoAccount == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount object is null.");
			} else {
				callback.onError(6, "egoAccount object is null.");

			}
			WxLog.w(TAG + ".api", "egoAccount object is null.");
			return;
		}
		if (TextUtils.isEmpty(egoAccount.getID())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("egoAccount.getID() is empty.");
			} else {
				callback.onError(6, "egoAccount.getID() is empty.");

			}
			WxLog.w(TAG + ".api", "egoAccount.getID() is empty.");
			return;
		}
		if (TextUtils.isEmpty(receiver_id)) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("receiveId is empty.");
			} else {
				callback.onError(6, "receiveId is empty.");
			}
			WxLog.w(TAG + ".api", "receiveId is empty.");
			return;
		}
		if (msg == null) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("message is null");
			} else {
				callback.onError(6, "message is null");
			}
			WxLog.w(TAG + ".api", "message is null");
			return;
		}
		if (TextUtils.isEmpty(msg.getContent())) {
			if (IMChannel.DEBUG) {
				throw new IllegalArgumentException("message content is empty");
			} else {
				callback.onError(6, "message content is empty");
			}
			WxLog.w(TAG + ".api", "message content is empty");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		// uid is the plain ego ID, not Base64 as in uploadFile, and biztype is "WX_S".
		params.put("uid", egoAccount.getEgoId());
		params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(egoAccount));
		params.put("biztype", "WX_S");
		String path = msg.getContent();
		File file = new File(path);
		// ChunkUploadArgFactory picks an argument builder by message sub type, and the toString of
		// the object it returns becomes args.
		params.put("args", ChunkUploadArgFactory.fetchArgCreator(msg.getSubType()).createArgs(egoAccount, receiver_id, msg, isGroup).toString());
		// The retry wrapper gets the same domain, file, params and chunk position that are
		// submitted below.
		UploadChunkFileCallbackWithRetry callBack = new UploadChunkFileCallbackWithRetry(egoAccount, fileChunkUploadDomain, file, params, position,
				new JsonChunkUploadCallback(callback));
		asyncChunkUploadFile(fileChunkUploadDomain, params, file, position, callBack);

		WxLog.i(TAG + ".api", "uploadChunkFile");
	}

	/**
	 * 同步post请求
	 * 
	 * @param url
	 * @param params
	 * @param fileData
	 * @param callback
	 */
	public void syncPostRequest(String url, Map<String, String> params, Map<String, String> fileData, IWxCallback callback) {
		// Runs on the caller's thread and delivers the result through the callback; the value
		// execute returns is dropped.
		HttpRequestPost callBack = new HttpRequestPost(params, fileData, callback, url);
		callBack.execute();
		WxLog.d(TAG, "syncPostRequest");
	}

	/**
	 * A callback-free form that returns the raw bytes from execute on the calling thread.
	 */
	public byte[] syncPostRequest(String url, Map<String, String> params) {
		WxLog.d(TAG, "syncPostRequest");
		HttpRequestPost callBack = new HttpRequestPost(params, url);
		return callBack.execute();
	}

	/**
	 * 异步get请求
	 * 
	 * @param url
	 * @param callback
	 */
	public void asyncGetRequest(String url, IWxCallback callback) {
		asyncGetRequest(url, null, callback);
	}

	/**
	 * 普通请求，采用HTTP协议
	 * 
	 * @param url
	 * @param params
	 * @param callback
	 */
	public void asyncGetRequest(String url, Map<String, String> params, IWxCallback callback) {
		try {
			// mThreadPool is only checked here, not used. In debug builds the
			// IllegalStateException is thrown inside this try and caught below, so it reaches the
			// caller as code 13; otherwise init restores the reference.
			if (mThreadPool == null) {
				if (IMChannel.DEBUG) {
					throw new IllegalStateException("not call init");
				} else {
					init();
				}
			}

			// If the reference is still missing, the callback gets code 0 and nothing is sent.
			if (mThreadPool == null) {
				if (callback != null) {
					callback.onError(0, "");
				}
				return;
			}
			WxDefaultExecutor.getInstance().executeHttp(new HttpRequestGet(url, params, callback));
		} catch (Throwable e) {
			// Any other failure, including an executor rejection, is logged and reported as code
			// 13.
			WxLog.w(TAG, "asyncGetRequest", e);
			if (callback != null) {
				callback.onError(13, "");
			}
		}
	}

	/**
	 * 同步下载资源
	 * 
	 * @param url
	 * @param callback
	 * @return
	 */
	public byte[] syncGetRequest(String url, IWxCallback callback) {
		// Blocks until the resource is fetched and returns its bytes, passing the callback to
		// HttpRequestGet.
		HttpRequestGet get = new HttpRequestGet(url, callback);
		return get.requestResource();
	}

	/**
	 * 查询子账号对应的实际账号
	 * 
	 * @param der
	 * @param cntaobao
	 * @param callback
	 */
	public void asyncRedirectChildAccount(String der, String cntaobao, IWxCallback callback) {
		// Both IDs get addCnTaobaoPrefix before encoding. The single-ID form instead converts with
		// hupanIdToTbId and uses a fixed fromId, and failures here report code 0 rather than 6.
		if (TextUtils.isEmpty(cntaobao) || TextUtils.isEmpty(der) || callback == null) {
			return;
		}
		ChildAccountRedirectJsonInterpret jsonInterpret = new ChildAccountRedirectJsonInterpret(callback);
		String charSet = "UTF-8";
		StringBuilder mSBuilder = new StringBuilder();
		try {
			der = AccountUtils.addCnTaobaoPrefix(der);
			cntaobao = AccountUtils.addCnTaobaoPrefix(cntaobao);
			mSBuilder.append("http://amos.alicdn.com/getRealCid.aw?").append("charset=utf-8&fromId=");
			mSBuilder.append(URLEncoder.encode(der, charSet)).append("&toId=").append(URLEncoder.encode(cntaobao, charSet));
			asyncGetRequest(mSBuilder.toString(), jsonInterpret);
		} catch (Exception e) {
			callback.onError(0, "");
		}
	}

	/**
	 * 同步请求资源，采用HTTP协议
	 * 
	 * @param url
	 */
	public byte[] syncRequestResource(String url) {
		// A blocking fetch with no callback; the bytes come straight from requestResource.
		HttpRequestGet get = new HttpRequestGet(url);
		return get.requestResource();
	}

	/**
	 * 关闭网络连接资源
	 */
	private void shutdownThreadPool() {
		// Destroys the shared service through this reference and clears it, so a later
		// asyncGetRequest runs init again.
		if (mThreadPool != null) {
			mThreadPool.destory();
			mThreadPool = null;
		}
	}

	public static String getDeseUrl() {
		return deseUrl;
	}

	/**
	 * Public, so it can replace the value initDomain chose; the next initDomain call, in any
	 * branch but sandbox, overwrites it.
	 */
	public static void setDeseUrl(String deseUrl) {
		HttpChannel.deseUrl = deseUrl;
	}

	private static void setCloudBaseUrl(String cloudBaseUrl) {
		CloudBaseUrl = cloudBaseUrl;
	}

	/**
	 * Null until initDomain runs; the sandbox branch does not set it.
	 */
	public static String getCloudBaseUrl() {
		return CloudBaseUrl;
	}

	private static void setTribeMediaDomain(String tribeUrl) {
		HttpChannel.tribeMediaDomain = tribeUrl;
	}

	private static void setWxapiDomain(String wxapiDomain) {
		HttpChannel.wxapiDomain = wxapiDomain;
	}

	private static void setWxopsDomain(String wxopsDomain) {
		HttpChannel.wxopsDomain = wxopsDomain;
	}

	private static void setPluginImDomain(String domain) {
		HttpChannel.pluginImDomain = domain;
	}

	public static String getPluginImDomain() {
		return pluginImDomain;
	}

	public static String getWxapiDomain() {
		return wxapiDomain;
	}

	private static void setConfigeFileUrl(String configeFileUrl) {
		HttpChannel.configeFileUrl = configeFileUrl;
	}

	public static String getTribeMediaDomain() {
		return tribeMediaDomain;
	}

	public static String getTargetVersionUrl() {
		return targetVersionUrl;
	}

	private static void setTargetVersionUrl(String targetVersionUrl) {
		HttpChannel.targetVersionUrl = targetVersionUrl;
	}

	public static String getHotpatchUrl() {
		return hotpatchUrl;
	}

	private static void setHotpatchUrl(String hotpatchUrl) {
		HttpChannel.hotpatchUrl = hotpatchUrl;
	}

	public static String getMtopUrl() {
		return mtopUrl;
	}

	private static void setMtopUrl(String mtopUrl) {
		HttpChannel.mtopUrl = mtopUrl;
	}

	public static String getUserStatusUrl() {
		return userStatusUrl;
	}

	private static void setUserStatusUrl(String userStatusUrl) {
		HttpChannel.userStatusUrl = userStatusUrl;
	}

	public static String getWxopsDomain() {
		return wxopsDomain;
	}

	public static String getMyTaobaoUrl() {
		return myTaobaoUrl;
	}

	private static void setMyTaobaoUrl(String myTaobaoUrl) {
		HttpChannel.myTaobaoUrl = myTaobaoUrl;
	}

	public static String getShopUrl() {
		return shopUrl;
	}

	private static void setShopUrl(String shopUrl) {
		HttpChannel.shopUrl = shopUrl;
	}

	private static void setOrderDetailUrl(String orderDetailUrl) {
		HttpChannel.orderDetailUrl = orderDetailUrl;
	}

	public static String getWxConfiURL() {
		return wxConfiURL;
	}

	public static String getPublicItemSearchURL() {
		return publicItemSearchURL;
	}

	public static String getPublicMsgDetailURL() {
		return publicMsgDetailURL;
	}

	/**
	 * Protected, so only this package and subclasses change the channel type. The field is
	 * volatile, so getCommuType on other threads sees the update.
	 */
	protected void setCommuType(WXType.WXCommuType type) {
		mCommuType = type;
	}

	// 当前使用的通道
	public WXType.WXCommuType getCommuType() {
		return mCommuType;
	}

	public static String getWxAddrBookDomain() {
		return wxAddrBookDomain;
	}

	public static String getTaobaoLoginDomain() {
		return taobaoLoginDomain;
	}

	private static void setTaobaoLoginDomain(String loginDomain) {
		HttpChannel.taobaoLoginDomain = loginDomain;
	}

	public static String getLogisticsDomain() {
		return logisticsDomain;
	}

	private static void setLogisticsDomain(String logisticsDomain) {
		HttpChannel.logisticsDomain = logisticsDomain;
	}

	/**
	 * Returns the key initDomain chose for the current environment, or null before initDomain
	 * runs.
	 */
	public static String getAppKey() {
		return appKey;
	}

	private static void setAppKey(String appKey) {
		HttpChannel.appKey = appKey;
	}

	/**
	 * The base that uploadFile appends its upload path to.
	 */
	public static String getImageDomain() {
		return sImageDomain;
	}

	private static void setImageDomain(String imageDomain) {
		HttpChannel.sImageDomain = imageDomain;
	}

	private static void setFileChunkUploadDomain(String fileChunkUploadDomain) {
		HttpChannel.fileChunkUploadDomain = fileChunkUploadDomain;
	}

	private static void setGameUrl(String url) {
		HttpChannel.sGameUrl = url;
	}

	public static String getGameUrl() {
		return sGameUrl;
	}

	/**
	 * get 同步http简单请求
	 * @param url
	 * @return
	 */
	public String simpeHttpGetRequest(String url) {
		// A blocking GET that returns the body as a String from HttpRequestGet.simpleHttpRequest.
		HttpRequestGet get = new HttpRequestGet(url);
		return get.simpleHttpRequest();
	}

	private static void setWxSubMsgDomain(String wxSubDomain) {
		HttpChannel.wxsubMsgDomain = wxSubDomain;
	}

	/**
	 * Not assigned by the sandbox branch, so there it keeps the value of an earlier environment,
	 * or null.
	 */
	public static String getOpenImEnableDomain() {
		return sOpenImEnableDomain;
	}

	/**
	 * Assigned by every environment branch, sandbox included.
	 */
	public static String getOpenImPrefixDomain() {
		return sOpenIMPrefixDomain;
	}

	/**
	 * A public setter, so this address can be changed after initDomain; every initDomain branch,
	 * sandbox included, sets it again.
	 */
	public static void setConversationNetworkSplitDomain(String tempDomain) {
		conversationNetworkSplit = tempDomain;
	}

	public static String getConversationNetworkSplitDomain() {
		return conversationNetworkSplit;
	}
}
