/*
 * Callbacks across one login's life: progress, failure with an error code, success with the user
 * id and sid, server notices such as version and forced disconnect, relogin and logout.
 */
package com.alibaba.mobileim.channel.event;

/**
 * Login state events of one account.
 */
public interface ILoginCallback {

    void onServerAddressNotify(String address);

    void onLogining();

    void onFail(int errorCode);

    void onLoginSuccess(String userId, String sid);

    void onVersionNotify(String version, String description);

    void onForceDisconnect(byte type, String description, String version);

    void onOtherPlatformLoginStateChange(int type, int state, int errorCode);

    void onEServiceStatusUpdate(byte type);

    void onReLoginSuccess();

    void onLogout();
}
