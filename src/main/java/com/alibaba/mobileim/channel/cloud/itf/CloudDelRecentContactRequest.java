/*
 * Names the contacts to remove. A String list goes only to the map and a JSONArray only to the
 * JSON, so each form needs its own overload call.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 删除最近联系人
 *
 *
 */
public class CloudDelRecentContactRequest extends CloudBaseRequest {

	public void addUids(String uids) {
		params.put("uids", uids);
	}
	
	public void addUids(JSONArray uids) {
		try {
			jsonObject.put("uids", uids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
