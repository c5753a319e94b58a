/*
 * Forwards cloud-message settings calls to the cloud message manager taken from the current
 * account. setCurrentAccount must run first, because it fills the manager field that every other
 * method uses.
 */
package com.alibaba.mobileim.cloud;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.mobileim.lib.presenter.cloud.ICloudMessageManager;

public class YWCloudManagerImpl implements YWCloudManager {

	private Account mWxAccount;


	/**
	 * The account must be non-null, since its manager is read at once.
	 */
	public void setCurrentAccount(Account account) {
		this.mWxAccount = account;
		mCloudMessageManager = mWxAccount.getCloudMessageManager();
	}

	private  ICloudMessageManager mCloudMessageManager;

	/**
	 * 设置消息是否云端
	 * @param enable true-云端，false-客户端
	 */
	@Override
	public void setCloudState(boolean enable,IWxCallback callback) {
		// If no account has been set yet, the request is dropped and this code never invokes the
		// callback.
		if(mCloudMessageManager!=null){
			mCloudMessageManager.setCloudState(enable,callback);
		}
	}

	/**
	 * 获取消息云端状态
	 */
	@Override
	public void getCloudState(IWxCallback callback) {
		// Unlike setCloudState, this has no null check, so it needs setCurrentAccount to have run.
		mCloudMessageManager.getCloudState(callback);
	}

	/**
	 * 验证消息云端密码
	 */
	@Override
	public void verifyCloudPassword(String pwd,IWxCallback callback) {
		mCloudMessageManager.setCloudPassword(pwd,callback);
	}

}
