/*
 * Declares the conversation manager's contract: reading and removing recent conversations, marking
 * messages read, setting top, registering conversation-change, push and total-unread listeners,
 * and fetching recent conversations and their latest messages with results delivered through
 * IWxCallback. Shared string keys and an action name for the unread count are fixed here as
 * interface constants, so every implementer and caller uses the same values.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import com.alibaba.mobileim.IYWP2PPushListener;
import com.alibaba.mobileim.IYWPushListener;
import com.alibaba.mobileim.IYWTribePushListener;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IYWConversationListener;
import com.alibaba.mobileim.conversation.IYWConversationUnreadChangeListener;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWCustomConversationUpdateModel;

import java.util.List;
import java.util.Set;

public interface IConversationManager {

	String EXTRA_USERID = "extraUserId";
	String EXTRA_CONVERSATIONID = "extraCvsId";
	String EXTRA_MSG = "extraMsg";
	String EXTRA_CONVERSATION_TYPE = "conversation_type";
	
	/**
	 * Fixed action string and value key for the unread count, shared by all implementers through
	 * this interface.
	 */
	String WXUNREADCOUNTACTION = "com.alibaba.mobileim.wxUnreadCountAction";
	String WXUNREADCOUNT = "wxUnreadCount";

    /**
     * Conversation LifeCycle
     */
	List<YWConversation> getConversationList();// 获取最近会话联系人列表
	YWConversation getConversation(String conversationId);// 获取会话
	
	void removeAllConversation();// 清空所有会话
	 /**
	  * Two overloads: one takes the conversation object, the other only its id.
	  */
	 void removeConversation(YWConversation conversation);
	 void removeConversation(String conversationId);
	
	void markAllRead(YWConversation conversation);// 所有消息置为已读
	void markAllReaded();// 所有消息置为已读
	
	/**
	 * The outcome is reported through callback rather than returned.
	 */
	void setTop(YWConversation conversation, boolean bTop, IWxCallback callback);// 置顶
	
	void addListener(IYWConversationListener listener);// 添加会话更新接口
	void removeListener(IYWConversationListener listener);// 移除会话更新接口

    /**
     * push lifecycle
     */
	void addConversationListener(IYWPushListener conversationPushListener);// 添加任意类型的会话推送接口
    void removeConversationListener(IYWPushListener conversationPushListener);// 移除任意类型的会话推送接口
    void addP2PPushListener(IYWP2PPushListener pushLisntener);// 添加单聊消息推送监听器
    void removeP2PPushListener(IYWP2PPushListener pushLisntener);// 移除单聊消息推送监听器
    void addTribePushListener(IYWTribePushListener pushListener);// 添加群聊消息通知器
    void removeTribePushListener(IYWTribePushListener pushListener);// 移除群聊消息通知器
	
    /**
     * 获取最近联系人接口，先从内存拿，若没有，则从数据库拿，若仍然没有，则从服务器拿
     * @param maxCount 每次获取量
     * @param checkMsgFromServer 需不需要走检查未签收消息流程
     * @param addMsg2Conversation 消息是否需要反过来更新会话
     */
	void getRecentConversations(int maxCount, boolean checkMsgFromServer,
                                boolean addMsg2Conversation, IWxCallback callback);

	/**
	 * 获取所有会话中的最后一条消息,用于更新最后一条会话,只需要更新消息列表，不需要更新会话，防止出现各种问题
	 */
	void getLatestConversationMessages(IWxCallback callback);

    /**
     * 获取未读消息总数，包括单聊、群聊、自定义会话
     */
    public int getTotalUnreadMsgCount();

	void loadRecentConversationMessages(int i, IWxCallback callback);

	/**
	 * conversationType is passed as an int, not as YWConversationType.
	 */
	YWConversation createTempConversation(String userId, int conversationType);// 创建指定用户的会话

	boolean updateCustomConversation(YWCustomConversationUpdateModel customConversationModel);



	/**
	 * @hide 获取总的未读消息更新接口
	 */
	 Set<IYWConversationUnreadChangeListener> getTotalConversationUnreadChangeListeners();

	 void addTotalUnreadChangeListener(IYWConversationUnreadChangeListener conversationUnreadChangeListener);

	 void removeTotalUnreadChangeListener(IYWConversationUnreadChangeListener conversationUnreadChangeListener);


}
