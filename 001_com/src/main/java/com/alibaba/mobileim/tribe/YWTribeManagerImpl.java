package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * Tribe service of one YWAccount; it is pointed at the logged-in Account on each login.
 */
public class YWTribeManagerImpl implements IYWTribeService, YWTribeManager {

	private Account mWxAccount;

	public YWTribeManagerImpl(Account account) {
		mWxAccount = account;
	}

	public void setCurrentAccount(Account account) {
		mWxAccount = account;
	}
}
