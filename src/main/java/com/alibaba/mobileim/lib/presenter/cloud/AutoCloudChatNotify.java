/*
 * Brackets one automatic cloud sync. onStartAutoSync is called when it begins, and onFinishSync
 * when it ends, with the conversation id, result code and fetched messages. Both pass the
 * request's callback along.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * Told by the cloud message manager when a sync of a conversation starts and when it ends.
 */
public interface AutoCloudChatNotify {

    void onStartAutoSync(IWxCallback callback);

    // code is one of the result codes of ICloudMessageManager; messages may be null
    void onFinishSync(String conversationId, int code, List<YWMessage> messages, IWxCallback callback);
}
