/*
 * Keeps, per bizId, the list of connected client binders that want that kind of message, and uses
 * it to decide which binders get an incoming command and which one of them is flagged to raise the
 * notice. Binders join their bizId lists through defaultJoin2MsgCollection according to their
 * appId, and leave all lists through leaveFromMsgCollection. dispatchCommand reads a copy of one
 * list, picks at most one selected binder, then calls doAction on every binder that matches the
 * account and belongs to that bizId. The login, logout and update dispatchers skip these lists and
 * fan out over the caller's full binder map. All changes to the lists happen under the class lock.
 */
package com.alibaba.mobileim.channel.service;

import android.os.RemoteException;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.service.InetIO.WxBinder;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelStrategy {
	final static String TAG = "ChannelStrategy";
	//按bizId保存对应的多个成员
	private static Map<Integer, List<InetIO.WxBinder>> sCollections = new ConcurrentHashMap<Integer, List<InetIO.WxBinder>>(5);

	/**
	 * Drops every bizId list at once, so no binder receives commands until binders join again.
	 */
	synchronized static void cleanStrategy() {
		sCollections.clear();
	}

	/**
	 * Creates the list for a bizId on first use; the contains check means a repeated join leaves a
	 * single entry. The lists are plain ArrayLists, so they are only changed while the class lock
	 * is held by the synchronized callers.
	 */
	private synchronized static void join2MsgCollection(InetIO.WxBinder binder, int bizId) {
		List list = (List) sCollections.get(bizId);
		if (list == null) {
			list = new ArrayList(5);
			sCollections.put(bizId, list);
		}
		if (!list.contains(binder)) {
			list.add(binder);
		}
	}
	//此方法是按照一个appid对应多个bizType的数据而写的，这个函数将成员跟bizType的关系固定下来
	synchronized static void defaultJoin2MsgCollection(InetIO.WxBinder binder) {
		// appIds 1, 2, 31, 32 and 33 join all four collections. appId 3 joins three and also gets
		// WX_P2P only when this process is not the wx service; appId 8 gets WW_P2P plus that same
		// conditional WX_P2P. The OpenIM appId joins WW_P2P and WX_OTHER, and every other appId
		// joins WW_P2P only.
		switch (binder.getAppId()) {
		case 1:
		case 2:
		case 31:
		case 32:
		case 33:
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WW_P2P.getValue());
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WX_P2P.getValue());
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue());
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WX_OTHER.getValue());
			break;
		case 3:
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WW_P2P.getValue());
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue());
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WX_OTHER.getValue());
			if (!InetIOService.isWxService()) {
				join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WX_P2P.getValue());
			}
			break;
		case 8://天猫
			join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WW_P2P.getValue());
			if (!InetIOService.isWxService()) {
				join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WX_P2P.getValue());
			}
			break;
		default://其他成员
			if(WXConstant.APPID.APPID_OPENIM == binder.getAppId()){
				join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WW_P2P.getValue());
				join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WX_OTHER.getValue());
			}else{
				join2MsgCollection(binder, WXType.MsgCollectionType.Biz_WW_P2P.getValue());
			}


		}
	}

	/**
	 * Removes the binder from every bizId list by equals; lists left empty stay in the map.
	 */
	synchronized static void leaveFromMsgCollection(InetIO.WxBinder binder) {
		if (binder == null)
			return;
		Iterator it = sCollections.values().iterator();
		while (it.hasNext()) {
			List binders = (List) it.next();
			if (binders != null) {
				binders.remove(binder);
			}
		}
	}

	/**
	 * Marks the binder with the given appId as the hot one for bizId, after clearing the hot flag
	 * on every binder in that list, so this path leaves at most one hot binder per bizId. A bizId
	 * of 0, a bizId with no list, or an appId not in the list changes nothing.
	 */
	synchronized static void updateRecentChannel(Map<Integer, InetIO.WxBinder> mBinderMap, int channel, int appId, int bizId) {
		if (bizId == 0) {
			return;
		}
		List<InetIO.WxBinder> binders = (List) sCollections.get(bizId);
		if (binders == null) {
			return;
		}
		for (Iterator it = binders.iterator(); it.hasNext();) {
			InetIO.WxBinder binder = (InetIO.WxBinder) it.next();
			if (binder.getAppId() == appId) {
				cleanRecentChannel(binders, bizId);
				binder.setHot(bizId, true);
				WxLog.d(TAG, "appId:" + binder.getAppId() + "  bizId:" + bizId + " is setHot.");
				break;
			}
		}
	}

	/**
	 * This one command value is not routed by bizId: every binder in mBinderMap is told to
	 * force-disconnect, whatever its account.
	 */
	static void dispatchCommand(InetPush inetPush, Map<Integer, WxBinder> mBinderMap, String account, int command, byte[] data,
			int channel, int bizId, long uuid, int selectedAppId) {
		if (command == 16908293) {
			Collection<WxBinder> binders = mBinderMap.values();
			for (WxBinder binder : binders) {
				inetPush.forceDisconnect(binder.getChannelListener(), data, binder.getAppId());
			}
			return;
		}
		List<WxBinder> binders;
		// The list is copied under the class lock so the loops below can run without the lock
		// while joins and leaves change the shared list.
		synchronized (ChannelStrategy.class) {
			binders = sCollections.get(bizId);
			if (binders != null) {
				binders = new ArrayList<WxBinder>(binders);
			}
		}
		if (binders == null) {
			return;
		}
		WxBinder selectedBinder = null;

		// A positive selectedAppId is the server's choice, and it wins only if a binder with that
		// appId matches the account and is in this bizId's list. If none matches, selectedBinder
		// stays null and the local choice below is skipped, so every matching binder still gets
		// the command, none of them selected.
		if (selectedAppId > 0) {
			for (WxBinder binder : binders) {
			    boolean isChanSupport = isChannelSupport(binder, channel, command, bizId);
				WxLog.d(TAG, binder.getAppId()+" "+command+" is supported? "+isChanSupport);
				if (AccountUtils.equalAccount(binder.getLaccount(), account) && isChanSupport) {
					if (binder.getAppId() == selectedAppId) {
						selectedBinder = binder;
						WxLog.i(TAG, "服务器选择" + binder.getAppId() + "负责提醒,uuid:" + uuid);
						break;
					}
				}
			}
		}
		// Local choice, used only in the wx service when the server chose no app. The first
		// matching binder that is hot for bizId wins at once. Otherwise appId 2 is preferred, then
		// 3, then 8, then the first matching binder. For example, with [appId 3, appId 2] and
		// neither hot, appId 2 is selected even though appId 3 comes first.
		if (InetIOService.isWxService() && selectedAppId <= 0) {
			WxBinder wangxinBinder = null;
			WxBinder taobaoBinder = null;
			WxBinder tmallBinder = null;
			for (WxBinder binder : binders) {
			    boolean isChanSupport = isChannelSupport(binder, channel, command, bizId);
				WxLog.d(TAG,  binder.getAppId()+" "+command+" is supported? "+isChanSupport);
				if (AccountUtils.equalAccount(binder.getLaccount(), account) && isChanSupport) {
					if (binder.getAppId() == 2) {
						wangxinBinder = binder;
					}
					if (binder.getAppId() == 3) {
						taobaoBinder = binder;
					}
					if (binder.getAppId() == 8) {
						tmallBinder = binder;
					}
					if (binder.isHot(bizId)) {
						selectedBinder = binder;
						WxLog.i(TAG, "本地策略选择热点" + binder.getAppId() + "负责提醒,uuid:" + uuid);
						break;
					}
				}
			}
			if (selectedBinder == null) {
				if (wangxinBinder != null) {
					selectedBinder = wangxinBinder;
					WxLog.i(TAG, "本地策略选择旺信作为提醒");
				} else if (taobaoBinder != null) {
					selectedBinder = taobaoBinder;
					WxLog.i(TAG, "本地策略选择淘宝作为提醒");
				} else if (tmallBinder != null) {
					selectedBinder = tmallBinder;
					WxLog.i(TAG, "本地策略选择天猫作为提醒");
				} else {
					for (WxBinder binder : binders) {
					    if (AccountUtils.equalAccount(binder.getLaccount(), account) && isChannelSupport(binder, channel, command, bizId)) {
							selectedBinder = binder;
							WxLog.i(TAG, "本地策略选择第一个支持此消息的appId负责提醒");
							break;
						}
					}
				}
			}
			// In this branch, a message that no binder can take is dropped completely rather than
			// sent unselected.
			if (selectedBinder == null) {
				WxLog.w(TAG, "收到一个无任何app可以处理的消息, 不派发不提醒");
				return;
			}
		}

		// Every binder that matches the account and is listed for bizId gets the command; only the
		// selected one gets isSelectedBinder true. Outside the wx service with no server choice,
		// all of them get false.
		for (WxBinder binder : binders) {
			boolean isChanSupport = isChannelSupport(binder, channel, command, bizId);
			if (AccountUtils.equalAccount(binder.getLaccount(), account) && isChanSupport) {
				boolean isSelectedBinder = false;
				if (selectedBinder != null && selectedBinder.equals(binder)) {
					isSelectedBinder = true;
				}
				WxLog.d(TAG, "doAction :" + binder);
				inetPush.doAction(binder.getChannelListener(), binder.getAppId(), bizId, command, data, uuid, isSelectedBinder);
			}
		}
	}

	static void dispatchLoginSuccess(Map<Integer, WxBinder> mBinderMap, String account, String laccount, String[] impsIps,
			String token, String nick, String select, String imgHash, String imgTime, long tcmsSeedConnect, String tcpServerPort,
			String mini) {
		// A RemoteException from one binder is logged, and the loop goes on to the remaining
		// binders; the same pattern holds in each dispatcher below.
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			try {
				if (AccountUtils.equalAccount(binder.getLaccount(), account)) {
					WxLog.d(TAG, binder.getLaccount() + " is login successfully.");
					binder.getChannelListener().loginSuccess(account, laccount, impsIps, token, nick, select, imgHash, imgTime, tcmsSeedConnect);
				}
			} catch (RemoteException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
	}

	static void dispatchLoginFail(Map<Integer, WxBinder> mBinderMap, String account, int scode, String sdesc, String cdesc, String mini) {
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			if (AccountUtils.equalAccount(binder.getLaccount(), account)) {
				try {
					WxLog.d(TAG, binder.getLaccount() + " is login failed:" + scode + " " + sdesc);
					binder.getChannelListener().loginFail(account, scode, sdesc, cdesc, mini);
				} catch (RemoteException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
		}
	}

	static void dispatchReconnLoginSuccess(Map<Integer, WxBinder> mBinderMap, String account) {
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			if (AccountUtils.equalAccount(binder.getLaccount(), account)) {
				try {
					WxLog.d(TAG, binder.getLaccount() + " is reloginSuccess.");
					binder.getChannelListener().reconnLoginSuccess();
				} catch (RemoteException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
		}
	}

	static void dispatchUpdateData(Map<Integer, WxBinder> mBinderMap, String account, String content, String mini, String wa) {
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			if (AccountUtils.equalAccount(binder.getLaccount(), account)) {
				try {
					WxLog.d(TAG, binder.getLaccount() + " is updateData.");
					binder.getChannelListener().onUpdateData(account, content, mini, wa);
				} catch (RemoteException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
		}
	}

	static void dispatchDoLogining(Map<Integer, WxBinder> mBinderMap, String account) {
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			if (AccountUtils.equalAccount(binder.getLaccount(), account)) {
				try {
					WxLog.d(TAG, binder.getLaccount() + " is logining.");
					binder.getChannelListener().doLogining();
				} catch (RemoteException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
		}
	}

	static void dispatchLogout(Map<Integer, WxBinder> mBinderMap, String account) {
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			if (AccountUtils.equalAccount(binder.getLaccount(), account)) {
				try {
					WxLog.d(TAG, binder.getLaccount() + " logout.");
					binder.getChannelListener().logout();
				} catch (RemoteException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Same as dispatchLogout, but only the binder whose account matches and whose appId equals
	 * appId is logged out.
	 */
	static void dispatchLogoutToAppId(Map<Integer, WxBinder> mBinderMap, String account, int appId) {
		Collection<WxBinder> binders = mBinderMap.values();
		for (WxBinder binder : binders) {
			if (AccountUtils.equalAccount(binder.getLaccount(), account) ) {
				try {
					if (binder.getAppId() == appId) {
						WxLog.d(TAG, binder.getLaccount() + " logout.");
						binder.getChannelListener().logout();
					}
				} catch (RemoteException e) {
					WxLog.e("WxException", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Clears the bizId hot flag on every binder in the list and returns the last one that had it
	 * set, or null when none did.
	 */
	private static InetIO.WxBinder cleanRecentChannel(List<InetIO.WxBinder> binders, int bizId) {
		InetIO.WxBinder recentBinder = null;
		for (InetIO.WxBinder binder : binders) {
			if (binder.isHot(bizId)) {
				recentBinder = binder;
				binder.setHot(bizId, false);
			}
		}
		return recentBinder;
	}

	/**
	 * A binder supports a message when it appears in the list for bizId. The channel and command
	 * arguments are not part of the check.
	 */
	private static boolean isChannelSupport(InetIO.WxBinder binder, int channel, int command, int bizId) {
        //读取按照bizType维度保存的当前BizType所包含的成员
		List binders = sCollections.get(bizId);
		if (binders != null) {
		    //判断当前的成员兴趣是否为当前的BizType
			return binders.contains(binder);
		}
		return false;
	}

	/**
	 * True for appIds 0, 1, 2, 4, 6, 7, 9 and 11. appIds 66 and 17 count only when this process's
	 * own IMChannel appId is the OpenIM one.
	 */
	public static boolean isBiz_WW_P2P(int appID) {
		if ((appID == 0)
				|| (appID == 1)
				|| (appID == 2)
				|| (appID == 9)
				|| (appID == 4)
				|| (appID == 6)
				|| (appID == 7)
				|| (appID == 11)
				|| ((appID == 66||appID == 17) 
						&& IMChannel.getAppId() == WXConstant.APPID.APPID_OPENIM))
			return true;
		return false;
	}

	public static boolean isBiz_WX_P2P(int appID) {
		if (appID == 8 || appID == 20) {
			return true;
		}
		return false;
	}

	/**
	 * True for appId 2 and for the OpenIM appId whatever the bizType; appId 3 qualifies only for
	 * the PAMSG_P2P bizType, and every other appId gets false.
	 */
	static boolean ifDingdongOfOfflineMsg(byte[] msg, int appId, int bizType, boolean ifBatchDif) {
		if ((appId == 2)||(appId == WXConstant.APPID.APPID_OPENIM)) {
			return true;
		}
		if ((appId == 3) && (bizType == WXType.MsgCollectionType.Biz_PAMSG_P2P.getValue())) {
			return true;
		}
		return false;
	}
}
