/*
 * Peer-to-peer history fetch. It builds one binary-log request for the conversation with mUserId,
 * signs it with the stored qtoken, token and unique key, and sends it over TCP (command 4098) or
 * HTTP. The normal and fast variants differ only in perf label, the opType flag and the HTTP path,
 * which subclasses may override. Responses return through the shared parser, where convertMessages
 * turns the result JSON into messages for this account and peer.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.os.RemoteException;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudPerfUtils;
import com.alibaba.mobileim.channel.cloud.itf.CloudBinaryLogRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.List;

import org.json.JSONObject;

public class SyncP2PMessageCallback extends SyncMessageCallback {
	
	/**
	 * Peer id; it is converted with hupanIdToTbId before being sent and is used as the peer when
	 * converting messages.
	 */
	private String mUserId;

	public SyncP2PMessageCallback(EgoAccount ego, int appId,
			IWxCallback callback, String userId, long startTime, long endTime,
			int count, String nextKey, boolean needVerify) {
		super(ego, appId, callback, startTime, endTime, count, nextKey, needVerify);
		this.mUserId = userId;
	}

	@Override
	protected void syncMessages(boolean syncRequest) {
		mPref = new CloudPerfUtils("syncP2pMessages",isUseTcpChannel());
		mPref.begin();
		syncMessagesImpl(syncRequest, false);
	}
	
	protected String getSyncMessagePath(){
		return "imcloud/chat/log/binaryex";
	}
	
	@Override
	protected void syncFastMessages(boolean syncRequest) {
		mPref = new CloudPerfUtils("syncFastP2pMessages",isUseTcpChannel());
		mPref.begin();
		syncMessagesImpl(syncRequest, true);
	}
	
	private void syncMessagesImpl(boolean syncRequest, boolean isFast){
		if(isTimeOut){
			return;
		}
		CloudBinaryLogRequest cloudRequest = new CloudBinaryLogRequest();
		String actor = getActor();
		long now = mEgoAccount.getServerTime()/1000;
		String tbId = AccountUtils.hupanIdToTbId(mUserId);
		cloudRequest.addActor(actor);
		cloudRequest.addUid(tbId);
		try {
			
			cloudRequest.addPwd(mSyncEnv.getCloudQToken(), now, actor);
			cloudRequest.addKey(mSyncEnv.getCloudUniqKey());
			cloudRequest.addToken(mSyncEnv.getCloudToken(), now, actor);
		} catch (RemoteException e) {
			WxLog.e("WxSdk", e.getMessage(), e);
		}
		cloudRequest.addCount(mCount);
		// Order "1", with btime = mEndTime and etime = mStartTime, sets the window; mNextKey
		// continues from a previous page.
		cloudRequest.addOrder("1");
		cloudRequest.addNow(now);
		cloudRequest.addBtime(mEndTime);
		cloudRequest.addEtime(mStartTime);
		// A null key removes the parameter instead of sending it.
		if(mNextKey == null){
			cloudRequest.removeNextKey();
		} else {
			cloudRequest.addNextkey(mNextKey);
		}
		if (isFast) {
			// opType 1 marks the fast request.
			cloudRequest.addopType(1);
		}
		if(isUseTcpChannel()){
			requestTcpChannel(cloudRequest.getRequestParamForTcpChannel());
		}else{
			// The HTTP path comes from the overridable path methods.
			String url = HttpChannel.getCloudBaseUrl() + (isFast ? getSyncFastMessagePath() : getSyncMessagePath());
			// A blocking post parses here and returns; otherwise this object's onSuccess receives
			// the body.
			if(syncRequest){
				byte[] response = HttpChannel.getInstance().syncPostRequest(url, cloudRequest.getParams());
				parseCloudBinaryLogResponse(response);
				return;
			}
			HttpChannel.getInstance().asyncPostRequest(url, cloudRequest.getParams(), this);
		}
	}
	
	protected String getSyncFastMessagePath() {
		return "imcloud/chat/log/binary/fast";
	}
	
	@Override
	protected List<IMsg> convertMessages(JSONObject jsonObject){
		// Converts the result for the current account and mUserId, which is the group id in the
		// group subclass.
		return CloudChatSyncUtil.parseCloudMsgContent(jsonObject, mEgoAccount.getID(), mUserId);
	}
	
	@Override
	protected int getCommonCmd() {
		return 4098;
	}

}
