/*
 * Static entry points that forward captcha requests and code checks to AuthCheckHelper; the code
 * check takes its context from a logged-in account.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.helper.AuthCheckHelper;

public class YWAuthCheckHelper {
	/**
	 * 获得验证码
	 * @param userid
	 */
	public static void getAuthCaptcha(final String userid,final IWxCallback callback){
		AuthCheckHelper.getAuthCaptcha(userid,callback);
	}
	
	/**
	 * 发送验证码
	 * @param ywaccount
	 * @param userid
	 * @param authcode
	 * @param authCheckCallBack
	 */
	public static void authCheckCode(final YWAccount ywaccount,final String userid,final String authcode,final float screenwidth,final float screenheight,final float screendencity,final float scaledTouchSlop,final IWxCallback authCheckCallBack){
		// A null account counts as not logged in, so the check is skipped and any callback gets
		// error code 2; with no callback the call does nothing.
		if(ywaccount!=null ){
			AuthCheckHelper.authCheckCode(ywaccount.getWxAccount().getWXContext(),userid,authcode,screenwidth,screenheight,screendencity,scaledTouchSlop,authCheckCallBack);
		}else if(authCheckCallBack!=null){
			authCheckCallBack.onError(2, "账号未登录");
		}
	}

}
