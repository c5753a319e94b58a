/*
 * Declares the tribe operations an app calls, from reading local tribes to creating, joining,
 * leaving, changing and blocking them, plus listeners for tribe changes.
 */
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;
import com.alibaba.mobileim.gingko.presenter.tribe.IYWTribeChangeListener;

import java.util.List;

/**
 * 群服务，从YWIMCore.getTribeService获取。用户id是应用自己的id（不带前缀）；结果经callback返回。
 */
public interface IYWTribeService {

	/** 本地的群列表 */
	List<YWTribe> getTribes();

	/** 本地的群（缓存或数据库），没有时为null */
	YWTribe getSingleTribe(long tribeId);

	/** 从服务端同步群列表，onSuccess(List<YWTribe>) */
	void syncTribes(IWxCallback callback);

	/** 从服务端取群资料，onSuccess(YWTribe)；立即返回本地缓存的群 */
	YWTribe getTribeInfo(long tribeId, IWxCallback callback);

	/** 从服务端取群成员，onSuccess(List<YWTribeMember>) */
	void getMembers(long tribeId, IWxCallback callback);

	/** 本地保存的群成员，onSuccess(List<YWTribeMember>) */
	void getLocalMembers(long tribeId, IWxCallback callback);

	/** 建群，onSuccess(YWTribe) */
	void createTribe(IWxCallback callback, String tribeName, String notice, List<String> userIds);

	void joinTribe(long tribeId, IWxCallback callback);

	/**
	 * YWTribeManagerImpl adds the account prefix to each user id before passing it on.
	 */
	void inviteTribeUsers(long tribeId, List<String> userIds, IWxCallback callback);

	void expelTribeMember(long tribeId, String userId, IWxCallback callback);

	void quitTribe(long tribeId, IWxCallback callback);

	/** 修改群名称和公告，空的一项不改，onSuccess(YWTribe) */
	void modifyTribeInfo(long tribeId, String tribeName, String notice, IWxCallback callback);

	/** 屏蔽群消息 */
	void blockTribe(YWTribe tribe, IWxCallback callback);

	/** 恢复接收群消息 */
	void unblockTribe(YWTribe tribe, IWxCallback callback);

	/**
	 * In YWTribeManagerImpl the listener goes to the tribe manager of the account current at the
	 * time of this call, and removal goes to the one current at the time of that call.
	 */
	void addTribeListener(IYWTribeChangeListener listener);

	void removeTribeListener(IYWTribeChangeListener listener);
}
