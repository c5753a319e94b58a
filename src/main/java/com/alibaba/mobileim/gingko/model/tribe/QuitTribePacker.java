/*
 * Serializes a leave-group request as {"tid":<id>} and returns null if JSON building fails. The
 * reply is ignored, and unpackData always reports 0.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 退出群 打包类
 */
public class QuitTribePacker extends TribePackerBase {

	private long tid;

	public String packData() {
		JSONObject object = new JSONObject();
		try {
			object.put("tid", tid);
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int unpackData(String data) {

		return 0;
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

}
