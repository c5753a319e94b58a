/*
 * Login and logout result codes with Chinese descriptions; getErrorDescription first asks the
 * parent class and uses its text if non-empty, otherwise it falls back to the local switch.
 */
package com.alibaba.mobileim.login;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.constant.WXConstant;

/**
 * 登录相关的错误码
 *
 */
public class YWLoginCode extends WXConstant.LOGONTYPE {

    /**
     * Shares the value 0 with LOGOFF_OK, so a code of 0 cannot tell a login result from a logout
     * result.
     */
    public static final int LOGON_OK = 0;

    /**
     * 退出成功
     */
    public static final int LOGOFF_OK = 0;

    /**
     * 用户不存在
     */
    public static final int LOGON_FAIL_INVALIDUSER = 1;

    /**
     * 密码错误
     */
    public static final int LOGON_FAIL_INVALIDPWD = 2;

    /**
     * 被系统禁止登录
     */
    public static final int LOGON_FAIL_SYSBLOCK = 3;

    public static final int LOGON_FAIL_OLD_VERSION = 34;//版本过老

    /*
     * 错误码定义
     */
    public static final int LOGON_FAIL_TIME_OUT = -2;

    /**
     * 被踢
     */
    public static final int LOGON_FAIL_KICKOFF = -3;

    public static final int LOGON_FAIL_ALREADY_LOGININ = -4;

    public static final int LOGON_FAIL_UNKNOWN = -255;

    public static final int LOGON_FAIL_NOT_FIT_SERVER = 37;// 错服务器

    public static final int LOGON_FAIL_DISABLE_APPKEY = -251;// appkey不集成在服务器上的错误(登陆时)

    public static String getErrorDescription(int code) {
        // The parent's text wins for any code it describes, so the local cases only apply to codes
        // it leaves empty.
        String errorDescription = WXConstant.LOGONTYPE.getErrorDescription(code);
        if (!TextUtils.isEmpty(errorDescription)) {
            return errorDescription;
        }
        // For example, -3 yields the kickoff text and 34 the old-version text, unless the parent
        // already described them.
        switch (code) {
            case LOGON_FAIL_INVALIDUSER:
            	errorDescription = "用户不存在";
                break;
            case LOGON_FAIL_INVALIDPWD:
            	errorDescription = "密码错误";
                break;
            case LOGON_FAIL_SYSBLOCK:
            	errorDescription = "被系统禁止登录";
                break;
            case LOGON_FAIL_KICKOFF:
            	errorDescription = "被其他终端踢下线";
                break;
            case LOGON_FAIL_TIME_OUT:
            	errorDescription = "登录超时";
                break;
            case LOGON_FAIL_ALREADY_LOGININ:
            	errorDescription = "当前已经有账号登陆，请先登出";
                break;
            case LOGON_FAIL_UNKNOWN:
            	errorDescription = "未知登陆错误,包含子账号过期，二次验证，验证码逻辑等一系列不应该在云旺sdk中出现的错误";
                break;
            case LOGON_FAIL_OLD_VERSION:
            	errorDescription = "版本过老";
                break;
            case LOGON_FAIL_DISABLE_APPKEY:
            	errorDescription = "登录被服务器禁止";
                break;
            case LOGON_FAIL_NOT_FIT_SERVER:
            	errorDescription = "登错服务器，当前app不支持子账号登陆";
                break;
            // 18 has no named constant in this class; it maps to the trustToken expiry text.
            case 18:
                errorDescription = "trustToken 过期";
                break;
            // Any unlisted code, 0 included, gets the generic unknown-error text when the parent
            // has none for it.
            default:
            	errorDescription = "未知错误";
                break;
        }
        return errorDescription;
    }
}
