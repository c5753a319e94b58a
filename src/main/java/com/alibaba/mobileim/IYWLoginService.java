/*
 * Every operation reports through its IWxCallback instead of returning a value; the deprecated
 * logins take user id, password and timeout directly.
 */
package com.alibaba.mobileim;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.login.YWPwdType;

/**
 * 登录服务
 */
public interface IYWLoginService {

    void login(YWLoginParam loginParam, IWxCallback wxCb);

    @Deprecated
    void login(String userId, String password, long loginTimeout, IWxCallback wxCb);

    @Deprecated
    void login(String userId, String password, YWPwdType pwdType, long loginTimeout, IWxCallback wxCb);

    void logout(IWxCallback wxCb);
}
