package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.lib.presenter.contact.IContact;

import java.util.List;

/**
 * 
 * @ClassName: ITribe
 * @Description: 群信息
 */
public interface ITribe extends YWTribe {
	/**
	 * TYPE_OPEN and TYPE_REC share the value 1, and TYPE_CLOSED and TYPE_REJ share 0, so a bare
	 * int does not show which pair it belongs to.
	 */
	int TYPE_OPEN = 1;// public
	int TYPE_CLOSED = 0;// private 需审核
	int TYPE_REC = 1; // 接收
	int TYPE_REJ = 0; // 拒收

	/**
	 * Stored in the "type" column. For the cache type, WxTribe logs when the master id is empty.
	 */
	int TYPE_CACHE_TRIBE = 0; // 缓存群
	int TYPE_SHOW_TRIBE = 1; // 实际群
	
	/**
	 * 判断群消息是否被屏蔽
	 * 
	 * @return
	 */
	public boolean isBlocked();
	

	/**
	 * @return
	 * @Description: 获取群ID
	 */
	public long getTribeId();

	/**
	 * @return
	 * @Description: 获取群名称
	 */
	public String getShowName();
	
	/**
	 * @return
	 * @Description: 获取群描述（备注信息）
	 */
	public String getTribeDesc();
	
	
	/**
	 * @return
	 * @Description: 获取群公告
	 */
	public String getTribeBulletin();

	

	/**
	 * @return
	 * @Description: 获取群名称
	 */
	public String getTribeName();

	/**
	 * @return
	 * @Description: 获取群ICON
	 */
	public String getTribeIcon();
	
	
	/**
	 * This may be null or empty. WxTribe then writes no "master" column.
	 */
	public String getMasterId();

	/**
	 * 
	 * @Title: getFormalIconUrl
	 * @Description: 获取大头像
	 */
	public String getFormalIconUrl() ;
	
	/**
	 * @Title: getTribeIntroduction
	 * @Description: 异步获取群详细资料
	 */
	public ITribe getTribeIntroduction(IWxCallback callback);
	
	
	
	/**
	 * 
	 * @Title: getTribeContacts
	 * @Description: 异步获取群成员列表
	 */
	public List<IContact> getTribeContacts(IWxCallback callback) ;
}
