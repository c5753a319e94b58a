/*
 * Serializes an invitation of several users into a group as tid, tribeType and an invitees array
 * of {"uid":...} objects built by getUidJsonArray. The reply is ignored, and unpackData always
 * returns 0.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 邀请成员加入群包装类
 */
public class InviteTribePacker extends TribePackerBase {
	private int tribeType;
	private long tribeId;
	private List<String> tribeMembers;

	/**
	 * <p>
	 * 打包
	 * 
	 * @return
	 */
	public String packData() {
		JSONObject object = new JSONObject();
		try {
			object.put("tid", tribeId);
			object.put("tribeType", tribeType);
			// A null member list makes getUidJsonArray throw NullPointerException. Only
			// JSONException is caught, so that exception escapes packData.
			object.put("invitees", getUidJsonArray(tribeMembers));
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A null result means JSON building failed.
		return null;
	}

	public int unpackData(String data) {

		return 0;
	}

	/**
	 * <p>
	 * 群类型
	 * 
	 * @return
	 */
	public int getTribeType() {
		return tribeType;
	}

	public void setTribeType(int tribeType) {
		this.tribeType = tribeType;
	}

	/**
	 * <p>
	 * 群id
	 * 
	 * @return
	 */
	public long getTribeId() {
		return tribeId;
	}

	public void setTribeId(long tribeId) {
		this.tribeId = tribeId;
	}

	/**
	 * <p>
	 * 待邀请加入群的成员
	 * 
	 * @return
	 */
	public List<String> getTribeMembers() {
		return tribeMembers;
	}

	public void setTribeMembers(List<String> tribeMsembers) {
		this.tribeMembers = tribeMsembers;
	}

}
