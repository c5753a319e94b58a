/*
 * Builds and sends the cloud request that pulls a tribe's message history, either the paged log
 * query or the fast unread query, and turns the returned JSON into message objects. Each request
 * carries the actor, a seconds timestamp, the stored key and tokens, the time window and the tribe
 * id, then goes out over the TCP channel or over HTTP. With HTTP, a blocking call parses the reply
 * at once, while an async call hands this object to the channel as the callback that receives the
 * reply.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.os.RemoteException;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudPerfUtils;
import com.alibaba.mobileim.channel.cloud.itf.CloudTribeFastRequest;
import com.alibaba.mobileim.channel.cloud.itf.CloudTribeLogRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.List;

import org.json.JSONObject;

public class SyncTribeMessageCallback extends SyncMessageCallback {

	/**
	 * Tribe whose messages are queried; it is added to both request types.
	 */
	private long mTribeId;

	public SyncTribeMessageCallback(EgoAccount egoAccount, int count,
			IWxCallback callback, long tribeId, long start, long end,
			int bizType, String key, boolean useCache) {
		super(egoAccount, count, callback, start, end, bizType, key, useCache);
		mTribeId = tribeId;
	}

	@Override
	protected void syncMessages(boolean sync) {
		// Nothing is sent once the timeout flag is set.
		if (this.isTimeOut) {
			return;
		}
		CloudTribeLogRequest log = new CloudTribeLogRequest();
		String actor = getActor();
		// Server time in milliseconds is cut to whole seconds, so 5,250 ms gives 5. The same value
		// goes with the token, the password and the now field, so all three carry one timestamp.
		long now = mEgoAccount.getServerTime() / 1000;
		log.addActor(actor);
		log.addCount(mCount);
		// A RemoteException while reading the stored key or tokens is only logged. The request is
		// still sent, without the fields that were not added.
		try {
			log.addKey(mSyncEnv.getCloudUniqKey());
			log.addToken(mSyncEnv.getCloudToken(), now, actor);
			log.addPwd(mSyncEnv.getCloudQToken(), now, actor);
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		log.addBtime(mEndTime);
		log.addEtime(mStartTime);
		log.addNow(now);
		log.addTribeid(mTribeId);
		log.addOrder("1");
		// The paging key is sent only when one is held, so the first page goes out without it.
		if (mNextKey != null) {
			log.addNextkey(mNextKey);
		}
		WxLog.d(TAG, "dev.trace syncMessages tribe " + mTribeId);

		// Timing starts just before dispatch, and each call replaces any earlier tracker.
		mPref = new CloudPerfUtils("syncTribeMessages",
				this.isUseTcpChannel());
		mPref.begin();
		if (this.isUseTcpChannel()) {
			String postData = log.getRequestParamForTcpChannel();
			requestTcpChannel(postData);
		} else {

			if (sync) {
				// blocking request, the response is parsed right here
				byte[] ret = HttpChannel.getInstance().syncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/tribe/log",
						log.getParams());
				parseCloudBinaryLogResponse(ret);
			} else {
				HttpChannel.getInstance().asyncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/tribe/log",
						log.getParams(), this);
			}
		}

	}

	@Override
	protected void syncFastMessages(boolean sync) {
		if (this.isTimeOut) {
			return;
		}
		CloudTribeFastRequest fast = new CloudTribeFastRequest();
		String actor = getActor();
		long now = mEgoAccount.getServerTime() / 1000;
		fast.addActor(actor);
		fast.addNow(now);

		fast.addCount(mCount);
		// A count of zero or less falls back to 20 messages.
		if (mCount <= 0) {
			fast.addCount(20);
		} else {
			fast.addCount(mCount);
		}
		fast.addAutoflag("1");
		fast.addMode("unread");
		fast.addOrder("1");
		try {
			fast.addKey(mSyncEnv.getCloudUniqKey());
			fast.addToken(mSyncEnv.getCloudToken(), now, actor);
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}

		// If the time window fails the check, error 6 is reported and no request is sent.
		if (!validTimeZone()) {
			this.onError(6, "");
			return;
		}
		fast.addBtime(mEndTime);
		fast.addEtime(mStartTime);
		fast.addOptype("auto");
		fast.addOptype(1);
		fast.addTribeid(mTribeId);
		WxLog.d(TAG, "dev.trace syncFastMessages tribe " + mTribeId);

		mPref = new CloudPerfUtils("fastSyncTribeMessage",
				this.isUseTcpChannel());
		mPref.begin();
		
		if (this.isUseTcpChannel()) {
			String postData = fast.getRequestParamForTcpChannel();
			requestTcpChannel(postData);
		} else {
			if (sync) {
				// blocking request, the response is parsed right here
				byte[] ret = HttpChannel.getInstance().syncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/tribe/log/fast",
						fast.getParams());
				parseCloudBinaryLogResponse(ret);
			} else {

				HttpChannel.getInstance().asyncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/tribe/log/fast",
						fast.getParams(), this);
			}
		}
	}

	@Override
	protected List<IMsg> convertMessages(JSONObject jobj) {
		// No message id is passed to the parser.
		String msgid = null;
		List<IMsg> msgList = CloudChatSyncUtil.parseCloudMsgContent(jobj,mEgoAccount.getID(), msgid);
		return msgList;
	}

	@Override
	protected int getCommonCmd() {
		return 4104;
	}

}
