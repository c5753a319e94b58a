/*
 * A three-method contract with no state of its own: two credential getters and a refresh that
 * returns nothing.
 */
package com.alibaba.mobileim;

/**
 * Account system adapter: gives the open id and session id used for openID login, and refreshes
 * the session.
 */
public interface IOpenAccountAdapter {

    String getOpenId();

    String getSessionId();

    void refresh();
}
