/*
 * Static entry points only. getAuthCaptcha sends an HTTP GET for the captcha to the wxapi domain.
 * authCheckCode relays through SocketChannel and turns the raw socket answer into either a plain
 * success or an error code for the caller.
 */
package com.alibaba.mobileim.channel.helper;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.itf.mimsc.MiscRspGetRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Check code asked for by the server before a user's message goes on (the need_auth_check notice
 * names the check by its session id): fetches the check's captcha, and sends the code typed in
 * through the socket's authcode_check request (SocketChannel.verifyCheckCode).
 */
public class AuthCheckHelper {

    /**
     * Appended to HttpChannel's wxapi domain and followed by a ?; the userId travels in the params
     * map.
     */
    private static final String GET_CAPTCHA_PATH = "api/authcheck/getCaptcha.json";
    /** seconds the check request may take */
    private static final int TIMEOUT = 10;

    /**
     * Private, as the class holds only static methods.
     */
    private AuthCheckHelper() {
    }

    /** The raw JSON answer (the captcha image's address) goes to the callback. */
    public static void getAuthCaptcha(String userid, IWxCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userid);
        HttpChannel.getInstance().asyncGetRequest(HttpChannel.getWxapiDomain() + GET_CAPTCHA_PATH + "?", params, callback);
    }

    /**
     * userid is the check's session id; the request has no field for the screen metrics. A
     * refused code is an error with the server's retcode.
     */
    public static void authCheckCode(EgoAccount account, String userid, String authcode, float screenWidth,
            float screenHeight, float screenDensity, float scaledTouchSlop, final IWxCallback callback) {
        // The anonymous wrapper converts the socket's raw result. When callback is null, every
        // outcome is dropped.
        SocketChannel.getInstance().verifyCheckCode(account, new IWxCallback() {
            @Override
            public void onSuccess(Object... result) {
                if (callback == null) {
                    return;
                }
                // as SocketChannel's other MiscReqGetRequest calls: no answer object is code 0
                if (result == null || result.length != 1 || !(result[0] instanceof MiscRspGetRequest)) {
                    callback.onError(0, "");
                    return;
                }
                MiscRspGetRequest rsp = (MiscRspGetRequest) result[0];
                // Retcode 0 means the code was accepted, and onSuccess then carries no values. Any
                // other retcode, such as 3, arrives as onError(3, "").
                if (rsp.getRetcode() == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(rsp.getRetcode(), "");
                }
            }

            @Override
            public void onError(int code, String info) {
                if (callback != null) {
                    callback.onError(code, info);
                }
            }

            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        }, userid, authcode, TIMEOUT);
    }
}
