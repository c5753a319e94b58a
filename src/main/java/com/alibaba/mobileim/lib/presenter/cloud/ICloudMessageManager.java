/*
 * Declares a cloud message manager: paged loading of cloud messages through callbacks, cancelling
 * a load, releasing the manager, and reading or setting the cloud password and on/off state.
 * Fields in an interface are implicitly static and final, so these are constants, mostly status
 * codes passed through the callbacks. Some codes are derived from LOAD_MESSAGE_SUCCESS or
 * SET_CLOUD_STATE_CLOSE, so changing a base value shifts them as well.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

public interface ICloudMessageManager {

	public static int LOAD_MESSAGE_FAIL = 0;
	public static int LOAD_MESSAGE_SUCCESS = 1;
	
	/**
	 * Derived from LOAD_MESSAGE_SUCCESS (1): this code is 2, LOAD_MESSAGE_SUCCESS_FINISH is 3,
	 * LOAD_MESSAGE_FROM_LOCAL is 4, and REQUESTING is 3 + 5 = 8.
	 */
	public static int TIME_OUT_LOCAL_MESSAGE = LOAD_MESSAGE_SUCCESS + 1;
	
	public static int LOAD_MESSAGE_FROM_LOCAL  = LOAD_MESSAGE_SUCCESS + 3;
	
	public static int LOAD_MESSAGE_SUCCESS_FINISH = LOAD_MESSAGE_SUCCESS + 2;
	
	public static int REQUESTING = LOAD_MESSAGE_SUCCESS_FINISH + 5;
	
	public static int ERROR_VALID_FAIL = 9;
	public static int ERROR_REQ_NOT_ALLOWED = 10;
	public static int  NOT_ALLOW_TO_PUSH_MESSAGE= -1;
	public static int ALLOW_TO_PUSH_MESSAGE=0x58;
	
	public static int INIT_LOAD_BATCH_MESSAGE = 40;
	
	public static int MIN_LOAD_MESSAGE_TIME=500;
	
	/**
	 * 当天最早和本地最早数据，不平通知
	 */
	public static int LOAD_MESSAGE_ALWAYS_FROM_LOCAL = 33;
	/**
	 * 如果持续从本地数据拿漫游，如果本地数据无法满一页, 通知回去
	 */
	public static int LOAD_MESSAGE_ALWAYS_FROM_LOCAL_FINISH = 34;
	
	/** cloud get message from timeline, one month in seconds*/
	public static long SERVER_MONTH = 86400 * 30;
	
	
	/**
	 * 首次信息分页需把信息显示到页面上再通知
	 */
	public static int LOAD_INIT_LOCAL_MESSAGE = 16;
	
	
	/**
	 * 块网络错误消息，需要把已有的块信息通知
	 */
	public static int NET_WORK_ERROR_LOCAL_MESSAGE = 17;

		
	public static int TRIBE_BLOCK_LOAD_MESSAGE_SUCCESS = 18;
	
	public static int TRIBE_BLOCK_LOAD_MESSAGE_SUCCESS_FINISH = 19;	
	
	//更新密码成功
	public static int PASSWORD_SUCCESS = 20;	
	
	//取消请求成功
	public static int CALCEL_LOAD_MESSAGE = 21;
	
	//设置云端信息状态成功
	public static int SET_CLOUD_STATE_OPEN = 23;	
	public static int SET_CLOUD_STATE_CLOSE = 24;	

		
	public static int TIME_OUT=10*1000;
	/**
	 * Derived from SET_CLOUD_STATE_CLOSE (24): this code is 26 and INIT_LOAD_MESSAGE_FROM_LOCAL is
	 * 28, so neither collides with 25 or 27, which no constant here uses.
	 */
	public static int INIT_LOAD_MESSAGE_SUCCESS = SET_CLOUD_STATE_CLOSE + 2;
	
	public static int INIT_LOAD_MESSAGE_FROM_LOCAL = SET_CLOUD_STATE_CLOSE + 4; 
	
	/**
	 * 同步群消息不更新会话列表缓存
	 */
	public static int CALCEL_LOAD_MESSAGE_DISABLE_CALLBACK = 42;
	/**
	 * 发送消息不用返回callback
	 */
	public static String CALCEL_LOAD_MESSAGE_WITHOUT_CALLBACK = "CALCEL_LOAD_MESSAGE_WITHOUT_CALLBACK";
	public void getCloudMessages(IWxCallback callback,AutoCloudChatNotify mAutoCloudChatNotify,List<YWMessage> loadedMessages,boolean isInitLoad,String tag,boolean isPageCursor,boolean isNewCallback, boolean needToNotify,boolean canRetryToLocalWhenPageCorsor); 
	public void cancelLoadMessage(String oldTag,Object uniqueId,AutoCloudChatNotify mAutoCloudChatNotify,IWxCallback callback);
	public void recycleManager();
	public void setCloudPassword(String oldPassword,IWxCallback callback);
	public void getCloudState(IWxCallback callback);
	public void setCloudState(boolean isOpen,IWxCallback callback);
}
