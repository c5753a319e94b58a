/*
 * addUid puts a single uid into the map only, while addUids puts an array into the JSON only;
 * callers must use both to fill both forms.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 删除最近联系人
 *
 *
 */
public class CloudDelRecentShopContactRequest extends CloudBaseRequest {

	public void addUid(String uid) {
		params.put("uid", uid);
	}
	
	public void addUids(JSONArray uids) {
		try {
			jsonObject.put("uids", uids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
