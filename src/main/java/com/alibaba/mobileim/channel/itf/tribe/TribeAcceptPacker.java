/*
 * Reads the result code from a tribe accept reply and returns it from unpackData, or -1 when the
 * reply cannot be parsed, so a server code of -1 looks the same as a parse failure.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TribeAcceptPacker  implements JsonPacker {

	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		try {
			JSONObject dataObj = new JSONObject(data);
			int code = dataObj.getInt("code");
			return code;
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(),e);
			return -1;
		}
	}

}
