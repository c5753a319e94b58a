/*
 * Singleton that tracks the current data network type, signal strength and a TCMS online status,
 * and reports changes to listeners registered over IWXSysListener. registerNetBroadCastReceiver
 * must run with a Context first; it fetches the system services, subscribes to signal-strength and
 * broadcast events and does an initial lookup. Until it succeeds, the type stays commu_null and
 * strength and status are never refreshed. After that, connectivity broadcasts recompute and
 * announce the type, RSSI broadcasts refresh wifi strength, and the TCMS broadcast updates the
 * online status, the native foreground flag and TCMPush.
 */
package com.alibaba.mobileim.channel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.constant.WXType.WXCommuType;
import com.alibaba.mobileim.channel.constant.WXType.WXSysEventType;
import com.alibaba.mobileim.channel.util.WXThreadPoolMgr;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.VConnManager;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.wxlib.util.SysUtil;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DataNetworkManager {
	private static final String TAG = DataNetworkManager.class.getSimpleName();
	private ConnectivityManager mConnectionManager;
	private WifiManager mWifiManager;
	private TelephonyManager mTelManager;
	private WXCommuType mCommuType = WXCommuType.commu_null;
	private Map<Integer, IWXSysListener> mListeners = new ConcurrentHashMap();
	private int mCommuStrength;
	/**
	 * TCMS online status, where 0 means offline; written both by the background lookup and by the
	 * TCMS broadcast.
	 */
	private int mTcmsOnline = 0;
	private Boolean mIfRegistered = Boolean.valueOf(false);
	private DataNetworkListener mDataNetworkListener = new DataNetworkListener();
	private static DataNetworkManager sDataNetworkManager = new DataNetworkManager();

	private DataNetworkManager() {
	}

	static DataNetworkManager getInstance() {
		return sDataNetworkManager;
	}

	/**
	 * Returns early once registered, so repeated calls do nothing.
	 */
	synchronized void registerNetBroadCastReceiver(Context context) {
		if (this.mIfRegistered.booleanValue()) {
			return;
		}
		if (context == null) {
			WxLog.w(TAG, "获取不到Application.");
			return;
		}
		try {
			this.mConnectionManager = ((ConnectivityManager) context.getSystemService("connectivity"));
			this.mWifiManager = ((WifiManager) context.getSystemService("wifi"));
			this.mTelManager = ((TelephonyManager) context.getSystemService("phone"));
			if (this.mTelManager != null) {
				// 256 is PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, which drives
				// strengthListener.
				this.mTelManager.listen(this.strengthListener, 256);
			}
			IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction("android.net.wifi.RSSI_CHANGED");
			filter.addAction(WXConstant.TCMS_NETWORK_ACTION);
			context.registerReceiver(this.mDataNetworkListener, filter);
			searchActiveDataNetworkType();
			if (this.mCommuType.equals(WXCommuType.commu_null)) {
				searchActiveDataNetworkType();
			}
			notifyDataNetworkTypeChanged();
			// Set only after every step succeeds; if anything throws, the exception is swallowed
			// and the flag stays false, so a later call tries the whole registration again.
			this.mIfRegistered = Boolean.valueOf(true);
		} catch (Exception ignored) {
		}
	}

	void unRegisterNetBroadCastReceiver(Context context) {
		if (this.mIfRegistered.booleanValue()) {
			context.unregisterReceiver(this.mDataNetworkListener);
			this.mIfRegistered = Boolean.valueOf(false);
		}
		if (this.mTelManager != null) {
			// Passing 0 (LISTEN_NONE) stops signal-strength callbacks, and this runs even when the
			// receiver was never registered.
			this.mTelManager.listen(this.strengthListener, 0);
		}
	}

	/**
	 * The new listener is told the current network type before it is stored; if that first call
	 * throws, it is still stored. A listener added under an existing hashCode replaces the earlier
	 * one.
	 */
	void addDataNetworkListener(IWXSysListener listener, int hashCode) {
		try {
			listener.onWXSysListener(WXSysEventType.net_state.getValue(), this.mCommuType.getValue());
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		WxLog.d(TAG, "listener hash" + listener.hashCode());
		this.mListeners.put(Integer.valueOf(hashCode), listener);
	}

	void removeDataNetworkListener(int hashCode) {
		this.mListeners.remove(Integer.valueOf(hashCode));
	}

	public WXCommuType getDataNetworkType() {
		return this.mCommuType;
	}

	public int getTcmsStatus() {
		return this.mTcmsOnline;
	}

	private void searchActiveDataNetworkType() {
		// The TCMS status is fetched asynchronously on the thread pool, so mTcmsOnline may change
		// after this method has returned, while the network type below is found synchronously.
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			public void run() {
				VConnManager instance = VConnManager.getInstance();
				if (instance.hasInit()) {
					DataNetworkManager.this.mTcmsOnline = instance.getTcmsStatus();
					WxLog.d(DataNetworkManager.TAG, "searchCommuType, mTcmsOnline " + DataNetworkManager.this.mTcmsOnline);
				} else {
					DataNetworkManager.this.mTcmsOnline = 0;
				}
				TCMPush.getInstance().setTcmsDataNetworkType(DataNetworkManager.this.mTcmsOnline);
			}
		});
		// A present but disconnected network is set to commu_null, and the type checks below
		// are skipped for it. commu_unknown is kept only for other network
		// types.
		WXCommuType type = WXCommuType.commu_unknown;
		if (this.mConnectionManager != null) {
			NetworkInfo info = null;
			try {
				// If this call throws, info stays null and the type remains commu_unknown, not
				// commu_null.
				info = this.mConnectionManager.getActiveNetworkInfo();
				if ((info == null) || ((info.getState() != NetworkInfo.State.CONNECTING) && (info.getState() != NetworkInfo.State.CONNECTED)))
					type = WXCommuType.commu_null;
			} catch (Exception e) {
				WxLog.e("WxException", e.getMessage(), e);
			}

			if ((info != null) && (type != WXCommuType.commu_null)) {
				int netType = info.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					type = WXCommuType.commu_wifi;
				} else if (netType == ConnectivityManager.TYPE_MOBILE) {
					String extraInfo = info.getExtraInfo();
					// The lowercased APN name picks the mobile type: "CMWAP" becomes "cmwap" and
					// gives commu_wap, as do uniwap, ctwap and 3gwap. Any other name, or a null or
					// empty one, gives commu_net.
					if ((extraInfo != null) && (!"".equals(extraInfo))) {
						extraInfo = extraInfo.toLowerCase(Locale.getDefault());
						WxLog.d(TAG, "extraInfo = " + extraInfo);
						if (extraInfo.equals("cmwap"))
							type = WXCommuType.commu_wap;
						else if (extraInfo.equals("uniwap"))
							type = WXCommuType.commu_wap;
						else if (extraInfo.equals("ctwap"))
							type = WXCommuType.commu_wap;
						else if (extraInfo.equals("3gwap"))
							type = WXCommuType.commu_wap;
						else if (extraInfo.equals("#777"))
							type = WXCommuType.commu_net;
						else
							type = WXCommuType.commu_net;
					} else {
						type = WXCommuType.commu_net;
					}
				}
			}
		} else {
			type = WXCommuType.commu_null;
		}
		this.mCommuType = type;
		TCMPush.getInstance().setTcpDataNetworkType(this.mCommuType.getValue());
		WxLog.d(TAG, "searchCommuType = " + this.mCommuType);
	}

	/**
	 * Uses the wifi RSSI when WifiInfo is available; with no WifiManager, a null WifiInfo or an
	 * exception, strength becomes -1.
	 */
	private void setWifiStrength() {
		if (this.mWifiManager != null) {
			try {
				WifiInfo currConInfo = this.mWifiManager.getConnectionInfo();
				if (currConInfo != null) {
					this.mCommuStrength = currConInfo.getRssi();
					return;
				}
			} catch (Exception ignored) {
			}
		}
		this.mCommuStrength = -1;
	}

	/**
	 * ConcurrentHashMap values can be iterated while listeners are added or removed. One listener
	 * throwing RemoteException does not stop the others from being notified.
	 */
	private void notifyDataNetworkStrengthChanged() {
		Collection<IWXSysListener> listeners = this.mListeners.values();
		for (IWXSysListener listener : listeners)
			try {
				listener.onWXSysListener(WXSysEventType.net_strength.getValue(), this.mCommuStrength);
			} catch (RemoteException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
	}

	private void notifyDataNetworkTypeChanged() {
		Collection<IWXSysListener> listeners = this.mListeners.values();
		for (IWXSysListener listener : listeners)
			try {
				listener.onWXSysListener(WXSysEventType.net_state.getValue(), this.mCommuType.getValue());
			} catch (RemoteException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
	}

	private PhoneStateListener strengthListener = new PhoneStateListener() {
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// With a null SignalStrength the previous strength is kept but still announced again.
			if (signalStrength != null) {
				DataNetworkManager.this.mCommuStrength = signalStrength.getGsmSignalStrength();
			}
			DataNetworkManager.this.notifyDataNetworkStrengthChanged();
		}
	};

	private class DataNetworkListener extends BroadcastReceiver {
		private DataNetworkListener() {
		}

		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
				DataNetworkManager.this.searchActiveDataNetworkType();
				DataNetworkManager.this.notifyDataNetworkTypeChanged();
			} else if ("android.net.wifi.RSSI_CHANGED".equals(action)) {
				DataNetworkManager.this.setWifiStrength();
				DataNetworkManager.this.notifyDataNetworkStrengthChanged();
			} else if (WXConstant.TCMS_NETWORK_ACTION.equals(action)) {
				// A missing extra reads as 0, that is offline. Offline always sets the native
				// foreground flag to 0, while online sets it to 1 only when the app is in the
				// foreground and otherwise leaves it unchanged.
				DataNetworkManager.this.mTcmsOnline = intent.getIntExtra(WXConstant.TCMS_NETSTATUS, 0);
				WxLog.d(DataNetworkManager.TAG, "receive tcms status:" + DataNetworkManager.this.mTcmsOnline);
				if (DataNetworkManager.this.mTcmsOnline == 0) {
					InetIO.getInstance().java_nSetForeground(0);
				} else if (SysUtil.isForeground()) {
					InetIO.getInstance().java_nSetForeground(1);
				}
				TCMPush.getInstance().setTcmsDataNetworkType(DataNetworkManager.this.mTcmsOnline);
			}
		}
	}
}
