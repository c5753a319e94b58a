/*
 * Receives channel events through an IPC stub and fans each one out to the callback sets
 * registered with the add methods. Login, tribe, room, contact, plugin, read-time and trade events
 * are forwarded at once. Private and public message pushes may instead be held in a pending queue
 * until a negotiated timeout expires. Instances in the same app tell each other which message ids
 * they have already announced through a package-scoped broadcast, so only the first announcer lets
 * callbacks ring and the others deliver silently. Login success also starts a chain that fetches
 * read timestamps and then offline messages, timing each step.
 */
package com.alibaba.mobileim.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IContactCallback;
import com.alibaba.mobileim.channel.event.ILoginCallback;
import com.alibaba.mobileim.channel.event.IMessgaeReadedCallback;
import com.alibaba.mobileim.channel.event.IP2PMessageCallback;
import com.alibaba.mobileim.channel.event.IPluginCallback;
import com.alibaba.mobileim.channel.event.IPublicMessageCallback;
import com.alibaba.mobileim.channel.event.IRoomMessageCallback;
import com.alibaba.mobileim.channel.event.ITradeInfoCallback;
import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.http.HttpPostWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpTokenManager;
import com.alibaba.mobileim.channel.itf.mimsc.FriendRecommendItem;
import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.itf.mimsc.UserChggroup;
import com.alibaba.mobileim.channel.itf.mpcsc.RoomUserInfo;
import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.message.ReadTimeItem;
import com.alibaba.mobileim.channel.service.IIChannelListener;
import com.alibaba.mobileim.channel.util.AlarmReceiver;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.UTWrapper;
import com.alibaba.mobileim.channel.util.WxLog;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息分发器
 */
public class MessageDispatcher extends IIChannelListener.Stub {
	private static final String TAG = MessageDispatcher.class.getSimpleName();
	/**
	 * Account state shared by every handler here: shouldDing reads its PC-online flags, login
	 * handlers read and clear its credentials, and the socket and HTTP requests are issued on its
	 * behalf.
	 */
	private EgoAccount mWxContext;
	private Context mContext;
	/**
	 * Action of the broadcast that announces an already-notified message id; broadCastMsgNotifyed
	 * sends it and the receiver registered in the constructor consumes it.
	 */
	private static final String ACTION_BROADCAST_NOTIFYED = "com.alibaba.mobileim.action_broadcast_notifyed2";
	private static final String PARAM_BROADCAST_MSGID = "param_broadcast_msgid";
	// 每个实例都有唯一的hashcode, 用于过滤自己发送的广播
	private static final String PARAM_SENDER_HASH_CODE = "param_sender_hash_code";

	/**
	 * Callback sets are HashSets, so registering the same callback object twice keeps a single
	 * entry and it is notified once per event.
	 */
	private Set<ILoginCallback> loginNotifys = new HashSet<ILoginCallback>();
	private Set<ITribeMessageCallback> tribeMsgCallbacks = new HashSet<ITribeMessageCallback>();
	private Set<IRoomMessageCallback> roomMsgCallbacks = new HashSet<IRoomMessageCallback>();
	private Set<IContactCallback> contactCallbacks = new HashSet<IContactCallback>();
	private Set<IP2PMessageCallback> messageCallbacks = new HashSet<IP2PMessageCallback>();
	private Set<IPluginCallback> pluginCallbacks = new HashSet<IPluginCallback>();

	/**
	 * Messages waiting for their notify time; every read or write synchronizes on the list itself
	 * because the timeout thread and the broadcast receiver both touch it.
	 */
	private ArrayList<IDispatchMsg> mDispatchingMsgQueue = new ArrayList<IDispatchMsg>();
	// 维护已经调用过回调的队列
	private Map<String, IDispatchMsg> mDispatchedMsg = Collections
			.synchronizedMap(new HashMap<String, IDispatchMsg>());

	/**
	 * Created lazily by startTimeOutCheck on first use and cleared by recycle on logout, after
	 * which the next delayed message starts a fresh thread.
	 */
	private Handler mCheckHandler;
	private HandlerThread mThread;

	/**
	 * Maps a consume_* key from onUpdateData to every raw value received for it, in arrival order;
	 * getTBSTimeArray reads the first entry of most keys and all entries of consume_connect.
	 */
	private Map<String, List<String>> mLoginTimeMap = new HashMap<String, List<String>>();
	// 收到公共帐号消息回调接口
	private Set<IPublicMessageCallback> mPublicCallbacks = new HashSet<IPublicMessageCallback>();
	// 收到消息已读回调接口
	private Set<IMessgaeReadedCallback> mMessageReadCallbacks = new HashSet<IMessgaeReadedCallback>();

