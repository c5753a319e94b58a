/*
 * Callback pair notified when a custom extension view is shown, receiving it, and when it is
 * hidden.
 */
package com.alibaba.mobileim.ui.chat.presenter;

import android.view.View;

/**
 * 自定义扩展按钮view状态回调
 *
 */
public interface ICustomViewChangeListener {
	
	public void onCustumViewShow(View custumView);
	public void onCustumViewHide();

}
