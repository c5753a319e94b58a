/*
 * Shared base for the group packers that supplies the helper wrapping user ids as JSON objects.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 群打包基类
 * 
 */
public abstract class TribePackerBase implements JsonPacker {

	/**
	 * Maps each id to {"uid":id}, so ["a","b"] gives [{"uid":"a"},{"uid":"b"}]. An empty list
	 * gives [], and a null list throws NullPointerException.
	 */
	public static JSONArray getUidJsonArray(List<String> users) {
		if (users == null) {
			throw new NullPointerException();
		}

		JSONArray arrMember = new JSONArray();

		for (String user : users) {
			JSONObject json = new JSONObject();
			try {
				json.put("uid", user);
				arrMember.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arrMember;
	}

}