	private Set<ITradeInfoCallback> mTradeInfoCallbacks = new HashSet<ITradeInfoCallback>();
	/**
	 * elapsedRealtime taken when the offline fetch starts; both onFinishPushOfflineMsg variants
	 * report their duration against it.
	 */
	private long mStartOffMsgTime;
	/**
	 * The receiver is registered here and never unregistered in the code shown, so it lives as
	 * long as the context keeps it.
	 */
	public MessageDispatcher(EgoAccount wxContext, Context context) {
		this.mWxContext = wxContext;
		this.mContext = context;
		IntentFilter filter = new IntentFilter(ACTION_BROADCAST_NOTIFYED);
		// From API 33 on a runtime receiver must declare whether it is exported; it is marked not
		// exported, and the sender also sets its package, so only this app exchanges the notice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.mContext.registerReceiver(mNotifyedReceive, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.mContext.registerReceiver(mNotifyedReceive, filter);
		}
	}

	/**
	 * Runs on the context's main thread, while timeOutCheck runs on the check thread, which is why
	 * the shared queue and map are guarded.
	 */
	private BroadcastReceiver mNotifyedReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			handleReceiveBroadCast(context, intent);
		}
	};

	/**
	 * Quitting the HandlerThread drops any timeout checks still posted to its looper, so messages
	 * left in the pending queue wait until a later check runs.
	 */
	private void recycle() {
		if (mThread != null) {
			mThread.quit();
			mThread = null;
		}
		mCheckHandler = null;
	}

	@Override
	public void onInputStatus(byte status, String conversationId)
			throws RemoteException {
		for (IP2PMessageCallback callback : messageCallbacks) {
			callback.onInputStatus(status, conversationId);
		}
	}

	/**
	 * Returns true when at least one callback reports handling, or when the message was queued for
	 * delayed delivery.
	 */
	@Override
	public boolean onPushMessage(String conversationId,
			List<MessageItem> msgItems, int msgCollectionType, String uuid,
			boolean bDing) throws RemoteException {
		boolean bHandled = false;
		if (IMChannel.DEBUG) {
			StringBuilder debugInfo = new StringBuilder();
			debugInfo.append("onPushMessage uuid=").append(uuid)
					.append(" dingdong=").append(bDing).append(" appid=")
					.append(IMChannel.sAppId);
			debugInfo.append(" msgCollectionType=").append(msgCollectionType);
			WxLog.d(TAG, debugInfo.toString());

		}
		// For app ids 3 and 8 only the first item's subtype is checked; a match returns false
		// before any broadcast, queueing or callback happens.
		if((IMChannel.sAppId == 3||IMChannel.sAppId == 8) &&msgItems!=null&& msgItems.size()>0){
			int subType = msgItems.get(0).getSubType();
			// 这些子类型的消息不在单聊回调中分发
			if(subType == 20 || subType == 8 || subType == 52)
				return false;
		}
		// A zero timeout means no coordination window: announce the id to other instances and
		// notify every callback immediately, letting shouldDing decide on ringing.
		if (TimeOutNegotiator.getTimeOut() == 0) {
			// 直接通知回调
			boolean dingdong = true;
			if (messageCallbacks != null && messageCallbacks.size() > 0) {
				if (msgItems != null && msgItems.size() > 0) {
					// The announcement needs items to refer to; with a null or empty list
					// callbacks are still invoked, and the list copy on a null list would throw.
					DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
					dispatchMsg.setMsgIdentify(uuid);
					broadCastMsgNotifyed(dispatchMsg);
				}
				for (IP2PMessageCallback callback : messageCallbacks) {
					// Each callback gets its own copy of the item list, so one callback altering
					// it cannot change what the next one sees.
					boolean bNotifyCallback = callback.onPushMessage(
							conversationId, new ArrayList<MessageItem>(msgItems),shouldDing(dingdong));
					// bHandled only moves from false to true, so the result is true if any
					// callback returned true, no matter the order.
					if (!bHandled) {
						bHandled = bNotifyCallback;
					}
					WxLog.d(TAG, "onPushMessage, " + callback
							+ " is notified, dingdong=true.");
				}
			}
		} else {
			// Non-zero timeout: the message carries its ids and items as params in that order,
			// which dispatchDelayedMsg reads back by position.
			boolean dingdong = false;
			if (msgItems != null && msgItems.size() > 0) {
				DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
				dispatchMsg
						.setDispatchMsgType(IDispatchMsg.DispatchMsgType.P2P_Online_Msg);
				dispatchMsg.setMsgIdentify(uuid);
				// Wall-clock deadline; with a 3000 ms timeout and arrival at 10,000 ms the entry
				// becomes due at 13,000 ms, and the check posted below runs about then.
				dispatchMsg.setTimeToNotify(TimeOutNegotiator.getTimeOut()
						+ System.currentTimeMillis());
				dispatchMsg.addParam(conversationId);
				dispatchMsg.addParam(msgItems);
				// Another instance already announced this id, so this one delivers immediately
				// without ringing and does not queue.
				if (hasNotifyed(dispatchMsg)) {
					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("hasNotifyed uuid=").append(uuid);
						WxLog.d(TAG, debugInfo.toString());
					}
					// The recorded id is consumed here so a later message with the same uuid is
					// treated as fresh again.
					removeMsgFromDispatchedQueue(dispatchMsg);
					// 直接通知回调
					for (IP2PMessageCallback callback : messageCallbacks) {
						boolean bNotifyCallback = callback.onPushMessage(
								conversationId,
								new ArrayList<MessageItem>(msgItems),shouldDing(dingdong));
						if (!bHandled) {
							bHandled = bNotifyCallback;
						}
						WxLog.d(TAG, "onPushMessage, " + callback
								+ " is notified, dingdong=false.");
					}
				} else {
					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("addMsgToDispatchingQueue uuid=")
								.append(uuid).append(" timeOut=")
								.append(TimeOutNegotiator.getTimeOut());
						WxLog.d(TAG, debugInfo.toString());
					}
					// Each queued message posts its own delayed check, so several pending entries
					// each get a check at their own deadline.
					addMsgToDispatchingQueue(dispatchMsg);
					startTimeOutCheck(TimeOutNegotiator.getTimeOut());
					// Queued messages count as handled even though no callback has run yet.
					bHandled = true;
				}
			}
		}
		// In debug builds an empty callback set is reported only after the work above, so queued
		// entries and broadcasts have already been made.
		if (IMChannel.DEBUG) {
			if (messageCallbacks == null || messageCallbacks.size() == 0) {
				throw new IllegalStateException("messageCallbacks is empty");
			}
		}
		WxLog.d(TAG, "onPushMessage bHandled" + bHandled);
		return bHandled;
	}

	@Override
	public boolean onPushPlugin(NotifyPlugin plugin, int msgCollectionType,
			String uuid, boolean bDing) throws RemoteException {
		boolean bHandled = false;
		for (IPluginCallback callback : pluginCallbacks) {
			// Ringing for a single plugin is adjusted only for plugin id 2; other plugin ids keep
			// the incoming flag.
			boolean bNotifyCallback = callback.onPushPlugin(plugin, msgCollectionType,shouldPluginDing(plugin,bDing));
			if (!bHandled) {
				bHandled = bNotifyCallback;
			}
		}
		return bHandled;
	}

	@Override
	public boolean onPushPlugins(List<NotifyPlugin> plugins,
			int msgCollectionType, String uuid, boolean bDing)
			throws RemoteException {
		boolean bHandled = false;
		for (IPluginCallback callback : pluginCallbacks) {
			// All plugins are passed to each callback in one call, with a single combined ring
			// flag.
			boolean bNotifyCallback = callback.onPushPlugin(plugins, msgCollectionType,shouldPluginDing(plugins,bDing));
			if (!bHandled) {
				bHandled = bNotifyCallback;
			}
		}
		return bHandled;
	}

	@Override
	public boolean onContactNotify(byte status, String egoId, String appKey,
			String applyEgoId, String applyText, boolean bDing)
			throws RemoteException {
		boolean bHandled = false;
		// Returns true whenever at least one contact callback exists; the callbacks' own results
		// are not consulted.
		for (IContactCallback callback : contactCallbacks) {
			callback.onAddContact(status, egoId, appKey, applyEgoId,shouldDing(bDing));
			bHandled = true;
		}
		return bHandled;
	}

	@Override
	public void onRecommendFriend(List<FriendRecommendItem> msgItems,
			String uuid, boolean bDing) throws RemoteException {
		for (IContactCallback callback : contactCallbacks) {
			callback.onRecommendFriend(msgItems,shouldDing(bDing));
		}
	}

	@Override
	public boolean onCreateRoom(String userId, String appKey, long kickTime,
			long roomId, List<RoomUserInfo> members) throws RemoteException {
		boolean bHandled = false;
		// Handled means at least one room callback was registered; appKey and bDing are not passed
		// on.
		for (IRoomMessageCallback callback : roomMsgCallbacks) {
			callback.onCreateRoom(userId, appKey, kickTime, roomId, members);
			bHandled = true;
		}
		return bHandled;
	}

	@Override
	public void onRoomMessageNotify(String roomId, String appKey, boolean bDing)
			throws RemoteException {
		for (IRoomMessageCallback callback : roomMsgCallbacks) {
			callback.onRoomMessageNotify(roomId);
		}

	}

	@Override
	public boolean onRoomsMessageNotify(List<String> roomId, String appKey,
			boolean bDing) throws RemoteException {
		boolean bHandled = false;
		for (IRoomMessageCallback callback : roomMsgCallbacks) {
			callback.onRoomsMessageNotify(roomId);
			bHandled = true;
		}
		return bHandled;
	}

	@Override
	public void onRoomMemberChange(String roomId, String appKey,
			String memberUserId, String memberAppKey, byte status,
			long roleMask, String comment, boolean bDing)
			throws RemoteException {
		// Unlike most other handlers, member changes pass bDing through without the PC-online
		// check in shouldDing.
		for (IRoomMessageCallback callback : roomMsgCallbacks) {
			callback.onRoomMemberChange(roomId, appKey, memberUserId,
					memberAppKey, status, roleMask,bDing);
		}

	}

	@Override
	public void onOfflineMessageMore(int upper, long num)
			throws RemoteException {
		// Requests the next batch with the server-supplied counter and bound; the callback ignores
		// every outcome, so results arrive through the push handlers.
		SocketChannel.getInstance().getOfflineMessages(mWxContext,
				new IWxCallback() {

					@Override
					public void onSuccess(Object... result) {
					}

					@Override
					public void onError(int code, String info) {
					}

					@Override
					public void onProgress(int progress) {
					}

				}, num, upper, 10);

	}

	@Override
	public boolean onTribeInvite(long tribeId, String applyMsg,
			String inviterId, String inviterAppKey, String tribeName, String accesscode,
			boolean  bDing) throws RemoteException {
		for (ITribeMessageCallback callback : tribeMsgCallbacks) {
			callback.onTribeInvite(tribeId, applyMsg, inviterId,
					inviterAppKey, tribeName,shouldDing(bDing));
		}
		// True exactly when at least one tribe callback is registered, independent of what the
		// callbacks do.
		if (tribeMsgCallbacks.size() > 0) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean onTribeMessage(long tribeId, List<MessageItem> msgItems,
			String uuid, boolean bDing) throws RemoteException {
		for (ITribeMessageCallback callback : tribeMsgCallbacks) {
			// The item list is copied per callback; a null list would fail at the copy.
			callback.onTribeMessage(tribeId, new ArrayList<>(msgItems),shouldDing(bDing));
		}
		if (tribeMsgCallbacks.size() > 0) {
			return true;
		} else {
			return false;
		}

	}

	// 需要吧主处理的消息，如申请入吧、踢人等
	@Override
	public boolean onTribeSysMessage(long tribeId, List<MessageItem> msgItems,
			String uuid, boolean bDing) throws RemoteException {
		for (ITribeMessageCallback callback : tribeMsgCallbacks) {
			callback.onTribeSysMessage(tribeId, new ArrayList<>(msgItems),shouldDing(bDing));
		}
		if (tribeMsgCallbacks.size() > 0) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void onOtherPlatformLoginStateChange(int appId, int deviceplatform,
			int status) throws RemoteException {
		WxLog.d(TAG, "onOtherPlatformLoginStateChange appId:"+appId+" devType:"+deviceplatform+" status:"+status);
		// Only this app id and platform pair updates the PC-online flag, which shouldDing then
		// uses to mute ringing.
		if (appId == 6 && deviceplatform == 0)//PC旺旺
			mWxContext.setPCWWOnline(status==WXType.WXOnlineState.online.getValue());
		for (ILoginCallback callback : loginNotifys) {
			callback.onOtherPlatformLoginStateChange(appId, deviceplatform, status);
			WxLog.d(TAG, "onOtherPlatformLoginStateChange " + callback
					+ " is notified.");
		}
	}

	/**
	 * Notifies listeners, records the outcome for statistics and then runs initLoginSuccess, which
	 * starts the post-login fetch chain.
	 */
	@Override
	public void loginSuccess(String session, String egoId, String[] linkInfos,
			String selfIp, String serverAddress, String webVersionToken,String desaultSaveWwUrl,String webVersionUrl,long openfilepvt) throws RemoteException {


		// Releases the wake lock taken in doLogining so the device may sleep once login has
		// finished.
		AlarmReceiver.releaseLoginWakeLock();

		WxLog.d(TAG, "loginSuccess, loginNotifys.size="
				+ loginNotifys.size());
		// Per callback the server address and version are delivered before the success call, so
		// listeners see them by the time they handle login.
		for (ILoginCallback callback : loginNotifys) {
			callback.onServerAddressNotify(serverAddress);
			callback.onVersionNotify(webVersionToken, webVersionUrl);
			callback.onLoginSuccess(egoId,desaultSaveWwUrl);
			WxLog.d(TAG, "loginSuccess " + callback + " is notified.");
		}
		DegradeStrategyMgr.getInstance().handleLoginFinish(0);
		TBSWrapper.commitLoginInfoTBSEvent("WxLogin_INFO",
				"loginSuccess");

		// The extra login statistics event is only sent for app ids 2, 3 and 8 and needs the
		// account to hold the server time.
		if(mWxContext != null && (IMChannel.sAppId==2||IMChannel.sAppId==3||IMChannel.sAppId==8)){
			TBS.Ext.commitEvent("WxLogin_INFO",24221,session, egoId, mWxContext.getServerTime());
		}
		initLoginSuccess();
	}

	
	/**
	 * Builds a comma-separated summary of login step timings from mLoginTimeMap. Each value has
	 * the form "millis" or "millis|true/false"; true adds Status=1 and false Status=2. For example
	 * consume_dns ["120|true"] and consume_connect ["30|false","45|true"] with ec 7 give
	 * "dns=120,dnsStatus=1,ct=75,ctStatus=1,ec=7". Missing keys are skipped.
	 */
	public String getTBSTimeArray(int ec) {
		StringBuilder consumeString = new StringBuilder();
		List<String>  consume_dnsList = mLoginTimeMap.get("consume_dns");
		if (consume_dnsList != null && consume_dnsList.size() > 0) {
			String item = consume_dnsList.get(0);
			if (item != null) {
				// The pipe is escaped because split takes a regular expression; an unescaped pipe
				// would split between every character.
				String[] ds = item.split("\\|");
				if (ds != null) {
					if (ds.length >= 1) {
						String t = ds[0];
						try {
							long dnst = Long.parseLong(t);
							consumeString.append("dns=" + dnst + ",");
							// The status is read only when the value has exactly two parts; "120"
							// alone or "120|true|x" adds no status.
							if (ds.length == 2) {
								String status = ds[1];
								if (!TextUtils.isEmpty(status) && status.equals("true")) {
									consumeString.append("dnsStatus=1,");
								} else if (!TextUtils.isEmpty(status) && status.equals("false")) {
									consumeString.append("dnsStatus=2,");
								}

							}
						} catch (Exception e) {
							if(IMChannel.DEBUG)
								e.printStackTrace();
						}

					}
				}

			}

		}
		List<String>  consume_allotList = mLoginTimeMap.get("consume_allot");
		if (consume_allotList != null && consume_allotList.size() > 0) {
			String item = consume_allotList.get(0);
			String[] ds = item.split("\\|");
			if (ds != null && ds.length >= 1) {
				String t = ds[0];
				try {
					long allott = Long.parseLong(t);
					consumeString.append("allot=" + allott + ",");
					if (ds.length == 2) {
						String status = ds[1];
						if (!TextUtils.isEmpty(status) && status.equals("true")) {
							consumeString.append("allotStatus=1,");
						} else if (!TextUtils.isEmpty(status) && status.equals("false")) {
							consumeString.append("allotStatus=2,");
						}
					}
				} catch (Exception e) {
					if(IMChannel.DEBUG)
					e.printStackTrace();
				}
			}
		}
		// Connect times are summed over every recorded attempt; a non-numeric entry adds nothing
		// but the others still count.
		List<String>  consume_connectList = mLoginTimeMap.get("consume_connect");
		if (consume_connectList != null && consume_connectList.size() > 0) {
			long connectt = 0;
			String[] ds = null;
			String status = null;
			for (String item : consume_connectList) {
				ds = item.split("\\|");
				if (ds != null && ds.length >= 1) {
					String t = ds[0];
					try {
						connectt += Long.parseLong(t);
					} catch (Exception e) {
						if(IMChannel.DEBUG)
						e.printStackTrace();
					}
				}
			}
			consumeString.append("ct=" + connectt + ",");
			// ds still holds the split of the last entry, so ctStatus reflects the final connect
			// attempt only.
			if (ds != null && ds.length == 2) {
				status = ds[1];
				if (!TextUtils.isEmpty(status) && status.equals("true")) {
					consumeString.append("ctStatus=1,");
				} else if (!TextUtils.isEmpty(status) && status.equals("false")) {
					consumeString.append("ctStatus=2,");
				}
			}
		}
		List<String>  consume_checkversionList = mLoginTimeMap
				.get("consume_checkversion");
		if (consume_checkversionList != null
				&& consume_checkversionList.size() > 0) {
			String item = consume_checkversionList.get(0);
			String[] ds = item.split("\\|");
			if (ds != null && ds.length >= 1) {
				String t = ds[0];
				try {
					long vt = Long.parseLong(t);
					consumeString.append("cv=" + vt + ",");
					if (ds.length == 2) {
						String status = ds[1];
						if (!TextUtils.isEmpty(status) && status.equals("true")) {
							consumeString.append("cvStatus=1,");
						} else if (!TextUtils.isEmpty(status) && status.equals("false")) {
							consumeString.append("cvStatus=2,");
						}
					}
				} catch (Exception e) {
					if(IMChannel.DEBUG)
					e.printStackTrace();
				}
			}
		}
		List<String>  consume_loginList = mLoginTimeMap.get("consume_login");
		if (consume_loginList != null && consume_loginList.size() > 0) {
			String item = consume_loginList.get(0);
			String[] ds = item.split("\\|");
			if (ds != null && ds.length >= 1) {
				String t = ds[0];
				try {
					long consume_loginT = Long.parseLong(t);
					consumeString.append("login=" + consume_loginT + ",");
					if (ds.length == 2) {
						String status = ds[1];
						if (!TextUtils.isEmpty(status) && status.equals("true")) {
							consumeString.append("loginStatus=1,");
						} else if (!TextUtils.isEmpty(status) && status.equals("false")) {
							consumeString.append("loginStatus=2,");
						}
					}
				} catch (Exception e) {
					if(IMChannel.DEBUG)
					e.printStackTrace();
				}
			}
		}

		List<String>  consume_renewalList = mLoginTimeMap.get("consume_renewal");
		if (consume_renewalList != null && consume_renewalList.size() > 0) {
			String item = consume_renewalList.get(0);
			String[] ds = item.split("\\|");
			if (ds != null && ds.length >= 1) {
				String t = ds[0];
				try {
					long consume_renewalt = Long.parseLong(t);
					consumeString.append("renewal=" + consume_renewalt + ",");
					if (ds.length == 2) {
						String status = ds[1];
						if (!TextUtils.isEmpty(status) && status.equals("true")) {
							consumeString.append("renewalStatus=1,");
						} else if (!TextUtils.isEmpty(status) && status.equals("false")) {
							consumeString.append("renewalStatus=2,");
						}
					}
				} catch (Exception e) {
					if(IMChannel.DEBUG)
					e.printStackTrace();
				}
			}
		}
		// An error code of 0 means success and is left out of the summary.
		if(ec!=0){
			consumeString.append("ec="+ec+",");
		}
		//去掉结尾符多余字符串
		if(consumeString.length()>0){
			// Drops the trailing comma every field appends; an empty builder is returned as an
			// empty string.
			consumeString.deleteCharAt(consumeString.length()-1);
		}
		return consumeString.toString();
	}
	
	/**
	 * Runs after both full and reconnect logins: restores an online state for account type 0, asks
	 * for session info, then fetches read timestamps and only after that starts the offline
	 * message fetch.
	 */
	private void initLoginSuccess() {
		// 登录成功后将用户的上线状态设为ONLINE
		if (mWxContext.getLoginParam().getAccountType() == 0) {
			WXType.WXOnlineState onlineState = mWxContext.getOnlineState();
			// An offline state is switched to online; any other non-online state is kept, but both
			// are re-sent to the server.
			if (onlineState != WXType.WXOnlineState.online) {
				if (onlineState == WXType.WXOnlineState.offline) {
					onlineState = WXType.WXOnlineState.online;
					mWxContext.setOnlineState(onlineState);
				}
				SocketChannel.getInstance()
						.changeOnlineStatus(mWxContext, onlineState, 10);
			}

		}
		SocketChannel.getInstance().getLogonSessionInfo(mWxContext, null, 10);

		// 获取消息已读未读状态时长
		final long startTime = SystemClock.elapsedRealtime();
		// Offline messages are fetched from both outcomes, so a failed timestamp request still
		// leads to the offline fetch; only the reported success flag and code differ.
		SocketChannel.getInstance().getMsgReadTimeStamp(mWxContext,new IWxCallback(){
			@Override
			public void onSuccess(Object... result) {
				UTWrapper.commitCustomUTEvent("Page_SessionList",
						65116, false, null, "1",
						String.valueOf(SystemClock.elapsedRealtime() - startTime),
						null);
				startGetOfflineMessages();
			}

			@Override
			public void onError(int code, String info) {
				UTWrapper.commitCustomUTEvent("Page_SessionList",
						65116, true, null, "0",
						String.valueOf(SystemClock.elapsedRealtime() - startTime),
						null);
				startGetOfflineMessages();
			}

			@Override
			public void onProgress(int progress) {
			}
		},10);
		// The service status query is sent only when the app id is 1.
		if(IMChannel.getAppId() == 1){
			SocketChannel.getInstance().getEServicceStatus(mWxContext);
		}
	}

		/**
		 * HTTP callback that clears the stored device token and retries on failure; checkTime
		 * counts retries and MAXCHECKTIME caps them at three beyond the first attempt.
		 */
		private class MyClearTokenJson implements IWxCallback{
			private int checkTime = 0;
			private static final int MAXCHECKTIME = 3;
			@Override
			public void onSuccess(Object... result) {
				WxLog.d(TAG, "clear deviceToken"  + result);
				// Only a single-string result whose JSON has "data" true ends the process;
				// anything else falls through.
				if(result != null && result.length == 1){
					try{
						JSONObject dataObj = new JSONObject((String) result[0]);
						boolean b =dataObj.getBoolean("data");
						if(b){
							return;
						}
					}catch(JSONException e){
						WxLog.e("WxException", e.getMessage(), e);
					}
				}
				// Unparseable or negative responses are turned into error 6 so they share the
				// retry path in onError.
				onError(6, "");
			}

			@Override
			public void onError(int errCode, String description) {
				WxLog.d(TAG, "clear deviceToken onError"  + errCode);
				// checkTime is per instance, so a callback object allows three retries across its
				// whole life.
				if(checkTime < MAXCHECKTIME){
					checkTime++;
					clearToken();
				}
			}

			private void clearToken(){
				if(mWxContext != null){
					StringBuilder strBuilder = new StringBuilder(128);
					// The open-IM app id uses its own domain and path; every other app id uses the
					// v2 account endpoint.
					if(IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM){
						strBuilder.append(HttpChannel.getOpenImPrefixDomain());
						strBuilder.append("setdt?");
					}else{
						strBuilder.append(HttpChannel.getWxapiDomain());
						strBuilder.append("api/v2/account/device_token.json?");
					}
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", mWxContext.getEgoId());
					String wxWebToken = HttpTokenManager.getInstance().getWxWebToken(mWxContext);
					params.put("wx_web_token", wxWebToken);
					// An empty device_token value is what asks the server to clear the token.
					params.put("device_token", "");
					// The same callback object is handed on so retries keep counting on one
					// checkTime.
					HttpChannel.getInstance().asyncPostRequest(strBuilder.toString(), params,
							new HttpPostWebTokenCallback(mWxContext, strBuilder.toString(), params, this));
				}
			}
			
			@Override
			public void onProgress(int progress) {
				
			}
			
		}

	/**
	 * The start time is captured before the request so the finish event covers the whole offline
	 * fetch.
	 */
	private void startGetOfflineMessages() {
		mStartOffMsgTime = SystemClock.elapsedRealtime();
		SocketChannel.getInstance().getOfflineMessages(mWxContext,
				new IWxCallback() {

					@Override
					public void onSuccess(Object... result) {
					}

					@Override
					public void onError(int code, String info) {
						// On failure every message callback receives an empty map with ringing on,
						// which marks the end of the offline fetch, and the finish event is then
						// reported with the error code.
						Iterator<IP2PMessageCallback> iterator = messageCallbacks
								.iterator();
						while (iterator.hasNext()) {
							IP2PMessageCallback callback = iterator.next();
							callback.onPushMessages(new HashMap<Long,List<MessageItem>>(), true);//空消息集合只用于消息拉取回包报错时返回，
						}

						Iterator<IPublicMessageCallback> iPublicMessageCallbackIterator = mPublicCallbacks
								.iterator();
						while (iPublicMessageCallbackIterator.hasNext()) {
							IPublicMessageCallback iPublicMessageCallback = iPublicMessageCallbackIterator
									.next();
							iPublicMessageCallback.onPushPublicMessages(new HashMap<Long,List<MessageItem>>(), true);//空消息集合用于判断登录时是否拉完离线消息
						}
						try {
							onFinishPushOfflineMsg(code);
						} catch (RemoteException e) {
							WxLog.e("WxException", e.getMessage(), e);
						}
					}

					@Override
					public void onProgress(int progress) {
					}

				}, 0L, 50, 10);

	}

	/**
	 * Releases the login wake lock, clears stored credentials for the listed error codes, informs
	 * listeners, logs out and records the failure.
	 */
	@Override
	public void loginFail(String userName, int errCode, String ip,
			String webVersionToken,String webVersionUrl) throws RemoteException {
		WxLog.d(TAG, "loginFail, uid=" + userName + " errcode=" + errCode);
		AlarmReceiver.releaseLoginWakeLock();
		// 这些错误码下清除密码和token
		if (errCode == 1 || errCode == 2 || errCode == 35 || errCode == 37
				|| errCode == 3 || errCode == 254 || errCode == 38
				|| errCode == 32 || errCode == -3 || errCode == 128) {
			// Password and token are cleared only when the password type is neither password nor
			// auth; other types depend on a token the server has rejected.
			if (mWxContext.getLoginParam().getPwdType() != WXType.WXPwdType.password
					&& mWxContext.getLoginParam().getPwdType() != WXType.WXPwdType.auth) {
			mWxContext.getLoginParam().setPassword(null);
				mWxContext.getLoginParam().setToken(null);//token 过期不能重复使用
			}
		}
		// Version info is sent before the failure so listeners handling onFail already have it.
		for (ILoginCallback callback : loginNotifys) {
			callback.onVersionNotify(webVersionToken, webVersionUrl);
			callback.onFail(errCode);
			WxLog.d(TAG, "loginFail, " + callback + " is notified.");

		}
		// The logout after notifying listeners resets the socket session after the failure.
		SocketChannel.getInstance().logout(mWxContext);//loginfail后做一次logout
		TBSWrapper.commitLoginInfoTBSEvent("WxLogin_INFO", "loginFail errcode="
				+ errCode);
		DegradeStrategyMgr.getInstance().handleLoginFinish(errCode);
	}

	@Override
	public void logonKickedOff(byte kickedReason, String deviceNick,
			String sessionId) throws RemoteException {
		WxLog.d(TAG, "logonKickedOff, type=" + kickedReason + " remark="
				+ sessionId);
		// Listeners get the kick reason, the device name and the session id as received; nothing
		// else is reset here.
		for (ILoginCallback callback : loginNotifys) {
			callback.onForceDisconnect(kickedReason, deviceNick, sessionId);
			WxLog.d(TAG, "logonKickedOff, " + callback);
		}

	}

	/**
	 * Registration methods only add to their sets; they may be called at any time, and a callback
	 * added later misses events already dispatched.
	 */
	public void addLoginNotify(ILoginCallback callback) {
		WxLog.d(TAG, "addLoginNotify " + callback);
		loginNotifys.add(callback);
	}

	public void addTribeMsgCallback(ITribeMessageCallback callback) {
		tribeMsgCallbacks.add(callback);
	}

	public void addRoomMsgCallback(IRoomMessageCallback callback) {
		roomMsgCallbacks.add(callback);
	}

	public void addContactCallback(IContactCallback callback) {
		contactCallbacks.add(callback);
	}

	public void addMessageCallback(IP2PMessageCallback callback) {
		WxLog.d(TAG, "addMessageCallback " + callback);
		messageCallbacks.add(callback);
	}
	
	public void addTradeInfoCallback(ITradeInfoCallback callback) {
		mTradeInfoCallbacks.add(callback);
	}
	
	public void addMessageReadCallback(IMessgaeReadedCallback callback) {
		mMessageReadCallbacks.add(callback);
	}

	public void addPluginCallback(IPluginCallback callback) {
		pluginCallbacks.add(callback);
	}

	@Override
	public void reconnLoginSuccess() throws RemoteException {
		WxLog.d(TAG, "reconnLoginSuccess.");

		// Mirrors loginSuccess for reconnects but without the address, version and statistics
		// steps, and still restarts the post-login chain.
		AlarmReceiver.releaseLoginWakeLock();

		for (ILoginCallback callback : loginNotifys) {
			callback.onReLoginSuccess();
			WxLog.d(TAG, "reconnLoginSuccess. " + callback + " is notified.");
		}
		initLoginSuccess();

	}

	@Override
	public void doLogining() throws RemoteException {
		WxLog.d(TAG, "doLogining.");

		// The wake lock taken here is released in loginSuccess, reconnLoginSuccess or loginFail.
		AlarmReceiver.acquireLoginWakeLock();

		for (ILoginCallback callback : loginNotifys) {
			callback.onLogining();
			WxLog.d(TAG, "doLogining, " + callback + " is notified.");
		}


	}

	@Override
	public void logout() throws RemoteException {
		WxLog.d(TAG, "logout notifyed." );
		// Listeners are notified before the timeout thread is torn down by recycle.
		for (ILoginCallback callback : loginNotifys) {
			callback.onLogout();
			WxLog.d(TAG, "logout " + callback + " is notified.");
		}
		recycle();
	}

	/**
	 * Same queue-or-deliver logic as onPushMessage, for a map of offline message lists; a null or
	 * empty map or an empty uuid returns false without touching callbacks.
	 */
	@Override
	public boolean onPushMessages(Map msgItemsMap, int offlineMsg, String uuid,
			boolean bDing) throws RemoteException {
		// bHandled starts true and the updates below only run when it is false, so the method
		// returns true whenever the input guard passes.
		boolean bHandled = true;
		if (msgItemsMap != null && !msgItemsMap.isEmpty()
				&& !TextUtils.isEmpty(uuid)) {

			if (IMChannel.DEBUG) {
				StringBuilder debugInfo = new StringBuilder();
				debugInfo.append("onPushMessages offlineMsg uuid=")
						.append(uuid).append(" dingdong=").append(bDing)
						.append(" appid=").append(IMChannel.sAppId);
				debugInfo.append(" msgCollectionType=").append(offlineMsg);
				WxLog.d(TAG, debugInfo.toString());

			}

			// With no timeout the id is announced and each callback receives its own copy of the
			// map.
			if (TimeOutNegotiator.getTimeOut() == 0) {
				// 直接通知回调
				if (messageCallbacks != null && messageCallbacks.size() > 0) {
					DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
					dispatchMsg.setMsgIdentify(uuid);
					broadCastMsgNotifyed(dispatchMsg);
					for (IP2PMessageCallback callback : messageCallbacks) {
						boolean bNotifyCallback = callback.onPushMessages(
								new HashMap<Long, List<MessageItem>>(
										msgItemsMap), shouldDing(bDing));
						if (!bHandled) {
							bHandled = bNotifyCallback;
						}
						WxLog.d(TAG, "onPushMessages offlineMsg, "
								+ "IP2PMessageCallback "
								+ callback
								+ " uuid:"
								+ uuid
								+ " notified, dingdong="
								+ bDing);
					}
				}

			} else {
				// The map is the only param here, which dispatchDelayedMsg reads back as params[0]
				// for the offline type.
				boolean dingdong = false;
				DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
				dispatchMsg
						.setDispatchMsgType(IDispatchMsg.DispatchMsgType.P2P_Offline_Msg);
				dispatchMsg.setMsgIdentify(uuid);
				dispatchMsg.setTimeToNotify(TimeOutNegotiator.getTimeOut()
						+ System.currentTimeMillis());
				dispatchMsg.addParam(msgItemsMap);
				// Already announced elsewhere: the record is consumed and delivery happens now
				// without ringing.
				if (hasNotifyed(dispatchMsg)) {

					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("offlineMsg hasNotifyed uuid=").append(
								uuid);
						WxLog.d(TAG, debugInfo.toString());
					}

					removeMsgFromDispatchedQueue(dispatchMsg);
					// 直接通知回调
					for (IP2PMessageCallback callback : messageCallbacks) {
						boolean bNotifyCallback = callback
								.onPushMessages(
										new HashMap<Long, List<MessageItem>>(
												msgItemsMap), dingdong);
						if (!bHandled) {
							bHandled = bNotifyCallback;
						}
						WxLog.d(TAG, "onPushMessages offlineMsg, "
								+ "IP2PMessageCallback "
								+ callback
								+ " uuid:"
								+ uuid
								+ " notified, dingdong="
								+ dingdong);
					}
				} else {
					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo
								.append("addMsgToDispatchingQueue offlineMsg uuid=")
								.append(uuid)
								.append(" timeOut=")
								.append(TimeOutNegotiator.getTimeOut());
						WxLog.d(TAG, debugInfo.toString());
					}
					// Waits in the pending queue until its deadline or until another instance
					// announces the same uuid.
					addMsgToDispatchingQueue(dispatchMsg);
					startTimeOutCheck(TimeOutNegotiator.getTimeOut());
				}
			}
			WxLog.d(TAG, "onPushMessages bHandled" + bHandled);
			return bHandled;
		}
		return false;
	}

	/**
	 * Unlike the private message path, the incoming bDing flag, not the timeout, chooses immediate
	 * delivery.
	 */
	@Override
	public boolean onPushPublicMessage(String msgAccountId,
			List<MessageItem> msgItems, String uuid, boolean bDing)
			throws RemoteException {
		boolean bHandled = false;
		if (IMChannel.DEBUG) {
			StringBuilder debugInfo = new StringBuilder();
			debugInfo.append("onPushPublicMessage uuid=").append(uuid)
					.append(" dingdong=").append(bDing).append(" appid=")
					.append(IMChannel.sAppId);
			WxLog.d(TAG, debugInfo.toString());
		}
		// With ringing requested, the id is announced when there are callbacks and items, then
		// every public callback is called with ringing on.
		if (bDing) {
			if (mPublicCallbacks.size() > 0 && msgItems != null
					&& msgItems.size() > 0) {
				DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
				dispatchMsg.setMsgIdentify(uuid);
				broadCastMsgNotifyed(dispatchMsg);
			}
			for (IPublicMessageCallback callback : mPublicCallbacks) {
				boolean bNotifyCallback = callback.onPushPublicMessage(
						msgAccountId, new ArrayList<MessageItem>(msgItems),
						bDing);
				if (!bHandled) {
					bHandled = bNotifyCallback;
				}
			}
			WxLog.d(TAG, "onPushPublicMessage, " + mPublicCallbacks
					+ " is notified, dingdong=true.");
		} else {
			// A non-ringing message is queued with the account id and items as its two params, in
			// the order dispatchDelayedMsg reads them.
			if (msgItems != null && msgItems.size() > 0) {
				DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
				dispatchMsg
						.setDispatchMsgType(IDispatchMsg.DispatchMsgType.PubPrivate_Online_Msg);
				dispatchMsg.setMsgIdentify(uuid);
				dispatchMsg.setTimeToNotify(TimeOutNegotiator.getTimeOut()
						+ System.currentTimeMillis());
				dispatchMsg.addParam(msgAccountId);
				dispatchMsg.addParam(msgItems);
				// Here the record for the id is left in mDispatchedMsg after immediate silent
				// delivery.
				if (hasNotifyed(dispatchMsg)) {
					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("hasNotifyed uuid=").append(uuid);
						WxLog.d(TAG, debugInfo.toString());
					}
					// 直接通知回调
					for (IPublicMessageCallback callback : mPublicCallbacks) {
						boolean bNotifyCallback = callback.onPushPublicMessage(
								msgAccountId,
								new ArrayList<MessageItem>(msgItems), false);
						if (!bHandled) {
							bHandled = bNotifyCallback;
						}
					}
					WxLog.d(TAG, "onPushPublicMessage, " + mPublicCallbacks
							+ " is notified, dingdong=false.");
				} else {
					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("addMsgToDispatchingQueue pubMsg uuid=")
								.append(uuid).append(" timeOut=")
								.append(TimeOutNegotiator.getTimeOut());
						WxLog.d(TAG, debugInfo.toString());
					}
					addMsgToDispatchingQueue(dispatchMsg);
					startTimeOutCheck(TimeOutNegotiator.getTimeOut());
					bHandled = true;
				}
			}
		}
		return bHandled;
	}

	/**
	 * Offline public messages follow the same bDing-driven split as onPushPublicMessage, using the
	 * map as the only param.
	 */
	@Override
	public boolean onPushPublicMessages(Map msgItemsMap, String uuid,
			boolean bDing) throws RemoteException {
		boolean bHandled = false;
		// For app ids 2 and 3 the result is true whenever the input guard passes, whatever the
		// callbacks return.
		if (IMChannel.sAppId == 2
				|| IMChannel.sAppId == 3) {
			bHandled = true;
		}
		if (msgItemsMap != null && !msgItemsMap.isEmpty()
				&& !TextUtils.isEmpty(uuid)) {
			if (IMChannel.DEBUG) {
				StringBuilder debugInfo = new StringBuilder();
				debugInfo.append("onPushPublicMessages offlineMsg uuid=")
						.append(uuid).append(" dingdong=").append(bDing)
						.append(" appid=").append(IMChannel.sAppId);
				WxLog.d(TAG, debugInfo.toString());

			}

			// 公共帐号消息
			if (bDing) {
				// The announcement is sent only when a public callback exists to act on it.
				if (mPublicCallbacks.size() > 0) {
					DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
					dispatchMsg.setMsgIdentify(uuid);
					broadCastMsgNotifyed(dispatchMsg);
				}
				for (IPublicMessageCallback callback : mPublicCallbacks) {
					boolean bNotifyCallback = callback
							.onPushPublicMessages(
									new HashMap<Long, List<MessageItem>>(
											msgItemsMap), bDing);
					if (!bHandled) {
						bHandled = bNotifyCallback;
					}
				}
				WxLog.d(TAG, "onPushPublicMessages offlineMsg, "
						+ "mPublicCallbacks " + mPublicCallbacks
						+ " uuid:" + uuid + " notified, dingdong="
						+ bDing);
			} else {
				// Queued without ringing; a later broadcast from another instance or the deadline
				// decides delivery.
				DispatchMsgWrapper dispatchMsg = new DispatchMsgWrapper();
				dispatchMsg
						.setDispatchMsgType(IDispatchMsg.DispatchMsgType.PubPrivate_Offline_Msg);
				dispatchMsg.setMsgIdentify(uuid);
				dispatchMsg.setTimeToNotify(TimeOutNegotiator.getTimeOut()
						+ System.currentTimeMillis());
				dispatchMsg.addParam(msgItemsMap);
				if (hasNotifyed(dispatchMsg)) {

					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo.append("offlinePubMsg hasNotifyed uuid=")
								.append(uuid);
						WxLog.d(TAG, debugInfo.toString());
					}
					for (IPublicMessageCallback callback : mPublicCallbacks) {
						boolean bNotifyCallback = callback
								.onPushPublicMessages(
										new HashMap<Long, List<MessageItem>>(
												msgItemsMap), false);
						if (!bHandled) {
							bHandled = bNotifyCallback;
						}
					}
					WxLog.d(TAG, "onPushPublicMessages offlineMsg, "
							+ "mPublicCallbacks " + mPublicCallbacks + " uuid:"
							+ uuid + " notified, dingdong=" + bDing);
				} else {
					if (IMChannel.DEBUG) {
						StringBuilder debugInfo = new StringBuilder();
						debugInfo
								.append("addMsgToDispatchingQueue offlinePublicMsg uuid=")
								.append(uuid)
								.append(" timeOut=")
								.append(TimeOutNegotiator.getTimeOut());
						WxLog.d(TAG, debugInfo.toString());
					}
					addMsgToDispatchingQueue(dispatchMsg);
					startTimeOutCheck(TimeOutNegotiator.getTimeOut());
				}
			}
			WxLog.d(TAG, "onPushPublicMessages bHandled" + bHandled);
			return bHandled;
		}
		return false;
	}

	public void addPublicCallback(IPublicMessageCallback callback) {
		mPublicCallbacks.add(callback);
	}

	@Override
	public void onMessageReadTimeNotify(ReadTimeItem item)
			throws RemoteException {

		// Null entries in the set are skipped rather than called.
		for (IMessgaeReadedCallback callback : this.mMessageReadCallbacks) {
			if (callback != null) {
				callback.onReadTimesNotify(item);
			}
		}
	}

	@Override
	public void onMessageReadTimeRsp(List<ReadTimeItem> items, int ec)
			throws RemoteException {
		for (IMessgaeReadedCallback callback : this.mMessageReadCallbacks) {
			if (callback != null) {
				callback.onReadTimesRsp(items, ec);
			}
		}
	}
	
	/**
	 * Called by the service when the offline push completes normally; reports success with the
	 * time since startGetOfflineMessages.
	 */
	@Override
	public void onFinishPushOfflineMsg() throws RemoteException {
		for (IMessgaeReadedCallback callback : this.mMessageReadCallbacks) {
			if (callback != null) {
				callback.onFinishPushOfflineMsg();
			}
		}
		UTWrapper.commitCustomUTEvent("Page_SessionList",
				65120, false, null, "1",
				String.valueOf(SystemClock.elapsedRealtime() - mStartOffMsgTime),
				null);
	}
	
	/**
	 * Failure variant used by the offline fetch callback; listeners are told the push is finished
	 * and the error code goes into the event's extra map.
	 */
	public void onFinishPushOfflineMsg(int code) throws RemoteException {
		for (IMessgaeReadedCallback callback : this.mMessageReadCallbacks) {
			if (callback != null) {
				callback.onFinishPushOfflineMsg();
			}
		}
		long costTime = SystemClock.elapsedRealtime() - mStartOffMsgTime;
		Map<String,String> map = new HashMap<>();
		map.put("code",String.valueOf(code));
		UTWrapper.commitCustomUTEvent("Page_SessionList",
				65120, true, null, "0",
				String.valueOf(costTime),
				map);
	}
	@Override
	public void onMessageReadTime(String conversationId, int minMsgId)
			throws RemoteException {
		// Forwards the lowest read message id for a conversation to every private message callback
		// unchanged.
		for (IP2PMessageCallback callback : this.messageCallbacks) {
			callback.onReadTime(conversationId, minMsgId);
		}
	}

	@Override
	public void onTribeMessageReadTime(long tribeId, int minMsgId)
			throws RemoteException {
		for (ITribeMessageCallback callback : this.tribeMsgCallbacks) {
			callback.onTribeReadTime(tribeId, minMsgId);
		}
	}

	@Override
	public void onMessageReadTimes(List<ReadTimeItem> items,boolean bDing)
			throws RemoteException {
		for (IP2PMessageCallback callback : this.messageCallbacks) {
			// Each callback gets its own copy of the read-time list.
			callback.onReadTimes(new ArrayList<ReadTimeItem>(items),bDing);
		}
	}

	@Override
	public void onTribeMessageReadTimes(List<ReadTimeItem> items, boolean bDing)
			throws RemoteException {
		for (ITribeMessageCallback callback : this.tribeMsgCallbacks) {
			callback.onTribeReadTimes(new ArrayList<>(items),bDing);
		}
	}

	@Override
	public void onPubMessageReadTime(String nickId, int minMsgId)
			throws RemoteException {
		for (IPublicMessageCallback callback : this.mPublicCallbacks) {
			callback.onPublicReadTime(nickId, minMsgId);
		}
	}

	@Override
	public void onPubMessageReadTimes(List<ReadTimeItem> items, boolean bDing)
			throws RemoteException {
		for (IPublicMessageCallback callback : this.mPublicCallbacks) {
			callback.onPublicReadTimes(new ArrayList<ReadTimeItem>(items),bDing);
		}
	}

	/**
	 * Synchronized on both the instance and the list; the list lock is what the check thread and
	 * the receiver also take.
	 */
	private synchronized void addMsgToDispatchingQueue(IDispatchMsg dispatchMsg) {
		if (dispatchMsg == null) {
			return;
		}

		synchronized (mDispatchingMsgQueue) {
			mDispatchingMsgQueue.add(dispatchMsg);
		}
	}

	/**
	 * Records an id announced by another instance before this one has seen the message; a later
	 * push with that id is delivered silently.
	 */
	private void addMsgToDispatchedQueue(IDispatchMsg dispatchMsg) {
		if (dispatchMsg == null) {
			return;
		}
		// Keyed by message id, so a repeated announcement of one id overwrites the earlier record.
		mDispatchedMsg.put(dispatchMsg.getMsgIdentify(), dispatchMsg);
	}

	private void removeMsgFromDispatchedQueue(IDispatchMsg dispatchMsg) {
		if (dispatchMsg == null) {
			return;
		}
		mDispatchedMsg.remove(dispatchMsg.getMsgIdentify());
	}

	/**
	 * Announces that this instance has notified a message id, so other instances can deliver their
	 * copy without ringing.
	 */
	private void broadCastMsgNotifyed(IDispatchMsg dispatchMsg) {
		if (dispatchMsg == null) {
			return;
		}
		if (IMChannel.DEBUG) {
			StringBuilder debugInfo = new StringBuilder();
			debugInfo.append("broadCastMsgNotifyed msgid=")
					.append(dispatchMsg.getMsgIdentify());
			debugInfo.append(" appid=").append(IMChannel.sAppId);
			WxLog.d(TAG, debugInfo.toString());

		}

		Intent intent = new Intent(ACTION_BROADCAST_NOTIFYED);
		// Restricting the broadcast to this package keeps the notice inside the app.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(PARAM_BROADCAST_MSGID, dispatchMsg.getMsgIdentify());
		// The sender's identity hash lets the receiving side ignore its own broadcast, since the
		// sender's own receiver also gets it.
		intent.putExtra(PARAM_SENDER_HASH_CODE, this.hashCode());
		mContext.sendBroadcast(intent);
	}

	/**
	 * Schedules one timeOutCheck after interval milliseconds on the shared background thread,
	 * creating that thread first if needed.
	 */
	private void startTimeOutCheck(long interval) {

		if (mCheckHandler == null) {
			mThread = new HandlerThread("dispatchTimeOutCheckThread");
			mThread.start();
			mCheckHandler = new Handler(mThread.getLooper());
		}
		// Every call posts a separate runnable, so several pending messages produce several checks
		// on the same looper.
		mCheckHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				timeOutCheck();
			}

		}, interval);
	}

	/**
	 * True once another instance has announced the id; null input counts as not announced.
	 */
	private boolean hasNotifyed(IDispatchMsg dispatchMsg) {
		if (dispatchMsg == null) {
			return false;
		}
		return mDispatchedMsg.containsKey(dispatchMsg.getMsgIdentify());
	}

	/**
	 * Runs on the check thread; delivers every pending message whose deadline has passed and
	 * removes it from the queue.
	 */
	private void timeOutCheck() {
		// 队列非空且本次没有到期消息时才重新检查
		boolean noRecheck = true;
		synchronized (mDispatchingMsgQueue) {
			if (mDispatchingMsgQueue.size() > 0) {
				noRecheck = false;
			}
			Iterator<IDispatchMsg> iterator = mDispatchingMsgQueue.iterator();
			while (iterator.hasNext()) {
				IDispatchMsg dispatchMsg = iterator.next();
				// For each due message the id is broadcast first, then it is delivered with
				// ringing only if no other instance announced it meanwhile.
				if (dispatchMsg.getTimeToNotify() <= System
						.currentTimeMillis()) {
					// 从同进程的其他实例们通知
					broadCastMsgNotifyed(dispatchMsg);
					// 从自己缓存通知
					boolean bNotifyCallback = !hasNotifyed(dispatchMsg);
					dispatchDelayedMsg(dispatchMsg, bNotifyCallback);
					// The dispatched record is consumed so the id cannot silence a later message
					// with the same uuid.
					removeMsgFromDispatchedQueue(dispatchMsg);
					// Removal goes through the iterator because the list is being walked; removing
					// from the list directly would break the iteration.
					iterator.remove();
					noRecheck = true;
				}
			}

		}
		// Entries not yet due still have the delayed checks posted when they were queued.
		if (!noRecheck) {
			startTimeOutCheck(TimeOutNegotiator.getTimeOut());
		}
	}

	/**
	 * Replays a queued message to the right callback set, chosen by its type, using the params in
	 * the order the push handlers added them.
	 */
	@SuppressWarnings("unchecked")
	private void dispatchDelayedMsg(IDispatchMsg dispatchMsg, boolean dingdong) {
		if (dispatchMsg == null || messageCallbacks == null) {
			return;
		}
		// Online types hold [id, item list] and offline types hold [message map]; the unchecked
		// casts depend on that layout.
		List params = dispatchMsg.getParamList();
		IDispatchMsg.DispatchMsgType dispatchMsgType = dispatchMsg.getMsgType();
		// Private online and offline messages go through shouldDing; public ones pass the flag
		// unchanged.
		if (dispatchMsgType == IDispatchMsg.DispatchMsgType.P2P_Online_Msg) {
			for (IP2PMessageCallback callback : messageCallbacks) {
				String conversationId = (String) params.get(0);
				List<MessageItem> msgItems = (List<MessageItem>) params.get(1);
				// 通知回调后不需要关注返回值
				callback.onPushMessage(conversationId,
								new ArrayList<MessageItem>(msgItems),shouldDing(dingdong));
				WxLog.d(TAG, "dispatchDelayedMsg, " + callback
						+ " notified. dingdong=" + dingdong);
			}
		} else if (dispatchMsgType == IDispatchMsg.DispatchMsgType.P2P_Offline_Msg) {
			for (IP2PMessageCallback callback : messageCallbacks) {
				callback.onPushMessages(
						new HashMap<Long, List<MessageItem>>(
								(Map<Long, List<MessageItem>>) params.get(0)), shouldDing(dingdong));
				WxLog.d(TAG, "dispatchDelayedMsg offlineMsg, " + callback
						+ " notified. dingdong=" + dingdong);
			}
		} else if (dispatchMsgType == IDispatchMsg.DispatchMsgType.PubPrivate_Online_Msg) {
			String msgAccountId = (String) params.get(0);
			List<MessageItem> msgItems = (List<MessageItem>) params.get(1);
			for (IPublicMessageCallback callback : mPublicCallbacks) {
				callback.onPushPublicMessage(msgAccountId,
						new ArrayList<MessageItem>(msgItems), dingdong);
				WxLog.d(TAG, "dispatchDelayedMsg publicMsg, " + mPublicCallbacks
						+ " notified. dingdong=" + dingdong);
			}
		} else if (dispatchMsgType == IDispatchMsg.DispatchMsgType.PubPrivate_Offline_Msg) {
			for (IPublicMessageCallback callback : mPublicCallbacks) {
				callback.onPushPublicMessages(
						new HashMap<Long, List<MessageItem>>(
								(Map<Long, List<MessageItem>>) params.get(0)),
						dingdong);
				WxLog.d(TAG, "dispatchDelayedMsg offlinePublicMsg, "
						+ mPublicCallbacks + " notified. dingdong=" + dingdong);
			}
		} else if (IMChannel.DEBUG) {
			throw new RuntimeException("should deal with new msgType="
					+ dispatchMsgType);
		}
	}

	/**
	 * Handles another instance's notice: a matching pending message is delivered silently at once,
	 * otherwise the id is remembered for a later push.
	 */
	private void handleReceiveBroadCast(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}
		// 0 is the default when the extra is missing, so an intent without a sender hash is never
		// mistaken for this instance's own.
		int hashCode = intent.getIntExtra(PARAM_SENDER_HASH_CODE, 0);
		if (hashCode != 0 && hashCode == this.hashCode()) {
			// 不接受自己的广播消息
			return;
		}
		String msgId = intent.getStringExtra(PARAM_BROADCAST_MSGID);
		if (TextUtils.isEmpty(msgId)) {
			WxLog.e(TAG, "handleReceiveBroadCast msgId is null");
			return;
		}

		IDispatchMsg tempMsg = null;
		// Only the first pending entry with this id is taken; the loop stops after removing it.
		synchronized (mDispatchingMsgQueue) {
			for (int i = 0; i < mDispatchingMsgQueue.size(); i++) {
				IDispatchMsg dispatchMsg = mDispatchingMsgQueue.get(i);
				if (msgId.equals(dispatchMsg.getMsgIdentify())) {
					tempMsg = dispatchMsg;
					mDispatchingMsgQueue.remove(i);// 从队列里删除
					break;
				}
			}

		}
		// 分发等待队列中已被其他实例通知过的消息
		if (tempMsg != null) {
			// Delivered without ringing because the other instance already rang for it.
			dispatchDelayedMsg(tempMsg, false);
			removeMsgFromDispatchedQueue(tempMsg);
		} else {
			// 自己还没有收到该消息，先记录为已通知过的消息
			tempMsg = new DispatchMsgWrapper();
			// A placeholder entry holding only the id is enough, since hasNotifyed looks up the id
			// alone.
			tempMsg.setMsgIdentify(msgId);
			addMsgToDispatchedQueue(tempMsg);
		}
	}

	/**
	 * Ringing is suppressed while the PC client is online unless the account allows notifying in
	 * that case; otherwise the incoming flag is kept.
	 */
	private boolean shouldDing(boolean dingdong) {
		if(!mWxContext.isNotifyMsgWhenPCWWOnline() && mWxContext.isPCWWOnline())
		{
			return false;
		}
		return dingdong;
	}
	
	/**
	 * Only plugin id 2 is subject to the PC-online rule.
	 */
	private boolean shouldPluginDing(NotifyPlugin plugin, boolean dingdong){
		if(plugin.getPluginid() == 2)
			return shouldDing(dingdong);
		return dingdong;
	}

	/**
	 * The result is an OR over the plugins, starting from the incoming flag.
	 */
	private boolean shouldPluginDing(List<NotifyPlugin> plugins, boolean dingdong){
		for(NotifyPlugin plugin:plugins){
			// Because of the OR, a true value is never turned back to false by a later plugin.
			dingdong |= shouldPluginDing(plugin, dingdong);
		}
		return dingdong;
	}
	
	@Override
	public void onMsgFilter(long id, String msgIds) throws RemoteException {
		for (IP2PMessageCallback callback : this.messageCallbacks) {
			callback.onMsgFilter(id, msgIds);
		}
	}

	@Override
	public void onMsgSecurity(long conversationId,String msgInfo,List<String> msgIds,int type) throws RemoteException {
		for (IP2PMessageCallback callback : this.messageCallbacks) {
			callback.onMsgSecurity(conversationId,msgInfo,msgIds,type);
		}
	}
	
	@Override
	public void onOrderStatusChange(long fromId, String userId, int orderStatus)
			throws RemoteException {
		for (ITradeInfoCallback callback : mTradeInfoCallbacks) {
			// The raw status integer is converted to the enum before it reaches trade callbacks.
			callback.onOrderStatusChange(fromId, userId, WXType.WxOrderStatus.valueOf(orderStatus));
		}

	}

	@Override
	public boolean onPushSyncContactMsg(String uuid, MessageItem item,
			boolean bDing) throws RemoteException {
		// The flag is passed through as received, without shouldDing, and the method reports
		// handled even when no callback is registered.
		for (IP2PMessageCallback callback : messageCallbacks) {
			callback.onPushSyncContactMsg(uuid,item,bDing);
			WxLog.d(TAG, "onPushSyncContactMsg, " + callback+ " is notified, dingdong=true.");
		}

		return true;
	}

	@Override
	public void onNeedAuthCheck(long serviceno, String nick, String authUrl)
			throws RemoteException {
		for (IP2PMessageCallback callback : messageCallbacks) {
			callback.onNeedAuthCheck(serviceno, nick, authUrl);
		}
	}

	/**
	 * Events without a user id are ignored; renewal_session stores new session credentials and
	 * consume_* keys collect login timing values.
	 */
	@Override
	public void onUpdateData(String userId, String appKey, String key,
			String value) throws RemoteException {
		WxLog.d(TAG, "onUpdateData:" + key + " " + value);
		if (!TextUtils.isEmpty(userId)) {
			if ("renewal_session".equals(key)) {
				WxLog.i(TAG,"onUpdateData");
				JSONObject jobj;
				try {
					// The value must be JSON with "id" and "secret" strings; a missing field or
					// bad JSON is logged and nothing is stored.
					jobj = new JSONObject(value);
					String sessionId = jobj.getString("id");
					String sessionSecret = jobj.getString("secret");
					// Both values are stored under the app key as prefix, so each app key keeps
					// its own session id and secret.
					WXSecurityStoreWrapper.putString(appKey +"_"+  "sessionId", sessionId);
					WXSecurityStoreWrapper.putString(appKey +"_"+  "secret", sessionSecret);
				} catch (JSONException e) {
					WxLog.w(TAG, e);
				}
			} else if ("consume_dns".equals(key) || "consume_allot".equals(key)
					|| "consume_connect".equals(key) || "consume_checkversion".equals(key)
					|| "consume_login".equals(key) || "consume_renewal".equals(key)
					|| "consume_login_allstep".equals(key)) {
				// Values are appended, so repeated reports of one key accumulate in arrival order.
				List<String>  times = mLoginTimeMap.get(key);
				if (times == null) {
					times = new ArrayList<String>();
				}
				times.add(value);
				mLoginTimeMap.put(key, times);

			}
		}
	}
	
	/**
	 * Timestamp of the latest accepted service-status notice; older or equal timestamps are
	 * dropped as stale.
	 */
	private long eServiceStatusTimeStamp = 0;
	@Override
	public void onNtfEsSysMsg(int type, Bundle param) throws RemoteException {
        if(param == null){
            WxLog.e(TAG, "onNtfEsSysMsg bundle is null");
            return;
        }
        // Type 0 carries a service status and its timestamp; type 2 names a conversation target
        // whose account changed; other types are ignored.
        if(type == 0){
            String onService = param.getString("onService");
            String newTimeStampStr = param.getString("timestamp");
            if(TextUtils.isEmpty(onService) || TextUtils.isEmpty(newTimeStampStr)){
                WxLog.e(TAG, "onNtfEsSysMsg bundle value err onService=" + onService +" timestamp=" + newTimeStampStr);
                return;
            }
            try{
                byte status = Byte.valueOf(onService);
                // The error status skips the ordering check and does not advance the stored
                // timestamp.
                if(status != WXConstant.E_SERVICE_STATUS.E_SERVICE_STATUS_ERR){
                    long newTimeStamp = Long.valueOf(newTimeStampStr);
                    // With a stored 1000, a notice stamped 1000 or 900 is dropped and 1001 is
                    // accepted and stored.
                    if(newTimeStamp <= eServiceStatusTimeStamp){
                        WxLog.w(TAG, "eServiceStatusTimeStamp=" + eServiceStatusTimeStamp + " newTimeStamp=" + newTimeStamp);
                        return;
                    }
                    eServiceStatusTimeStamp = newTimeStamp;
                }
                // A non-numeric status or timestamp throws before listeners are reached, and the
                // catch below drops the notice.
                for(ILoginCallback callback:loginNotifys){
                    if(callback != null){
                        callback.onEServiceStatusUpdate(status);
                        WxLog.d(TAG,"onEServiceStatusUpdate "+callback+" is notified.");
                    }
                }
            }catch(NumberFormatException nfe){
            }
        }else if(type == 2){
            // An empty target id ends handling before any callback is reached.
            String toId = param.getString("toId");
            if(TextUtils.isEmpty(toId)){
                WxLog.e(TAG, "onNtfEsSysMsg bundle value err toId is empty");
                return;
            }
            for(IP2PMessageCallback callback:this.messageCallbacks){
                if(callback == null){
                    continue;
                }
            	callback.onConversationAccountChanged(toId);
            }
        }
    }
	
	/**
	 * Returns the live map, so callers see later updates and any change they make is seen by
	 * getTBSTimeArray.
	 */
	public Map<String, List<String>> getLoginTimeMap() {
		return mLoginTimeMap;
	}

	@Override
	public void onNtfGroupOperate(int type, List<UserChggroup> infos,
			long topMark) throws RemoteException {
		for (IContactCallback callback : this.contactCallbacks) {
			// The change type, the changed group list and the top mark are forwarded unchanged to
			// every contact callback.
			callback.onGroupInfoChanged(type, infos, topMark);
		}
	}

	@Override
	public boolean onOtherTribeMsg(String nickfrom, String nickto,
			int msgType, int subType, String message, boolean bDing)
			throws RemoteException {
		for (ITribeMessageCallback callback : tribeMsgCallbacks) {
			callback.onOtherTribeMsg(nickfrom,nickto,msgType,subType,message,shouldDing(bDing));
		}
		// True exactly when at least one tribe callback is registered.
		if (tribeMsgCallbacks.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

}
