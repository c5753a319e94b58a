/*
 * Adapts IYWTribeService onto the Account held in mWxAccount: every call looks up that Account's
 * tribe manager at the moment it runs, so after setCurrentAccount all later calls, listener
 * removal included, go to the new account. Methods that take user ids pass them through longIds or
 * longId first, turning app ids into prefixed ones.
 */
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.ITribe;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.presenter.tribe.ITribeManager;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;
import com.alibaba.mobileim.gingko.presenter.tribe.TribeOperationMgr;
import com.alibaba.mobileim.lib.presenter.account.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Tribe service of one YWAccount; it is pointed at the logged-in Account on each login and hands
 * each call to that Account's TribeManager (invite and expel go to TribeOperationMgr directly).
 * User ids are given without the account prefix, as YWContactManagerImpl takes them.
 */
public class YWTribeManagerImpl implements IYWTribeService, YWTribeManager {

	/**
	 * Replaced by setCurrentAccount; nothing here checks for null, so a null Account makes every
	 * call throw NullPointerException.
	 */
	private Account mWxAccount;

	public YWTribeManagerImpl(Account account) {
		mWxAccount = account;
	}

	public void setCurrentAccount(Account account) {
		mWxAccount = account;
	}

	private ITribeManager getManager() {
		return mWxAccount.getTribeManager();
	}

	/**
	 * Prepends the current account's prefix: with prefix "p", user "u1" becomes "pu1"; a null
	 * userId becomes "pnull" by string concatenation.
	 */
	private String longId(String userId) {
		return mWxAccount.getPrefix() + userId;
	}

	@Override
	public List<YWTribe> getTribes() {
		// Returns a copy, so a caller changing the list leaves the manager's list alone.
		return new ArrayList<YWTribe>(getManager().getTribes());
	}

	@Override
	public YWTribe getSingleTribe(long tribeId) {
		return getManager().getSingleTribe(tribeId);
	}

	@Override
	public void syncTribes(IWxCallback callback) {
		getManager().syncTribes(callback);
	}

	@Override
	public YWTribe getTribeInfo(long tribeId, IWxCallback callback) {
		return getManager().getTribeInfo(tribeId, callback);
	}

	@Override
	public void getMembers(long tribeId, IWxCallback callback) {
		getManager().getMembers(tribeId, callback);
	}

	@Override
	public void getLocalMembers(long tribeId, IWxCallback callback) {
		getManager().getLocalMembers(tribeId, callback);
	}

	@Override
	public void createTribe(IWxCallback callback, String tribeName, String notice, List<String> userIds) {
		// Only the user ids are converted; name and notice pass unchanged.
		getManager().createTribe(callback, tribeName, notice, longIds(userIds));
	}

	@Override
	public void joinTribe(long tribeId, IWxCallback callback) {
		getManager().joinTribe(tribeId, callback);
	}

	@Override
	public void inviteTribeUsers(long tribeId, List<String> userIds, IWxCallback callback) {
		// Invite and expel bypass the tribe manager and go to TribeOperationMgr with the account's
		// WX context.
		TribeOperationMgr.inviteTribeUsers(mWxAccount.getWXContext(), callback, tribeId, longIds(userIds));
	}

	@Override
	public void expelTribeMember(long tribeId, String userId, IWxCallback callback) {
		TribeOperationMgr.expelTribeMember(mWxAccount.getWXContext(), callback, tribeId, longId(userId));
	}

	@Override
	public void quitTribe(long tribeId, IWxCallback callback) {
		getManager().quitTribeFromServer(tribeId, callback);
	}

	@Override
	public void modifyTribeInfo(long tribeId, String tribeName, String notice, IWxCallback callback) {
		getManager().modifyTribeInfo(tribeId, tribeName, notice, callback);
	}

	@Override
	public void blockTribe(YWTribe tribe, IWxCallback callback) {
		// The cast throws ClassCastException when the YWTribe is not also an ITribe; a null tribe
		// passes the cast.
		getManager().blockTribe((ITribe) tribe, callback);
	}

	@Override
	public void unblockTribe(YWTribe tribe, IWxCallback callback) {
		getManager().unblockTribe((ITribe) tribe, callback);
	}

	@Override
	public void addTribeListener(IYWTribeChangeListener listener) {
		getManager().addTribeListener(listener);
	}

	@Override
	public void removeTribeListener(IYWTribeChangeListener listener) {
		getManager().removeTribeListener(listener);
	}

	/** A null list stays null, so TribeOperationMgr's own check of the members still answers. */
	private List<String> longIds(List<String> userIds) {
		if (userIds == null) {
			return null;
		}
		// Ids keep their order; an empty list gives an empty list.
		List<String> ids = new ArrayList<String>();
		for (String userId : userIds) {
			ids.add(longId(userId));
		}
		return ids;
	}
}
