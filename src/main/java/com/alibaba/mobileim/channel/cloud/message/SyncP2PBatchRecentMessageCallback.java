/*
 * Fetches the latest messages for several peer conversations in one call, over TCP command 4106 or
 * the HTTP batchex endpoint. request() arms a 60-second main-thread timeout that sets mIsTimeOut
 * and reports error 0; later steps check the flag and stop. Each response is parsed according to
 * its channel. The uid, next key and messages of every item are collected into two maps keyed by
 * uid and delivered with a timestamp and the raw response length. Token errors retry through
 * getToken up to a limit.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudPerfUtils;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.common.CloudTcpChannelSocket;
import com.alibaba.mobileim.channel.cloud.itf.CloudGetRecentBatchMsgRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.WxLog;
import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncP2PBatchRecentMessageCallback extends CloudRequestCallback {

	/**
	 * Passed unchanged to the request's uid list.
	 */
	private Map<String, Long> mUidMap;
	private int mCount;
	/**
	 * Set by the timeout Runnable. Once it is true, internalRequest, onSuccess and both parsers
	 * return without calling back.
	 */
	private boolean mIsTimeOut;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable mTimeout = new Runnable() {
		
		@Override
		public void run() {
			mIsTimeOut = true;
			if(mCallback != null){
				mCallback.onError(0, "");
			}
		}
	};

	public SyncP2PBatchRecentMessageCallback(EgoAccount egoAccount, Map<String, Long> uidMp, int appId,
			int count, IWxCallback callback) {
		super(egoAccount, appId, callback);
		this.mUidMap = uidMp;
		this.mIsTimeOut = false;
		mCount = count;
	}

	@Override
	public void request() {
		handler.postDelayed(mTimeout, 60000);
		super.request();
	}

	/**
	 * Stops the perf timer started in internalRequest, then re-encodes a single non-null String
	 * result to bytes and parses it. Other result shapes end with error 0.
	 */
	@Override
	public void onSuccess(Object... results) {
		if(mIsTimeOut){
			return;
		}
		if (mPref != null) {
			mPref.end();
		}
		if (results != null && results.length == 1) {
			String json = (String) results[0];
			if (json != null) {
				parseResult(json.getBytes());
				return;
			}
			WxLog.d(TAG, json);
		}
		onError(0, "");
	}

	@Override
	protected int getCommonCmd() {
		return 4106;
	}

	@Override
	protected void internalRequest(boolean syncRequest) {
		if(mIsTimeOut){
			return;
		}
		mPref = new CloudPerfUtils("syncBatchP2pMessages",isUseTcpChannel());
		mPref.begin();
		// TCP requests carry only the actor, count and uids; the HTTP form adds the server time in
		// seconds, the signed token and the unique key.
		if (isUseTcpChannel()) {
			CloudGetRecentBatchMsgRequest request = new CloudGetRecentBatchMsgRequest();
			request.addActor(getActor());
			request.addCount(mCount);
			request.addUids(mUidMap);
			CloudTcpChannelSocket.request(mEgoAccount, this, getCommonCmd(), request.getRequestParamForTcpChannel());
		} else {
			CloudGetRecentBatchMsgRequest request = new CloudGetRecentBatchMsgRequest();
			String actor = getActor();
			long now = mEgoAccount.getServerTime() / 1000;
			request.addActor(actor);
			request.addNow(now);
			request.addCount(mCount);
			request.addUids(mUidMap);
			try {
				request.addToken(mSyncEnv.getCloudToken(), now, actor);
				request.addKey(mSyncEnv.getCloudUniqKey());
			} catch (RemoteException e) {
				WxLog.e("WxSdk", e.getMessage(), e);
			}
			// True blocks on the HTTP post and parses here; false hands the body to this object's
			// onSuccess.
			if (syncRequest) {
				byte[] response = HttpChannel.getInstance().syncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/chat/log/batchex", request.getParams());
				parseResult(response);
			} else {
				HttpChannel.getInstance().asyncPostRequest(HttpChannel.getCloudBaseUrl() + "imcloud/chat/log/batchex",
						request.getParams(), this);

			}
		}
	}
	
	/**
	 * TCP bodies are plain JSON with a code field and items that carry next_key. The timestamp
	 * delivered to the caller is the current server time in seconds.
	 */
	private void parseTcpResult(byte[] bytes){
		if(mIsTimeOut){
			return;
		}
		try {
			// The raw byte length is passed to the caller alongside the maps.
			int len = bytes.length;
			String msg = new String(bytes);
			WxLog.d(TAG, "sync.debug " + msg);
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject == null) {
				return;
			}
			int code = jsonObject.getInt("code");
			if (code == 0) {
				Map<String, List<IMsg>> msgMap = new HashMap<String, List<IMsg>>();
				Map<String, String> nextKeyMap = new HashMap<String, String>();
				JSONObject resultObject = jsonObject.getJSONObject("result");
				String yWUserId = mEgoAccount.getID();
				JSONArray itemArray = resultObject.getJSONArray("items");
				int len2 = itemArray.length();
				for (int i = 0; i < len2; i++) {
					JSONObject jsonObject2 = itemArray.optJSONObject(i);
					String uid = jsonObject2.getString("uid");
					String nextKey = jsonObject2.getString("next_key");
					List<IMsg> list = CloudChatSyncUtil.parseCloudRecentMsgContent(jsonObject2, yWUserId, uid);
					// A repeated uid overwrites the earlier list and next key.
					msgMap.put(uid, list);
					nextKeyMap.put(uid, nextKey);
				}
				// Rechecked after parsing so that a timeout which fired meanwhile suppresses the
				// result.
				if(mIsTimeOut){
					return;
				}
				handler.removeCallbacks(mTimeout);
				long now = mEgoAccount.getServerTime() / 1000;
				mCallback.onSuccess(now, msgMap, nextKeyMap, len);
			} else {
				// Only unhandled codes report an error; when a token refresh has started, this
				// returns silently.
				if (!reponseError(code)) {
					onError();
					if(mAppId==2){
						TBS.Ext.commitEvent(24207,0,msg,"0");
					}
				}
			}
		} catch (JSONException e) {
			onError();
		} catch (Exception e) {
			onError();
		}
	}

	/**
	 * HTTP bodies are decrypted first and use retCode, msgs and nextKey. The timestamp, and the
	 * actor used for message ownership, come from the response itself.
	 */
	private void parseHttpResult(byte[] bytes) {
		if(mIsTimeOut){
			return;
		}
		int len = bytes.length;
		String msg = decryptCloudResponse(bytes);
		WxLog.d(TAG, "sync.debug " + msg);
		if (msg != null) {
			try {
				JSONObject jsonObject = new JSONObject(msg);
				if (jsonObject == null) {
					return;
				}
				int resultCode;
				resultCode = jsonObject.getInt("retCode");
				if (resultCode == 0) {
					Map<String, List<IMsg>> msgMap = new HashMap<String, List<IMsg>>();
					Map<String, String> nextKeyMap = new HashMap<String, String>();
					JSONObject resultObject = jsonObject.getJSONObject("result");
					long timeStamp = resultObject.getLong("timestamp");
					String yWUserId = resultObject.getString("actor");
					JSONArray itemArray = resultObject.getJSONArray("msgs");
					int len2 = itemArray.length();
					for (int i = 0; i < len2; i++) {
						JSONObject jsonObject2 = itemArray.optJSONObject(i);
						String uid = jsonObject2.getString("uid");
						String nextKey = jsonObject2.getString("nextKey");
						List<IMsg> list = CloudChatSyncUtil.parseCloudRecentMsgContent(jsonObject2, yWUserId, uid);
						msgMap.put(uid, list);
						nextKeyMap.put(uid, nextKey);
					}
					if(mIsTimeOut){
						return;
					}
					handler.removeCallbacks(mTimeout);
					mCallback.onSuccess(timeStamp, msgMap, nextKeyMap, len);
				} else {
					if (!reponseError(resultCode)) {
						onError();
						if(mAppId==2){
							TBS.Ext.commitEvent(24207,0,msg,"0");
						}
					}
				}
			} catch (JSONException e) {
				onError();
			} catch (Exception e) {
				onError();
			}
		}
	}

	private void parseResult(byte[] bytes) {
		if (isUseTcpChannel()) {
			parseTcpResult(bytes);
		} else {
			parseHttpResult(bytes);
		}
	}

	/**
	 * Clears the timeout and reports error 0 with a null message. It does not check mIsTimeOut;
	 * its callers check the flag on entry.
	 */
	private void onError() {
		handler.removeCallbacks(mTimeout);
		mCallback.onError(0, null);
	}

	/**
	 * Only 51001 and 51003 are handled: the token is refreshed while the incremented
	 * mGetRctCntsTimes stays below 3. Any other code, or reaching that limit, returns false so
	 * that the caller reports an error.
	 */
	private boolean reponseError(int resultCode) {
		switch (resultCode) {
		case 51001:
		case 51003:
			mGetRctCntsTimes++;
			if (mGetRctCntsTimes < 3) {
				getToken();
				return true;
			}
		}
		return false;
	}

}
