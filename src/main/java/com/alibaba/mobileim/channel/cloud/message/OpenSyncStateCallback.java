/*
 * Sends a request that turns cloud roaming on or off for the current account, then stores the
 * server's answer. internalRequest builds a CloudChgQStatRequest and sends it over the TCP
 * channel, as a blocking HTTP post, or as an async HTTP post that reports back through onSuccess.
 * Both HTTP paths end in parseResult, which updates the sync environment and either notifies the
 * caller's callback or reports an error.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.os.RemoteException;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudJsonNameConst;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.itf.CloudChgQStatRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.taobao.statistic.TBS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置漫游状态的回调
 *
 */
public class OpenSyncStateCallback extends CloudRequestCallback {

	private boolean mCloudState;
	
	public OpenSyncStateCallback(EgoAccount env, int appid, boolean bOpen, IWxCallback callback) {
		super(env, appid, callback);
		mCloudState = bOpen;
	}

	@Override
	protected int getCommonCmd() {
		return 8193;
	}

	@Override
	protected void internalRequest(boolean useTCPChannel) {
		String userid = getActor();
		// The server time divided by 1000 is used both as the request's now value and when signing
		// the token.
		long now = mEgoAccount.getServerTime() / 1000;
		CloudChgQStatRequest request = new CloudChgQStatRequest();
		request.addActor(userid);
		request.addNow(now);
		// A RemoteException while reading the token or key is only logged, and the request is
		// still sent without them.
		try {
			String token = mSyncEnv.getCloudToken();
			request.addToken(token, now, userid);
			request.addKey(mSyncEnv.getCloudUniqKey());
		} catch (RemoteException e) { 
            WxLog.e("WxException", e.getMessage(), e);
		}
		if(mCloudState){
			request.addStat(1); //1表示开通
		}
		else{
			request.addStat(0); //0表示未开通
		}
		if (isUseTcpChannel()) {
			requestTcpChannel(request.getRequestParamForTcpChannel());
		} else {
			// When true, this flag only selects a blocking HTTP post; when false, the post is
			// async and its result arrives in onSuccess.
			if (useTCPChannel) {// use http sync channel.
				byte[] resultByte = HttpChannel.getInstance().syncPostRequest(HttpChannel.getCloudBaseUrl()
						+ "imcloud/auth/chat/setQStat", request.getParams());
				parseResult(resultByte);
			} else
				HttpChannel.getInstance().asyncPostRequest(HttpChannel.getCloudBaseUrl() + "imcloud/auth/chat/setQStat",
						request.getParams(), this);
		}
	}

	@Override
	public void onSuccess(Object... arg0) {
		// Exactly one String argument is expected; anything else is reported as error 11.
		if(arg0 != null && arg0.length == 1){
			String msg = (String)arg0[0];
	        WxLog.v("myg", "获取漫游状态成功, msg = " + msg);
	        if(msg != null){
	        	parseResult(msg.getBytes());
	        }
	        else{
				onError(11, "");
	        }
		}
		else{
			onError(11, "");
		}
	}
	
	private void parseResult(byte[] response) {
			String result = decryptCloudResponse(response);
			if (result != null) {
				try {
					JSONObject resultObj = new JSONObject(result);
					if (resultObj != null) {
						// The name of the return-code key depends on which channel is in use.
						String retCodeKey = CloudJsonNameConst.getRetCodeName(isUseTcpChannel());
						int ret = resultObj.getInt(retCodeKey);
						if (ret == 0) {
							JSONObject respObj = resultObj.getJSONObject("result");
							String state = respObj.getString("stat");
							long btime = respObj.getLong("btime");
							// Any stat other than "1" is stored as closed, and the callback
							// receives a Boolean. A RemoteException while storing is logged, but
							// the callback still fires.
							if(state != null){
								try {
									if(state.equals("1")){
										mSyncEnv.setCloudIsOpened(true);
									}
									else{
										mSyncEnv.setCloudIsOpened(false);
									}
	                                mSyncEnv.setCloudGetQStatBTime(btime);
								} catch (RemoteException e) {
					                WxLog.e("WxException", e.getMessage(), e);
								}
								if(mCallback != null){
									mCallback.onSuccess(state.equals("1"));
								}
								return;
							}
						}
						else {
							// token失效时重新获取token，最多重试3次
							if ((ret == 51001 || ret == 51003) && ++mGetRctCntsTimes < 3) {
								getToken();
								return;
							}
							if (mAppId == 2) {
								TBS.Ext.commitEvent(24207, 0, result, "0");
							}
						}
					}
				} catch (JSONException e) {
	                WxLog.e("WxException", e.getMessage(), e);
				}
			}
			// Every path that does not return above ends here: a null decrypted response, a
			// missing field, a stat of null, or a non-zero code once retries are used up.
			onError(254, "");
	}
}
