/*
 * Tracks which kind of data connection is active, as a CommuType, and tells registered listeners
 * when it changes. init must run first: it stores the context, registers a receiver for
 * connectivity broadcasts and records the starting type as the last known one. Each broadcast
 * recomputes the current type and hands it to notifyNetworkChanged, which notifies listeners only
 * if it differs from the last known type and then makes it the last one; the type's code is then
 * published through SysUtil. recycle undoes the registration.
 */
package com.alibaba.tcms.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.wxlib.util.SysUtil;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class NetworkManager {
	private static final String TAG = NetworkManager.class.getSimpleName();
	private Context context;
	private ConnectivityManager mConnectionManager;
	private DataNetworkReceiver mDataNetworkReceiver = new DataNetworkReceiver();
	/**
	 * Type the listeners were last told about, or the one read at init; compared with
	 * currentCommuType to detect a change.
	 */
	private CommuType lastCommuType = CommuType.COMMU_NULL;
	/**
	 * Only set by the broadcast receiver, so it stays COMMU_NULL until the first connectivity
	 * broadcast arrives.
	 */
	private CommuType currentCommuType = CommuType.COMMU_NULL;
	/**
	 * A Vector, so each add, get and size call is synchronized on its own.
	 */
	private List<NetworkChangedListener> networkChangedListeners = new Vector<NetworkChangedListener>();
	private static NetworkManager instance = new NetworkManager();
	
	private NetworkManager(){
		
	}
	
	public static NetworkManager getInstance(){
		return instance;
	}
	
	/**
	 * Call once before getNetworkType or recycle are used; the initial reading sets only
	 * lastCommuType.
	 */
	public void init(Context context){
		mConnectionManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
		IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mDataNetworkReceiver, intentFilter);
        this.context = context;
        lastCommuType = fetchActiveDataNetworkType();
	}
	
	public CommuType getLastCommuType(){
		return lastCommuType;
	}
	
	public void recycle(){
		// Does nothing if init never ran, since no receiver was registered then.
		if(context != null){
			context.unregisterReceiver(mDataNetworkReceiver);
			networkChangedListeners.clear();
			mDataNetworkReceiver = null;
		}
	}
	
	public void addNetworkChangedListener(NetworkChangedListener networkChangedListener){
		networkChangedListeners.add(networkChangedListener);
	}
	
	public void notifyNetworkChanged(){
		PushLog.d(TAG, "last commu Type:" + lastCommuType.getType() + "---current commu Type:" +currentCommuType.getType());
		// Compares by identity, which is exact for enum constants. With last COMMU_WIFI and
		// current COMMU_CMNET, every listener receives COMMU_CMNET and last becomes COMMU_CMNET; a
		// repeat broadcast with COMMU_CMNET then notifies no one.
		if(networkChangedListeners != null && lastCommuType != currentCommuType){
			for(int i = 0; i < networkChangedListeners.size();i++){
				NetworkChangedListener listener = networkChangedListeners.get(i);
				if(listener != null){
					listener.changeNetwork(currentCommuType);
				}
			}
			
			// Updated only after all listeners ran, and the SDK info is set only on a real change.
			lastCommuType = currentCommuType;
            SdkBaseInfoHelper.getInstance().setNetwork(currentCommuType);
		}
	}
	
	private CommuType fetchActiveDataNetworkType()
    {
        CommuType commutype = CommuType.COMMU_NULL;

        // Without init there is no ConnectivityManager, so the result is COMMU_NULL.
        if (mConnectionManager == null)
            return commutype;

        NetworkInfo info = null;
        try
        {
            info = mConnectionManager.getActiveNetworkInfo();
        }
        catch (Exception e)
        {
        	PushLog.e(TAG, e);
        }
        // A network still connecting already counts as available; any other state, or no active
        // network, gives COMMU_NULL.
        if (info != null
                && (info.getState() == NetworkInfo.State.CONNECTING ||
                		info.getState() == NetworkInfo.State.CONNECTED))
        {
            int nType = info.getType();
            if (nType == ConnectivityManager.TYPE_WIFI)
            {
                commutype = CommuType.COMMU_WIFI;
            }
            else
            {
                if (nType == ConnectivityManager.TYPE_MOBILE)
                {
                    String extraInfo = info.getExtraInfo();
                    // On mobile, a missing or empty extra info string falls back to COMMU_NET, as
                    // does any label not matched below.
                    if (extraInfo == null || "".equals(extraInfo))
                    {
                        commutype = CommuType.COMMU_NET;
                    }
                    else
                    {
                        // Lowercased so "CMWAP" and "cmwap" map alike, onto the labels used in
                        // CommuType.
                        extraInfo = extraInfo.toLowerCase(Locale.getDefault());
                        PushLog.d(TAG, "extraInfo = " +extraInfo);
                        if (extraInfo.equals("cmwap"))
                        {
                            commutype = CommuType.COMMU_CMWAP;
                        }
                        else if (extraInfo.equals("uniwap"))
                        {
                            commutype = CommuType.COMMU_UNIWAP;
                        }
                        else if (extraInfo.equals("ctwap"))
                        {
                            commutype = CommuType.COMMU_CTWAP;
                        }
                        else if (extraInfo.equals("3gwap"))
                        {
                            commutype = CommuType.COMMU_3GWAP;
                        }
                        else if(extraInfo.equals("#777"))
                        {
                            commutype = CommuType.COMMU_NET;

                        }else if(extraInfo.equals("3gnet")){
                        	commutype = CommuType.COMMU_3GNET;
                        	
                        }else if(extraInfo.equals("cmnet")){
                        	commutype = CommuType.COMMU_CMNET;
                        	
                        }else if(extraInfo.equals("uninet")){
                        	commutype = CommuType.COMMU_UNINET;
                        	
                        }
                        else
                        {
                            commutype = CommuType.COMMU_NET;
                            
                        }
                        
                    }
                }
                else
                {
                    // Transports other than Wi-Fi and mobile count as no connection.
                    commutype = CommuType.COMMU_NULL;
                }
            }
        }
        else
        {
            commutype = CommuType.COMMU_NULL;
        }

        PushLog.d(TAG, "searchCommuType = " + currentCommuType);
        return commutype;
    }
	
	/**
	 * Returns the telephony network type constant; needs the context stored by init.
	 */
	public int getNetworkType(){
		TelephonyManager telMgr = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		
		return telMgr.getNetworkType();
		
	}
	
	private class DataNetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                        .getAction()))
                {
                        // The new type must be in currentCommuType before notifyNetworkChanged
                        // compares it; SysUtil then gets the code on every broadcast, changed or
                        // not.
                        currentCommuType = fetchActiveDataNetworkType();
                        notifyNetworkChanged();
                        SysUtil.setDataNetworkType(currentCommuType.getTypeCode());
                }
            }

        }

    }
}
