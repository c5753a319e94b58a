/*
 * Implements the open-account adapter on top of a static SessionService: the open id is the
 * current session's user id, the session id is the data returned by getSId, and refresh forwards
 * to refreshSId. Until setSesssionService is called, both getters return empty strings and refresh
 * only logs.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.sdk.android.model.Result;
import com.alibaba.sdk.android.session.SessionService;
import com.alibaba.sdk.android.session.model.Session;

/**
 *
 * 基于SessionService的账号系统适配实现
 * **/
public class YWChannelAdapter implements IOpenAccountAdapter{
	private static final String TAG = "YWChannelAdapter";
	/**
	 * Shared instance; the service is static, so every caller uses whatever setSesssionService
	 * last stored.
	 */
	private static YWChannelAdapter mInstance = new YWChannelAdapter();
	private static SessionService mSessionService;
	public static YWChannelAdapter getInstance(){
		return mInstance;
	}
	
	public static void setSesssionService(SessionService sessionService){
		mSessionService = sessionService;
	}
	
	@Override
	public String getOpenId(){
		if(mSessionService == null){
			WxLog.d(TAG, "getOpenId mSessionService is null");
			return "";
		}
		
		// Returns an empty id when there is no session result or session data.
		Result result = mSessionService.getSession();
		if(result != null && result.data != null){
			return ((Session)result.data).getUserId();
		}
		WxLog.d(TAG, "getOpenId session is null");
		return "";
	}
	
	@Override
	public String getSessionId(){
		if(mSessionService == null){
			WxLog.d(TAG, "getSessionId mSessionService is null");
			return "";
		}
		
		Result result = mSessionService.getSId();
		if(result != null){
			// The data is cast to String; null data yields null here, unlike the empty string
			// returned for a null result.
			return (String)result.data;
		}else{
			WxLog.d(TAG, "getSessionId result is null");
			return "";	
		}
	}
	
	@Override
	public void refresh(){
		if(mSessionService != null){
			mSessionService.refreshSId();
		}else{
			WxLog.d(TAG, "refresh mSessionService is null");
		}
	}
}
