/*
 * Asks the cloud service to check a sync password. When the service answers with a token, the
 * token is stored in the sync environment and success is reported to the caller's callback.
 * internalRequest builds the request and sends it over TCP or HTTP. Replies reach parseResult
 * directly on the blocking path, or through onSuccess, and parseResult maps server codes onto the
 * callback's error codes.
 */
package com.alibaba.mobileim.channel.cloud.message;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.cloud.common.CloudJsonNameConst;
import com.alibaba.mobileim.channel.cloud.common.CloudRequestCallback;
import com.alibaba.mobileim.channel.cloud.itf.CloudAuthQPwdRequest;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;
import com.taobao.statistic.TBS;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifySyncPwdCallback extends CloudRequestCallback {
	private String mPwd;

	public VerifySyncPwdCallback(EgoAccount egoAccount, int bizType,
			IWxCallback callback, String pwd) {
		super(egoAccount, bizType, callback);
		mPwd = pwd;
	}

	@Override
	public void onSuccess(Object... retObjects) {
		// Only a single non-null String result is accepted, and its bytes go to the same parser as
		// the blocking path. Anything else is reported as error 11.
		if (retObjects != null && retObjects.length == 1 && retObjects[0] != null) {
			String ret2 = (String) retObjects[0];
			if (ret2 != null) {
				byte[] ret = ret2.getBytes();
				parseResult(ret);
				return;
			}
		}
		this.onError(11, "");
	}

	@Override
	protected void internalRequest(boolean sync) {
		CloudAuthQPwdRequest qpwd = new CloudAuthQPwdRequest();
		String actor = this.getActor();
		long now = mEgoAccount.getServerTime()/1000;
		// A null password becomes an empty string, so the password field gets a non-null value.
		if (TextUtils.isEmpty(mPwd)) {
			mPwd = "";
		}
		String uniqKey = null;
		try {
			uniqKey = mSyncEnv.getCloudUniqKey();
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		// If the key cannot be read or is empty, the fixed placeholder key is sent instead.
		if (TextUtils.isEmpty(uniqKey)) {
			uniqKey = "uniqkey";
		}
		qpwd.addActor(actor);
		qpwd.addNow(now);
		qpwd.addQpwd(now, actor, mPwd);
		qpwd.addKey(uniqKey);
		try {
			qpwd.addToken(mSyncEnv.getCloudToken(), now, actor);
		} catch (RemoteException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		
		if (this.isUseTcpChannel()) {
			String postData = qpwd.getRequestParamForTcpChannel();
			requestTcpChannel(postData);
		}else{
			
			if (sync) {
				// blocking request, the response is parsed right here
				byte[] ret = HttpChannel.getInstance().syncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/auth/chat/authQPwd",
						qpwd.getParams());
				parseResult(ret);
			} else {
				HttpChannel.getInstance().asyncPostRequest(
						HttpChannel.getCloudBaseUrl() + "imcloud/auth/chat/authQPwd",
						qpwd.getParams(), this);
			}
		}

	}

	private void parseResult(byte[] data) {
		String str = this.decryptCloudResponse(data);

		if (str != null) {
			try {
				JSONObject jobj = new JSONObject(str);
				if (jobj != null) {
					// The name of the return-code field depends on whether the TCP channel is in
					// use.
					int retcode = jobj.getInt(CloudJsonNameConst.getRetCodeName(this.isUseTcpChannel()));
					if (retcode == 0) {
						JSONObject tmp = jobj.getJSONObject("result");
						// A missing result object or token throws JSONException and ends in error
						// 254. A present but empty token also falls through to error 254.
						String token = tmp.getString("token");
						if (!TextUtils.isEmpty(token)) {
							try {
								mSyncEnv.setCloudQToken(token);
							} catch (RemoteException e) {
								WxLog.e("WxException", e.getMessage(), e);
							}
							if (mCallback != null) {

								mCallback.onSuccess();
							}
							return;
						}
					} else {
						// Any nonzero code ends the call here: 51004 maps to error 4 and every
						// other code to error 5.
						if (mCallback != null) {
							// 51004: the server reports no sync password set
							if (retcode == 51004) {
								mCallback.onError(4, "");
							} else {
								mCallback.onError(5, "");
							}
						}
						// For app id 2, the raw failing response is also sent as a statistics
						// event.
						if (mAppId == 2) {
							TBS.Ext.commitEvent(24207, Integer.valueOf(0), str,
									"0");
						}
						return;
					}
				}
			} catch (JSONException e) {
				WxLog.e("WxException", e.getMessage(), e);
			}
		}
		// This is reached for an undecryptable reply, a JSON error, or a success code with an
		// empty token.
		this.onError(254, "");

	}

	@Override
	protected int getCommonCmd() {
		return 8195;
	}
}
