/*
 * Serializes a join-group request with the group id, the vinfo text and checkMode. unpackData
 * always returns 0 without reading the reply.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 加入群打包类
 * 
 */
public class JoinTribePacker extends TribePackerBase {

	private long tid;
	private String vinfo;
	private int checkMode;

	public JoinTribePacker() {
		// Starting at empty rather than null keeps the vinfo key in the packed JSON, because
		// org.json drops a key whose value is null.
		vinfo = "";
	}

	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getVinfo() {
		return vinfo;
	}

	public void setVinfo(String vinfo) {
		this.vinfo = vinfo;
	}

	public int getCheckMode() {
		return checkMode;
	}

	public void setCheckMode(int checkMode) {
		this.checkMode = checkMode;
	}

	public String packData() {
		JSONObject object = new JSONObject();
		try {
			object.put("tid", tid);
			object.put("vinfo", vinfo);
			object.put("checkMode", checkMode);
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int unpackData(String data) {
		return 0;
	}

}
