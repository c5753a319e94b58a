/*
 * Sends a POST whose parameters are signed with the account's sign key and token, using the
 * signToken type when the token must be refreshed.
 */
package com.alibaba.mobileim.channel.http;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;

import java.util.Map;

public class HttpPostSignWebTokenCallback extends HttpWebTokenCallback{
	private Map<String, String> mParams;
	private String mUrl;

	public HttpPostSignWebTokenCallback(EgoAccount account,String url, Map<String, String> params,IWxCallback callback) {
		super(account,WXType.WXAppTokenType.signToken,callback);
		mParams = params;
		mUrl = url;
	}

	@Override
	protected byte[] execute() {
		if(mAccount!=null){
			// Signing here, rather than in the constructor, means a retry after a token refresh
			// re-signs with the new key; with no account the parameters go out unsigned.
			mParams = WXUtil.getSignedHttpParam(mAccount, mParams);
		}
		byte[] result = new HttpRequestPost(mParams, null, this, mUrl).execute();
		return mData!=null ? mData : result;
	}

	@Override
	protected String getURL() {
		return mUrl;
	}

}
