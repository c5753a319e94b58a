package com.alibaba.mobileim.ui.chat.view;

/**
 * Callbacks the chat logic uses to drive the message list: loading, scrolling and the cloud view.
 */
public interface IListView {
	/**
	 * 加载信息
	 */
	public void onLoadMsg();
	/**
	 * 加载信息完成
	 */
	public void finishLoadMsg();
	/**
	 * 滚动到指定的位置
	 * @param position
	 */
	public void scollListToPosition(final int position);
	/**
	 * Set选中到指定的位置
	 * @param position
	 */
	public void setListToPosition(final int position);
	/**
	 * 加载更多消息
	 */
	public void onloadMoreMsg();
	/**
	 * 是否自动滚动到最后一个
	 * @param canScoll
	 */
	public void setListAutoScroll(boolean canScoll);
	/**
	 * 没有更多消息
	 */
	public void onNoMoreMsg();

	public void hideCloudView();
	public void showCloudView();
}
