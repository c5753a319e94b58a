/*
 * Serializes a close-group request as {"tid":<id>}, so setTid must be called before packData. If
 * JSON building fails, packData returns null.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 关闭群包装类
 */
public class CloseTribePacker extends TribePackerBase {

	private long tid;

	/**
	 * <p>
	 * 把群id封装到json字符串中
	 * 
	 * @return
	 */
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

		// Ignores the reply and always reports 0.
		return 0;
	}

	/**
	 * <p>
	 * 返回待关闭群的id
	 * 
	 * @return
	 */
	public long getTid() {
		return tid;
	}

	/**
	 * <p>
	 * 设置待关闭群的id
	 * 
	 * @param tid
	 */
	public void setTid(long tid) {
		this.tid = tid;
	}

}
