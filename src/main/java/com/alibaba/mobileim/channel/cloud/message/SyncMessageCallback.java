/*
 * Shared flow for fetching cloud-stored chat history, driven by CloudRequestCallback's
 * request/internalRequest cycle. request() arms a 60-second main-thread timeout. When it fires,
 * isTimeOut is set and the caller gets error 9; steps that check the flag then stop, and onError
 * is ignored. Without verification the fast fetch runs directly. Otherwise the subclass's normal
 * fetch runs and its response is parsed here, where result codes can trigger a token refresh,
 * password verification or a getQStat state query that may lead back into the fetch. Subclasses
 * supply the actual requests and the conversion of result JSON into messages.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudJsonNameConst;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.common.CloudTcpChannelSocket;
import com.alibaba.mobileim.channel.cloud.itf.CloudGetQStatRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.WxLog;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

abstract class SyncMessageCallback extends CloudRequestCallback {
	
	/**
	 * Bound to the main looper, so the timeout Runnable runs on the UI thread whichever thread
	 * started the request.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * When false, internalRequest skips the normal path and goes straight to the fast fetch.
	 */
	private boolean mNeedVerify;
	/**
	 * Times are in seconds: validTimeZone multiplies mEndTime by 1000 to compare it with the
	 * millisecond server time. Requests send mEndTime as btime and mStartTime as etime, and
	 * whenever mEndTime >= mStartTime the range is treated as having nothing to fetch.
	 */
	protected long mStartTime;
	protected long mEndTime;
	protected int mCount;
	protected String mNextKey;
	/**
	 * Volatile because the timeout sets it on the main thread while the request and its callbacks
	 * read it on other threads.
	 */
	protected volatile boolean isTimeOut = false;
	
	/**
	 * Lets a 50006 or 51005 response retry the state query only once; a second such response ends
	 * with error 6.
	 */
	private volatile boolean isParamErrorNotFirst = false;
	
	SyncMessageCallback(EgoAccount egoAccount, int appId, IWxCallback callback, 
			long startTime, long endTime, int count, String nextKey, boolean needVerify){
		super(egoAccount, appId, callback);
		this.mStartTime = startTime;
		this.mEndTime = endTime;
		this.mNeedVerify = needVerify;
		this.mCount = count;
		this.mNextKey = nextKey;
	}
	
	/**
	 * Issues the normal, verified history fetch; true means a blocking HTTP call whose response is
	 * parsed in place.
	 */
	protected abstract void syncMessages(boolean syncRequest);
	
	protected abstract void syncFastMessages(boolean syncRequest);
	
	/**
	 * Posted 60 s after request(). It marks the callback as timed out before reporting, so a late
	 * response can no longer reach the caller through onError.
	 */
	private Runnable mTimeOunt = new Runnable() {
		
		@Override
		public void run() {
			isTimeOut = true;
			if(mCallback != null){
				mCallback.onError(9, "");
			}
		}
	};
	
	@Override
	public void onError(int code, String info) {
		// After a timeout the caller has already had error 9, so later errors are dropped.
		if(isTimeOut){
			return;
		}
		// Cancels the pending timeout so the caller does not get a second error.
		handler.removeCallbacks(mTimeOunt);
		if(mCallback != null){
			mCallback.onError(code, info);
		}
	}

	@Override
	public void request() {
		// Armed before the request starts; the paths that deliver a result remove it before
		// calling back.
		handler.postDelayed(mTimeOunt, 60000);
		super.request();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void internalRequest(boolean asyncRequest) {
		
		if(isTimeOut){
			return;
		}
		// Without verification the fast endpoint is used, and no password or cloud-state check
		// happens here.
		if(!mNeedVerify){
			syncFastMessages(asyncRequest);
			return;
		}
		// A RemoteException from the sync environment is only logged; the verified fetch proceeds
		// either way.
		try {
			mSyncEnv.isCloudOpened();
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		syncMessages(asyncRequest);
	}
	
	/**
	 * Queries the account's cloud-history state (getQStat) with the actor, the server time in
	 * seconds and a signed token, over TCP command 8194 or HTTP. The response reaches parseResult
	 * either directly or through mGetSyncStateCallback.
	 */
	private void openSyncState(boolean asyncRequest){
		if(isTimeOut){
			return;
		}
		CloudGetQStatRequest cloudRequest = new CloudGetQStatRequest();
		String actor = getActor();
		long now = mEgoAccount.getServerTime()/1000;
		cloudRequest.addActor(actor);
		cloudRequest.addNow(now);
		try {
			cloudRequest.addToken(mSyncEnv.getCloudToken(), now, actor);
			cloudRequest.addKey(mSyncEnv.getCloudUniqKey());
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		if (isUseTcpChannel()) {
			CloudTcpChannelSocket.request(mEgoAccount, mGetSyncStateCallback, 8194,
					cloudRequest.getRequestParamForTcpChannel());

		} else {
			// With true the response is read and parsed on this thread; otherwise
			// mGetSyncStateCallback receives it.
			if (asyncRequest) {
				byte[] response = HttpChannel.getInstance()
						.syncPostRequest(HttpChannel.getCloudBaseUrl() + "imcloud/auth/chat/getQStat",
								cloudRequest.getParams());
				parseResult(response);
			} else {
				HttpChannel.getInstance().asyncPostRequest(HttpChannel.getCloudBaseUrl() + "imcloud/auth/chat/getQStat",
						cloudRequest.getParams(), mGetSyncStateCallback);
			}
		}
		
	}
	
	/**
	 * Receives the state-query response. A single non-null String is parsed; anything else becomes
	 * error 11 through the outer onError, so the timeout is honoured and cleared.
	 */
	private IWxCallback mGetSyncStateCallback = new IWxCallback() {
		
		@Override
		public void onSuccess(Object... results) {
			if(results != null && results.length == 1){
				String msg = (String) results[0];
				if(msg != null){
					parseResult((msg.getBytes()));
					return;
				}
			}
			SyncMessageCallback.this.onError(11, "");
		}
		
		@Override
		public void onProgress(int progress) {
			if(mCallback != null){
				mCallback.onProgress(progress);
			}
		}
		
		@Override
		public void onError(int errorCode, String errorMessage) {
			SyncMessageCallback.this.onError(errorCode, errorMessage);
		}
	};
	
	/**
	 * Entry point for the history response from HTTP or TCP. Exactly one non-null String is
	 * decoded as the binary-log response; any other shape ends with error 11.
	 */
	@Override
	public void onSuccess(Object... results) {
		if(results != null && results.length == 1){
			String msg = (String) results[0];
			WxLog.v("cloudsync", "获取漫游消息成功，msgs = " + msg);
			if(msg != null){
				parseCloudBinaryLogResponse(msg.getBytes());
				return;
			}
			WxLog.d(TAG, msg);
		}
		onError(11, "");
	}
	
	/**
	 * Decodes the state-query response, where TCP bodies are plain text and HTTP bodies are
	 * decrypted first. Stat "0" records cloud history as off and fails with error 4. Stat "1"
	 * records it as on and stores btime, then either verifies the password when no qtoken is
	 * stored or uses btime as the new mEndTime.
	 */
	private void parseResult(byte[] bytes){
		String msg = "";
		if (isUseTcpChannel()) {
			msg = new String(bytes);
		} else {
			msg = decryptCloudResponse(bytes);
		}
		WxLog.d(TAG, "sync.debug " + msg);
		if(msg != null){
			try {
				JSONObject jsonObject = new JSONObject(msg);
				if(jsonObject != null){
					// The name of the return-code field differs between the TCP and HTTP channels.
					int retCode = jsonObject.getInt(CloudJsonNameConst.getRetCodeName(isUseTcpChannel()));
					
					if(retCode == 0){
						JSONObject resultObject = jsonObject.getJSONObject("result");
						String stat = resultObject.getString("stat");
						long btime = resultObject.getLong("btime");
						if("0".equals(stat)){
							try {
								mSyncEnv.setCloudIsOpened(false);
							} catch (RemoteException e) {
								WxLog.e("WxException", e.getMessage(), e);
							}
							onError(4, "漫游未开启，请开启漫游");
							return;
						}
						if("1".equals(stat)){
							try {
								mSyncEnv.setCloudIsOpened(true);
								mSyncEnv.setCloudGetQStatBTime(btime);
							} catch (RemoteException e) {
								WxLog.e("WxException", e.getMessage(), e);
							}
							boolean isValidPwd=false;
							try {
								isValidPwd=!TextUtils.isEmpty(mSyncEnv.getCloudQToken());
							} catch (RemoteException e) {
								WxLog.e("WxException", e.getMessage(), e);
							}
							if (isValidPwd) {
								// Example: btime 1000 with mStartTime 900 gives 1000 >= 900, so
								// the caller gets an empty list. With mStartTime 1200 the verified
								// fetch runs instead.
								this.mEndTime = Long.valueOf(btime);
								if (mEndTime >= mStartTime) {
									if(isTimeOut){
										return;
									}
									handler.removeCallbacks(mTimeOunt);
									if(mCallback != null){
										List<IMsg> messageList = new ArrayList<IMsg>();
										mCallback.onSuccess(messageList);
									}
									return;
								}
								syncMessages(true);
								return;
							}
							verifyPassword();
							return;
						}
					} else {
						// Handled codes (token refresh, verification, state query, no data) have
						// already moved the flow on, so parsing stops here.
						if(reponseError(retCode)){
							return;
						}
						// Unhandled failures for app id 2 are reported to TBS before falling
						// through to error 0.
						if(mAppId ==2){
							TBS.Ext.commitEvent(24207,0,msg,"0");
						}
					}
				}
				
			} catch (JSONException e) {
				
			} 
		}
		// Reached on JSON failures, unknown stat values and unhandled return codes.
		onError(0, "");

	}
	
	/**
	 * Runs VerifySyncPwdCallback over the same channel. Success starts the verified fetch;
	 * recoverable errors go through reponseError, and the others reach the caller.
	 */
	private void verifyPassword() {
		if(isTimeOut){
			return;
		}
		VerifySyncPwdCallback verifyCallback = new VerifySyncPwdCallback(mEgoAccount, mAppId, new IWxCallback() {
			
			@Override
			public void onSuccess(Object... results) {
				syncMessages(true);
			}
			
			@Override
			public void onProgress(int progress) {
				if(mCallback != null){
					mCallback.onProgress(progress);
				}
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				if(reponseError(errorCode)){
					return;
				}
				SyncMessageCallback.this.onError(errorCode, errorMessage);
			}
		}, "");
		verifyCallback.setUseTcpChannel(isUseTcpChannel());
		verifyCallback.request();
	}
	
	/**
	 * Returns true when the code was dealt with here. 51001 and 51003 refresh the token while the
	 * incremented mGetRctCntsTimes stays below 3, and fall through as unhandled after that. 51002
	 * re-verifies, 51004 re-queries the state, and 51000 ends with onSuccess(null, null), meaning
	 * there are no messages.
	 */
	private boolean reponseError(int resultCode){
		switch(resultCode){
		case 51001:
		case 51003:
			mGetRctCntsTimes++;
			if (mGetRctCntsTimes < 3) {
				getToken();
				return true;
			}
			break;
		case 51002:
			verifyPassword();
			return true;
		case 51004:
			openSyncState(true);
			return true;
		case 51000:// 没有消息数据
			if(isTimeOut){
				return true;
			}
			handler.removeCallbacks(mTimeOunt);
			if (mCallback != null) {
				mCallback.onSuccess(null,null);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Decrypts the history response and stops the perf timer. On retCode 0 it converts the result
	 * into messages and passes them, with the optional nextKey, to the caller.
	 */
	protected void parseCloudBinaryLogResponse(byte[] bytes){
		if (bytes != null) {
			String responseString = null;
			try {
				responseString = decryptCloudResponse(bytes);
				if (mPref != null)
					mPref.end();
				else
					WxLog.e(TAG, "mpref is null");
				WxLog.d(TAG, "sync.debug BinaryLogResponse " + responseString);
				JSONObject jsonResponse = new JSONObject(responseString);
				if (jsonResponse != null) {
					// 根据retCode区分返回结果，
					int retCode = jsonResponse.getInt(CloudJsonNameConst.getRetCodeName(isUseTcpChannel()));
					// 成功获得消息
					if (retCode == 0) {
						JSONObject result = jsonResponse.getJSONObject("result");
						if (result != null) {
							String nextKey = null;
							if (result.has("nextKey")) {
								nextKey = result.getString("nextKey");
							}
							List<IMsg> messageList = convertMessages(result);
							// Rechecked after conversion so that a timeout which fired meanwhile
							// suppresses the result.
							if(isTimeOut){
								return;
							}
							handler.removeCallbacks(mTimeOunt);
							if (mCallback != null) {
								mCallback.onSuccess(messageList, nextKey);
							}
							return;
						}
					} else {
						if(reponseError(retCode)){
							return;
						}
						// query the sync state once more before giving up
						if (retCode == 50006 || retCode == 51005) {
							if(!isParamErrorNotFirst){
								isParamErrorNotFirst = true;
								openSyncState(true);
							}
							else{
								onError(6, "");
							}
							return;
						}
						if (mAppId == 2) {
							TBS.Ext.commitEvent(24207, 0, responseString, "0");
						}
					}
				}
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
				if (!TextUtils.isEmpty(responseString) && mAppId == 2) {
					TBS.Ext.commitEvent(24207, 0, responseString, "0");
				}
			} catch (Exception ex) {
				WxLog.e("WxException", ex.getMessage(), ex);
				if (!TextUtils.isEmpty(responseString) && mAppId == 2) {
					TBS.Ext.commitEvent(24207, 0, responseString, "0");
				}
			}
		}
		// Reached on null bytes, exceptions and unhandled codes; ends with error 254.
		onError(254, "");
	}
	
	protected abstract List<IMsg> convertMessages(JSONObject jsonObject);
	
	/**
	 * Returns false when the range is already empty. A stored getQStat btime later than mEndTime
	 * moves mEndTime forward first, and validTimeZone then applies the 30-day limit.
	 */
	protected boolean validOpenTime() throws RemoteException{
		if (mSyncEnv.getCloudGetQStatBTime() > 0) {
			if (mSyncEnv.getCloudGetQStatBTime() > mEndTime) {
				this.mEndTime = mSyncEnv.getCloudGetQStatBTime();
			}
			if (mEndTime >= mStartTime) {
				return false;
			}
		}
		return validTimeZone();
	}
	
	protected boolean validTimeZone(){
		// Clamps mEndTime to no more than 30 days before server time. Example: a server time of
		// 3,000,000,000 ms is 3,000,000 s, and 30 days is 2,592,000 s, so an mEndTime of 100,000 s
		// becomes 408,000 s. The method returns true only if mEndTime is still below mStartTime.
		if (mEgoAccount.getServerTime() - 30 * 24 * 3600 * 1000L > mEndTime * 1000L) {
			this.mEndTime = mEgoAccount.getServerTime()/1000 - 30 * 24 * 3600;
		}
		if (mEndTime >= mStartTime) {
			return false;
		}
		return true;
	}

}
