/*
 * Sends a count, a site and a begin time, writing each to both forms. count and btime become
 * decimal strings in the map and stay numeric in the JSON.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONException;

/**
 * 客户端发送获取最近联系人消息给cloud
 *
 */
public class CloudGetRecentContactsRequest extends CloudBaseRequest {
	public void addCount(int count) {
		params.put("count", Integer.toString(count));
		try {
			jsonObject.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addSite(String site) {
		params.put("site", site);
		try {
			jsonObject.put("site", site);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addBtime(long btime) {
		params.put("btime", String.valueOf(btime));
		try {
			jsonObject.put("btime", btime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
