/*
 * Handles the reply to a cloud token request. It parses the JSON token payload and stores the uniq
 * key, the expiry, the token and the current time into the account environment. It then calls the
 * wrapped callback's onSuccess with no arguments. A missing result, an empty payload or bad JSON
 * all end in onError(255, "") on the wrapped callback.
 */
package com.alibaba.mobileim.channel.cloud.common;

import android.os.RemoteException;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetToken;
import com.alibaba.mobileim.channel.service.IEgoAccount;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取token之后回调
 */
class MyReqGetTokenNotify implements IWxCallback {
	
	private static final String TAG = MyReqGetTokenNotify.class.getSimpleName();

	private IWxCallback mWxCallback;
	private IEgoAccount mSyncEnv;

	MyReqGetTokenNotify(IWxCallback wxCallback, IEgoAccount syncEnv) {
		mWxCallback = wxCallback;
		mSyncEnv = syncEnv;
	}

	@Override
	public void onSuccess(Object... result) {

		ImRspGetToken t = null;
		if (result != null && result.length == 1) {
			// The single result is cast without a type check, so any other type throws
			// ClassCastException here.
			t = (ImRspGetToken) result[0];
		}

		// 输出返回结果
		if (t != null) {
			WxLog.d(TAG, "ReqGetToken retcode:" + t.getRetcode() + " type:" + t.getType());
		}

		// 获取失败，回调失败
		if (t == null) {
			onError(255, "");
			return;
		}

		String tokenJson = t.getToken();
		try {
			if (!TextUtils.isEmpty(tokenJson)) {
				JSONObject json = new JSONObject(tokenJson);
				if (null != json) {
					// getString and getLong throw JSONException when a key is missing. All three
					// keys must therefore be present, or control reaches onError(255, "").
					String uniqKey = json.getString("uniqkey");
					String token = json.getString("token");
					long expire = json.getLong("expire");

					if (mSyncEnv != null) {
						try {
							mSyncEnv.setCloudUniqKey(uniqKey);
							mSyncEnv.setCloudExpire(expire);
							mSyncEnv.setCloudToken(token);
							// The fetch time is the base that the expiry check adds the expiry
							// seconds to.
							mSyncEnv.setCloudTokenTime(System.currentTimeMillis());
						} catch (RemoteException e) {
							WxLog.e("WxException", e.getMessage(), e);
						}
					}
					
					if (mWxCallback != null) {
						// A RemoteException while storing is only logged, and success is still
						// reported.
						mWxCallback.onSuccess();
					}
					return;
				}
			}
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		// Reached for an empty payload or a JSON error. The expiry was parsed as a long and used
		// as seconds.
		onError(255, "");
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(int errCode, String desc) {
		if (mWxCallback != null) {
			mWxCallback.onError(errCode, desc);
		}
	}
}
