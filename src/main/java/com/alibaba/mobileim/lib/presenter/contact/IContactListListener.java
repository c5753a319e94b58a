package com.alibaba.mobileim.lib.presenter.contact;

/**
 * <p/>说明:联系人列表改变的时候出发onChange
 */
public abstract interface IContactListListener {

	/**
	 * 一些基本信息发生改变的时候出发onChange
	 * 
	 * @param type
	 *            标示减小基本信息观察者发生的变化，如果为0的时候表示联系人个人信息发生变化
	 */
	public void onChange(int type);
}
