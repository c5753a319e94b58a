/*
 * Wraps a stored conversation of custom type so it can be handled like the other conversation
 * kinds; its body exposes the id with "custom" removed and the model's extra data.
 */
package com.alibaba.mobileim.lib.presenter.conversation;

import android.content.Context;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.mobileim.conversation.YWConversationBody;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWCustomConversationBody;
import com.alibaba.mobileim.lib.model.conversation.ConversationModel;
import com.alibaba.mobileim.lib.presenter.account.Account;

/**
 * 模拟一个容器自定义会话
 */
public class CustomConversation extends Conversation implements ICustomConversation{
	
	/**
	 * Set once from the model's id at construction; getConversationId reads the model instead.
	 */
	protected String customConversationId;

	protected CustomConversation(Account wxAccount,IConversation.IConversationListListener listener, ConversationModel model, Context context) {
		super(wxAccount,listener,model,context);
		customConversationId = model.getConversationId();
	}

	public boolean isCustomConversation() {
		return (mConversationModel.getConversationType() == YWConversationType.Custom);
	}

	@Override
	public String getConversationId() {
		return mConversationModel.getConversationId();
	}

	@Override
	public YWConversationBody getConversationBody() {
		YWCustomConversationBody body = new YWCustomConversationBody() {
			
			@Override
			public String getIdentity() {
				// Removes every occurrence of "custom" from the id, e.g. custom123 becomes 123.
				return mConversationModel.getConversationId().replace("custom","");
			}

			@Override
			public String getExtraData() {
				return mConversationModel.getExtraData();
			}
		};
		return body;
	}

	
	/**
	 * Empty body: no input state is sent for custom conversations.
	 */
	@Override
	public void sendInputStatus(WXType.WXInpuState typing) {
	}
	
}
