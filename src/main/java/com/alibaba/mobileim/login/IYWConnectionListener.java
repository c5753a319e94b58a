/*
 * Callbacks for the connection's state: losing it, trying to restore it, and getting it back.
 */
package com.alibaba.mobileim.login;

/**
 * 连接状态监听
 */
public interface IYWConnectionListener {

	/**
	 * code 0 is a normal logout, -3 a forced logout; other codes are login failures.
	 */
	void onDisconnect(int code, String info);

	void onReConnecting();

	void onReConnected();
}
