package com.alibaba.mobileim.gingko.model.tribe;

/**
 * 
 * @ClassName: YWTribe
 * @Description: 群信息接口
 */
public interface YWTribe {
	/**
	 * @return
	 * @Description: 获取群ID
	 */
	public long getTribeId();

	/**
	 * @return
	 * @Description: 获取群名称
	 */
	public String getTribeName();

	/**
	 * @return
	 * @Description: 获取群公告
	 */
	public String getTribeNotice();

	/**
	 * @return
	 * @Description: 获取群ICON
	 */
	public String getTribeIcon();
}
