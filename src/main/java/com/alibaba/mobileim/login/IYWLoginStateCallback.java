package com.alibaba.mobileim.login;

/**
 * 登录状态回调，由应用通过YWAccount.setLoginStateCallback设置
 */
public interface IYWLoginStateCallback {
}
