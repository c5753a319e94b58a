/*
 * Posts form parameters and optional file parameters with the account's web token, and retries
 * once when the server answers 400 or 410.
 */
package com.alibaba.mobileim.channel.http;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.Map;

public final class HttpPostWebTokenCallback extends HttpWebTokenCallback {
	private Map<String, String> mParams;
	private Map<String, String> mFileParams;
	private String mUrl;

    public HttpPostWebTokenCallback(EgoAccount account, String url,
                                    Map<String, String> params, IWxCallback callback) {
        this(account, url, params, null, callback);
    }
            
	public HttpPostWebTokenCallback(EgoAccount account, String url, Map<String, String> params,Map<String, String> fileParams, IWxCallback callback) {
		super(account, WXType.WXAppTokenType.webToken, callback);

		mParams = params;
		mFileParams = fileParams;
		mUrl = url;
		
		// params must not be null; a missing or empty token is set to wrongWebToken so the field
		// is always sent, and execute overwrites it when an account exists.
		if(TextUtils.isEmpty((String)mParams.get("wx_web_token"))){
			mParams.put("wx_web_token", "wrongWebToken");
		}
	}

	@Override
	protected byte[] execute() {
		if (mAccount != null) {
			String token = HttpTokenManager.getInstance().getWxWebToken(mAccount);
			mParams.put("wx_web_token", token);
		}
		byte[] result = new HttpRequestPost(mParams ,mFileParams, this, mUrl).execute();
		return mData != null ? mData : result;
	}

	@Override
	protected String getURL() {
		return mUrl;
	}
	@Override
	public void onError(int errorCode, String errorMsg) {
		// 400 and 410 are treated as an expired token and go to retry instead of the caller; if
		// the retry was already used, retry reports 255, which falls through to the caller here.
		if(400==errorCode || 410==errorCode){
			retry();
			WxLog.d(TAG, "token expiress, start retry.");
		}else{
			super.onError(errorCode, errorMsg);
		}
	}

	

}
