/*
 * Builds the cloud message and conversation managers. The per-conversation message factory and the
 * conversation factory also make a static call that installs on CloudChatSyncUtil a message-type
 * filter whose shouldFilter returns false for every type, and they do this again on each call. The
 * two-argument message factory sets no filter. The conversation manager comes from
 * CloudConversationRecentMsgMgr.getInstance rather than from a new object.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import android.content.Context;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.presenter.account.Account;

public class CloudManagerFactory {
	public static ICloudMessageManager createCloudMessageManager(String userId,
			Context appContext, Account account, YWConversationType conversationType,
			long appkey, String targetId, int startFrom){
		CloudMessageManager cloudManager = new CloudMessageManager(userId, appContext,
				account, conversationType, appkey, targetId, startFrom);
		CloudChatSyncUtil.setMsgTypeFilter(new CloudChatSyncUtil.msgTypeFilter() {
			@Override
			public boolean shouldFilter(int msgType) {
				return false;
			}
		});
		return cloudManager;
	}
	
	public static ICloudMessageManager createCloudMessageManager(final Context context,final Account account){
		CloudMessageManager cloudManager = new CloudMessageManager(context, account);
		return cloudManager;
	}

	public static ICloudConversationManager createCloudConversationManager(Context context,EgoAccount account){
		CloudConversationRecentMsgMgr cloudManager = CloudConversationRecentMsgMgr.getInstance(context, account);
		CloudChatSyncUtil.setMsgTypeFilter(new CloudChatSyncUtil.msgTypeFilter() {
			@Override
			public boolean shouldFilter(int msgType) {
				return false;
			}
		});
		return cloudManager;
	}

}
