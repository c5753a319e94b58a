/*
 * Base callback that sits between an HTTP request and the caller's IWxCallback and inspects JSON
 * replies for token expiry. A code of 200 or 0 passes through, while 410 under code, or 1 under
 * retCode, triggers one retry: the token is refreshed over SocketChannel under a per-type
 * WXGetWebTokenLock, and the subclass execute runs again with its result kept in mData. Subclasses
 * build and send the request in execute and return mData in preference to their own result. An
 * empty or unparsable reply becomes error 11, and a second expiry becomes error 255.
 */
package com.alibaba.mobileim.channel.http;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.ImRspGetToken;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

abstract class HttpWebTokenCallback implements IWxCallback, Runnable {
	protected static final String TAG = HttpWebTokenCallback.class
			.getSimpleName();
	protected EgoAccount mAccount;
	private IWxCallback mCallback;
	/**
	 * Set only by retry; holds the second attempt's bytes so that the first execute call can
	 * return them.
	 */
	protected byte[] mData;
	private WXType.WXAppTokenType mTokenType;
	/**
	 * Limits each instance to one retry; it is set even when the token fetch failed or was
	 * interrupted.
	 */
	private boolean isRetry;
	private WXGetWebTokenLock mLock;
	private static final int TokenExpireError=410;

	protected HttpWebTokenCallback(EgoAccount account, WXType.WXAppTokenType tokenType, IWxCallback callback) {
		mAccount = account;
		mCallback = callback;
		mTokenType = tokenType;
		mLock = WXGetWebTokenLock.getWXGetWebTokenLock(mTokenType);
	}

	@Override
	public void onSuccess(Object... oj) {
		// With no caller callback the reply is ignored entirely, including expiry codes, so no
		// retry happens.
		if (mCallback != null) {
			if (oj != null && oj.length == 1) {
				String result = (String) oj[0];
				WxLog.i(TAG, getURL() + "  result:" + result);
				if (TextUtils.isEmpty(result)) {
					onError(11, "");
				} else {
					try {
						JSONObject reObject = new JSONObject(result);
						if (reObject != null) {
							if (reObject.has("code")) {
								int code = reObject.getInt("code");
								if (200 == code || 0 == code) {
									mCallback.onSuccess(result);
								} else if (TokenExpireError == code) {//Token过期或签名失败
									retry();
								} else {
									onError(code,
											reObject.getString("msg"));
								}
							} else if (reObject.has("retCode")) {
								int code = reObject.getInt("retCode");
								if (0 == code || 200 == code) {
									mCallback.onSuccess(result);
								} else if (1 == code) {//Token过期或签名失败
									retry();
								} else {
									onError(code,
											reObject.getString("msg"));
								}
							} else {
								mCallback.onSuccess(result);
							}

						} else {
							onError(11,
									"");
						}
					} catch (JSONException e) {
						WxLog.w(TAG, e);
						onError(11, "");
					}
				}

			} else {
				onError(11, "");
			}
		}
	}

	protected void retry() {
		if(isRetry){
			onError(255, "");
		}else{
			try {
				// When doWait returns true, this instance asks for a new token of its type and
				// blocks until WXGetWebTokenCallback calls doNotifyAll; otherwise it goes straight
				// to the second request.
				if (mLock.doWait()) {
					WxLog.d("HttpWebTokenCallback", "ReqGetToken retry:"+getURL());
					SocketChannel.getInstance().getAppToken(mAccount,new WXGetWebTokenCallback(),mTokenType,
							10, null);
					mLock.waitForNotify();
				}
			} catch (InterruptedException exception) {
				WxLog.w(TAG, exception);
				WxLog.e("WxException",exception.getMessage(),exception);
			}
			isRetry = true;
			// The second execute runs on this thread inside the first request's callback and reads
			// the token the refresh just stored.
			mData = execute();
		}
	}
	
	@Override
	public void onError(int code, String info) {
		if (mCallback != null) {
			mCallback.onError(code, info);
		}
	}

	@Override
	public void onProgress(int progress) {
		if (mCallback != null) {
			mCallback.onProgress(progress);
		}
	}
	
	private class WXGetWebTokenCallback implements IWxCallback{

		@Override
		public void onSuccess(Object... msgs) {
			if (msgs != null && msgs.length == 1) {
				ImRspGetToken reqGetToken = (ImRspGetToken) msgs[0];
				if (reqGetToken != null) {
					WxLog.d("HttpWebTokenCallback", "ReqGetToken retcode:"+reqGetToken.getRetcode()+" type:"+reqGetToken.getType());
				}
				if (reqGetToken != null) {
					String respMessage = reqGetToken.getToken();
					if (!TextUtils.isEmpty(respMessage)) {
						try {
							String token="";
							String uniqKey="";
							int expirePeriod=0;
							JSONObject js = new JSONObject(respMessage);
							if (js != null) {
								if (js.has("wx_web_token")) {
									token = js.getString("wx_web_token");
									// expire is optional, and optInt gives 0 when it is absent;
									// the stored expiry then equals the current server time, so
									// the getter already treats the token as expired.
									expirePeriod = js.optInt("expire");
									HttpTokenManager.getInstance()
											.setWxWebToken(mAccount, token,
													expirePeriod);
								}else if (js.has("uniqkey") && js.has("token") && mAccount!=null) {
									uniqKey = js.optString("uniqkey");
									token = js.optString("token");
									expirePeriod = js.optInt("expire");
									HttpTokenManager.getInstance().setSignKeyAndToken(mAccount,uniqKey,token,expirePeriod);
								}
							}
						} catch (JSONException e) {
							WxLog.e("WxException",e.getMessage(),e);
						}

					}
				} 
			} 
			// Notifying runs on every success path, including empty or unparsable replies, so a
			// thread waiting in retry is always released.
			try {
				mLock.doNotifyAll();
				
			} catch (InterruptedException e) {
				WxLog.e("WxException",e.getMessage(),e);
			}

		}

		@Override
		public void onError(int code, String info) {
			WxLog.d("HttpWebTokenCallback", "ReqGetToken onError:"+code+" "+info);
			// Errors also release waiters; retry then runs the request again with whatever token
			// is cached.
			try {
				mLock.doNotifyAll();
				
			} catch (InterruptedException e) {
				WxLog.e("WxException",e.getMessage(),e);
			}
		}

		@Override
		public void onProgress(int progress) {
			
		}
		
	}

	
	@Override
	public void run() {
		execute();
	}
	
	protected abstract byte[] execute();

	protected abstract String getURL();

}
