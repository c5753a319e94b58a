/*
 * Builds the JSON reply to a tribe invitation from five fields: tid, manager, recommender,
 * validatecode and result. Callers fill the fields through the setters and then call packData to
 * get the text to send. unpackData reads nothing from its input.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class OnInviteTribePacker implements JsonPacker {

	private long tid;
	private String manager;
	private String recommender;
	private String validatecode;
	private int result;
	
	
	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getRecommender() {
		return recommender;
	}

	public void setRecommender(String recommender) {
		this.recommender = recommender;
	}

	public String getValidatecode() {
		return validatecode;
	}

	public void setValidatecode(String validatecode) {
		this.validatecode = validatecode;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	@Override
	public String packData() {
		JSONObject json = new JSONObject();
		try {
			json.put("tid", tid);
			// org.json's put removes the key when the value is null. So, for example, with no
			// recommender set the output carries only four keys.
			json.put("manager", manager);
			json.put("recommender", recommender);
			json.put("validatecode", validatecode);
			json.put("result", result);
			return json.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int unpackData(String data) {
		return 0;
	}

}
