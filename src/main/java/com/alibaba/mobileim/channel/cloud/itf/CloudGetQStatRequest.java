/*
 * Only overrides addQpwd so that qpwd reaches the map but never the JSON form.
 */
package com.alibaba.mobileim.channel.cloud.itf;

/**
 * 获取订阅号的订阅状态
 *
 *
 */
public class CloudGetQStatRequest extends CloudBaseRequest {
	@Override
	public void addQpwd(String qpwd) {
		params.put("qpwd", qpwd);
	}

}
