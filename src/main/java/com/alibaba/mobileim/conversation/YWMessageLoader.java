package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

/**
 * Loads a conversation's messages, from local storage first and from the network when local ones
 * run short.
 */
public interface YWMessageLoader {

	/**
	 * 加载消息，如果本地消息不够，会从网络获取消息
	 * <p>
	 * 例如：本地最新的一条消息的时间戳为x，那么获取到的消息的时间戳都是小于x的消息
	 * </p>
	 * @param count 获取的消息条数，建议不要一次获取过多消息
	 * @return
	 */
	public List<YWMessage> loadMessage(int count,final IWxCallback callback);

	/**
	 * 加载更多消息
	 * <p>
	 * 消息的获取不仅限于本地消息，如果本地消息不够，会从网络获取消息
	 * </p>
	 * @param countOnce 消息模版限制
	 * @param callback
	 */
	public void loadMoreMessage(int countOnce, final IWxCallback callback);

	/**
	 * 添加消息监听者，可以监听同个会话的消息增加，消息发送状态，消息附加信息更新等
	 * <p>
	 * 消息监听时请考虑内存泄漏，当UI销毁时，请去除注册
	 * </p>
	 * @param messageListener
	 * @see com.alibaba.mobileim.conversation.YWMessageLoader#removeMessageListener(com.alibaba.mobileim.conversation.IYWMessageListener)
	 */
	public void addMessageListener(IYWMessageListener messageListener);

	/**
	 * 取消消息监听
	 * @param messageListener
	 */
	public void removeMessageListener(IYWMessageListener messageListener);
	
	/**
	 * 将消息内容等附加信息保存到本地
	 * <p>
	 * 由于消息的内容，附加信息修改是常见的情况，如果不将修改需要保存到本地，那么修改就不会保存。
	 * 例如：文件消息下载完后，文件路径有变化，那么这时候需要保存
	 * </p>
	 * @param message
	 */
	public void updateMessageTODB(YWMessage message);
	
	/**
	 * 从本地获取到这个会话中所有图片，视频消息，专为IMKit提供
	 * @param callback
	 * @hide
	 */
	public void loadAllImageMessage(IWxCallback callback);
	
	/**
	 * 清空会话中所有消息
	 */
	public void deleteAllMessage();

	/**
	 * 删除单条消息
	 * @param message
	 */
	public void deleteMessage(YWMessage message);
}
