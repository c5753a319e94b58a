package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.contact.IYWContact;

/**
 * Implementations are obtained from YWConversationManager.getConversationCreater.
 */
public abstract class YWConversationCreater {

	/**
	 * 根据会话ID创建会话，如果会话已经存在，则不会创建，直接返回以前的会话
	 * @param userId
	 * @return
	 */
	public abstract YWConversation createConversationIfNotExist(String userId);

	/**
	 * 根据会话ID创建群会话
	 * @param tribeCode
	 * @return
	 */
	public abstract YWConversation createTribeConversation(long tribeCode);
	
	/**
	 * 根据联系人创建会话
	 * @param contact
	 * @return
	 */
	public abstract YWConversation createConversationIfNotExist(IYWContact contact);
	
	/**
	 * Creates a conversation for an EService contact; unlike the other factories, the name does
	 * not promise reuse of an existing one.
	 */
	public abstract YWConversation createConversation(EServiceContact eServiceContact);
	
	

}
