/*
 * Runs an HTTP GET download for an account and sends its web token as the wx_web_token entry in
 * the caller's own parameter map. The constructor seeds the token, and execute reads it again just
 * before sending, so a token refreshed by a retry is used on the second pass.
 */
package com.alibaba.mobileim.channel.http;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.Map;

public class HttpDownloadWebTokenCallback extends HttpWebTokenCallback {
	
	private String mUrl;
	private Map<String, String> mParams;
	
	public HttpDownloadWebTokenCallback(EgoAccount account, String url, Map<String, String> params,IWxCallback callback){
		super(account, WXType.WXAppTokenType.webToken,callback);
		mUrl = url;
		mParams = params;
		if(mAccount!=null){
			
			String token = HttpTokenManager.getInstance().getWxWebToken(mAccount);
			if(TextUtils.isEmpty(token)){
				mParams.put("wx_web_token", "wrongWebToken");
			}else{
				mParams.put("wx_web_token", token);
			}
		}
	}

	@Override
	public byte[] execute() {
		if(mAccount!=null){
			String wxWebToken = HttpTokenManager.getInstance().getWxWebToken(mAccount);
			mParams.put("wx_web_token", wxWebToken);
		}
		byte[] result = new HttpRequestGet(mUrl, mParams, this).requestResource();
		// If a token retry ran during the request, mData holds the retried response and replaces
		// this first result.
		return mData!=null ? mData : result;
	}

	@Override
	protected String getURL() {
		return mUrl;
	}

}
