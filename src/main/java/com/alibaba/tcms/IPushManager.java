package com.alibaba.tcms;

import android.content.Context;
import android.content.Intent;

/**
* Push SDK功能接口
* 
* 调用步骤：
* 调用一：{@link IPushManager#init(Context, PushListener)}
* 调用二：{@link IPushManager#getClientId()}
*/
public interface IPushManager{
	/** PUSH 消息携带的TYPE （可在onPush回调中使用此字段判断消息类型为透传消息、还是通知栏消息）*/
	public static final String MESSAGE_TYPE_MESSAGE = "tcms_msg";
	/**
	 * 初始化推送消息
	 * 
	 * @param context android应用context
	 * @param pushListener push消息监听器
	 */
	public void init(Context context,PushListener pushListener);
	
	/**
	 * 获取CLIENT id
	 * @return clientId 客户端ID，使用完PUSHManager.init方法后，请使用该API获取clientId，注意：该方法是异步执行！
	 */
	public TCMResult<String> getClientId();
	
	/**
	 * 启动设备停机唤醒功能
	 * 
	 * @return 注册结果
	 */
	public TCMResult<Boolean> enablePush();
	
	/**
	 * 关闭设备停机唤醒功能
	 * 
	 * 关闭后无法接收push
	 * 
	 * @return 取消注册接口
	 */
	public TCMResult<Boolean> disablePush();
	
	/**
	 * 设置Tag, 暂时仅预留接口
	 * 
	 * @param tag 应用申请的tag
	 */
	public TCMResult<Boolean> setTag(String tag);
	
	/**
	 * 取消Tag, 暂时占位
	 * 
	 * @param tag 应用申请的tag
	 */
	public TCMResult<Boolean> unsetTag(String tag);
	
	/**
	 * 获取push消息的 type:仅tcms_msg才是push消息
	 * 
	 * @param intent push消息intent
	 * @return 消息内容
	 */
	public String getMessageType(Intent intent);
	
	/**
	 * 获取push消息的内容
	 * 
	 * @param intent push消息intent
	 * @return 消息内容
	 */
	public String getMessage(Intent intent);
	
	/**
	 * 设置通知消息的图标
	 * 
	 * @param icon 图标
	 */
	public void setNoticeAppIcon(int icon);
	
	/**
	 * 设置通知消息的默认铃声
	 * 
	 * @param sound 铃声
	 */
	public void setNoticeSound(int sound);
	
	/**
	 * 获取服务器端时间，仅保留占位。
	 *
	 */
	public long getServiceTime();
}
