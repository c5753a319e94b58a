package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

public interface YWConversationManager {

	/**
	 * Listeners added here should be removed with the matching remove method so they are not kept
	 * alive after their owner is gone.
	 */
	public void addPushListener(IYWPushListener messageListener);
	public void removePushListener(IYWPushListener messageListener);
	
	public void addP2PPushListener(IYWP2PPushListener messageListener);
	public void removeP2PPushListener(IYWP2PPushListener messageListener);
	
	public void addTribePushListener(IYWTribePushListener messageListener);
	public void removeTribePushListener(IYWTribePushListener messageListener);
	
	public List<YWConversation> getConversationList();

	/**
	 * Puts the conversation back in its place in the recent list, e.g. after its draft changed.
	 */
	public void updateConversationPositionInCvsList(YWConversation conversation);
	
	/**
	 * count limits how many recent conversations are returned; the two flags choose whether those
	 * message kinds are included, and the result arrives through callback.
	 */
	public void getRecentConversations(final int count,final boolean includeMMessage,final boolean includeTribeSystemMessage,final IWxCallback callback);

	
	/**
	 * Removes one conversation; deleteAllConversation removes every one.
	 */
	public void deleteConversation(YWConversation conversation);
	public void deleteAllConversation();

	/**
	 * Total of unread counts over all conversations; markAllReaded brings it to zero.
	 */
	public int getAllUnreadCount();
	
	public void addConversationListener(IYWConversationListener conversationListener);
	public void removeConversationListener(IYWConversationListener conversationListener);
	
	/**
	 * 通过userid获取会话
	 * 
	 * 
	 * @param userId
	 * @return
	 * @deprecated 此接口将被废弃
	 * @see #getConversationByUserId(String userId)
	 */
	@Deprecated
	public YWConversation getConversation(String userId);
	
	/**
	 * 通过userid获取会话
	 * 
	 * 
	 * @param userId
	 * @return
	 */
	public YWConversation getConversationByUserId(String userId);
	/**
	 * 
	 * @param tribeId
	 * @return
	 * @deprecated 此接口将被废弃
	 * @see #getTribeConversation(long tribeId)
	 */
	@Deprecated
	public YWConversation getConversation(long tribeId);

	/**
	 * 通过群id获取群会话
	 * @param tribeId
	 * @return
	 */
	public YWConversation getTribeConversation(long tribeId);
	
	/**
	 * 通过conversationId获取会话
	 * 
	 * 
	 * @param conversationId
	 * @return
	 * @deprecated 此接口将被废弃
	 * @see #getConversationByConversationId(String conversationId)
	 */
	@Deprecated
	public YWConversation getConversationById(String conversationId);
	
	/**
	 * 通过conversationId获取会话
	 * 
	 * 
	 * @param conversationId
	 * @return
	 */
	public YWConversation getConversationByConversationId(String conversationId);
	
	/**
	 * Looks up the conversation for an EService contact, which carries a user id and a group id.
	 */
	public YWConversation getConversation(EServiceContact contact);
	
	/**
	 * 根据会话ID获取自定义会话，如果会话不存在，传递conversationId格式为CUSTOM+conversationID
	 * @param conversationId
	 * @return
	 */
	public YWConversation getCustomConversation(String conversationId);
	
	/**
	 * 获取会话创建器，在此可以创建会话
	 * @return
	 */
	public YWConversationCreater getConversationCreater();
	
	/**
	 * 将会话置顶
	 * @param conversation
	 */
	public void setTopConversation(YWConversation conversation);
	
	/**
	 * 取消会话置顶
	 * @param conversation
	 */
	public void removeTopConversation(YWConversation conversation);
	
	/**
	 * 将所有会话设置未已读，然后未读数清0
	 */
	public void markAllReaded();
	
	/**
	 * 将一个会话设置未已读，然后未读数清0
	 */
	public void markReaded(YWConversation conversation);

	/**
	 * 更新或者创建自定义会话
	 * @param model 自定义会话的数据
	 * @return 成功更新或者创建的标志
	 */
	boolean updateOrCreateCustomConversation(YWCustomConversationUpdateModel model);


	/**
	 * 增加未读变化监听
	 * @param listener
	 */
	public void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener);

	/**
	 * 删除未读变化监听
	 * @param listener
	 */
	public void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener listener);
	
	/**
	 * Syncs the recent conversation list and reports the result through callback.
	 */
	public void syncRecentConversations(IWxCallback callback);

}
