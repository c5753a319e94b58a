/*
 * Serializes a request to remove one member from a group as {"tid":<id>,"transportee":<user id>}.
 * The reply is not parsed.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 踢出群成员打包类
 */
public class ExpelTribeMemberPacker extends TribePackerBase {

	private long tid;
	/**
	 * Holds a single user id, set through setUsers and sent under the transportee key.
	 */
	private String userId;

	public String packData() {
		JSONObject object = new JSONObject();
		try {
			object.put("tid", tid);
			object.put("transportee", userId);
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null if JSON building fails.
		return null;
	}

	public int unpackData(String data) {

		// Always returns 0 without reading the reply.
		return 0;
	}

	/**
	 * <p>
	 * 获取群id
	 * 
	 * @return
	 */
	public long getTid() {
		return tid;
	}

	/**
	 * <p>
	 * 设置群id
	 * 
	 * @param tid
	 */
	public void setTid(long tid) {
		this.tid = tid;
	}

	/**
	 * <p>
	 * 获取用户
	 * 
	 * @return
	 */
	public String getUsers() {
		return userId;
	}

	/**
	 * <p>
	 * 设置用户
	 * 
	 * @param userId
	 */
	public void setUsers(String userId) {
		this.userId = userId;
	}

}
