/*
 * Sends a stat value in both forms. Its addQpwd override writes only the map, so addQpwd(now, key,
 * qpwd) leaves qpwd out of the JSON.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONException;

public class CloudChgQStatRequest extends CloudBaseRequest {
	@Override
	public void addQpwd(String qpwd) {
		params.put("qpwd", qpwd);
	}

	public void addStat(int stat) {
		params.put("stat", String.valueOf(stat));
		try {
			jsonObject.put("stat", stat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
