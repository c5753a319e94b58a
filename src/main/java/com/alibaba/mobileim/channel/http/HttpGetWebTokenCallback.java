/*
 * Follows the same web-token flow as the download variant, but sends the GET through
 * HttpRequestGet.execute; the token is written into the caller's parameter map at construction and
 * rewritten before each request.
 */
package com.alibaba.mobileim.channel.http;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.Map;

public class HttpGetWebTokenCallback extends HttpWebTokenCallback {
	
	private String mUrl;
	private Map<String, String> mParams;
	
	public HttpGetWebTokenCallback(EgoAccount account, String url, Map<String, String> params,IWxCallback callback){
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
		byte[] result = new HttpRequestGet(mUrl, mParams, this).execute();
		// A retry started from onSuccess runs execute again and stores its bytes in mData, which
		// is returned instead of this first attempt's result.
		return mData!=null ? mData : result;
	}

	@Override
	protected String getURL() {
		return mUrl;
	}

}
