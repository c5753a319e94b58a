package com.alibaba.mobileim.channel.helper;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.http.HttpPostWebTokenCallback;
import com.alibaba.mobileim.channel.http.HttpTokenManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Captcha check asked for by the server before a user may go on: fetches a captcha for a user
 * and sends the code typed in, with the screen metrics of the device it was typed on. The raw
 * JSON answers go to the callbacks.
 */
public class AuthCheckHelper {

    private static final String GET_CAPTCHA_PATH = "api/authcheck/getCaptcha.json";
    private static final String CHECK_CODE_PATH = "api/authcheck/checkCode.json";

    private AuthCheckHelper() {
    }

    public static void getAuthCaptcha(String userid, IWxCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userid);
        HttpChannel.getInstance().asyncGetRequest(HttpChannel.getWxapiDomain() + GET_CAPTCHA_PATH + "?", params, callback);
    }

    public static void authCheckCode(EgoAccount account, String userid, String authcode, float screenWidth,
            float screenHeight, float screenDensity, float scaledTouchSlop, IWxCallback callback) {
        String url = HttpChannel.getWxapiDomain() + CHECK_CODE_PATH;
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", account.getEgoId());
        params.put("userId", userid);
        params.put("authcode", authcode);
        params.put("screenwidth", String.valueOf(screenWidth));
        params.put("screenheight", String.valueOf(screenHeight));
        params.put("screendensity", String.valueOf(screenDensity));
        params.put("scaledtouchslop", String.valueOf(scaledTouchSlop));
        params.put("wx_web_token", HttpTokenManager.getInstance().getWxWebToken(account));
        HttpPostWebTokenCallback callBack = new HttpPostWebTokenCallback(account, url, params, callback);
        HttpChannel.getInstance().asyncPostRequest(url, params, callBack);
    }
}
