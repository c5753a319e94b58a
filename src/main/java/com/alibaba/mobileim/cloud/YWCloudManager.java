/*
 * Declares switching, querying and password checking of cloud messages, each reporting its result
 * through an IWxCallback.
 */
package com.alibaba.mobileim.cloud;

import com.alibaba.mobileim.channel.event.IWxCallback;

/**
 * 端云消息接口
 */
public interface YWCloudManager {

	void setCloudState(boolean enable, IWxCallback callback);

	void getCloudState(IWxCallback callback);

	void verifyCloudPassword(String pwd, IWxCallback callback);
}
