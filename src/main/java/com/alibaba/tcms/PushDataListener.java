package com.alibaba.tcms;

/**
* 面向APP用户的Push透传消息监听器
*/
public interface PushDataListener {
	
	/**
	 * 转发push消息
	 * 
	 * @param msgId 唯一MsgId标识
	 * @param aliId 应用于该消息的账号(app自定义账号，此处不是IM等其他账号 )
	 * @param data 消息体
	 * @param isCache 标识是否为历史消息
	 */
	public void onPushData(long msgId, String aliId, String data, boolean isCache);
	
	/**
	 * 发送push结果
	 * 
	 * @param code 错误码
	 * @param extras 错误码所带的扩展字符串
	 */
	public void onStatus(int code, String extras);
}
