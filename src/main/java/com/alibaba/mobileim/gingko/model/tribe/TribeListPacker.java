/*
 * Builds the group-list request from the last known server modification time and an optional type
 * filter. It parses the reply into a list of Tribe objects and a new lastModified. unpackData
 * reuses the list given to setTribes, so a caller holding that list sees it cleared and refilled.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.channel.itf.tribe.Tribe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 获取群列表打包类
 */
public class TribeListPacker extends TribePackerBase {

	private int lastModified; // 服务器最后修改时间
	private ArrayList<Tribe> tribes; // 群列表
	private int[] tribeTypes;

	public int[] getTribeType() {
		return tribeTypes;
	}

	public void setTribeType(int[] tribeTypes) {
		this.tribeTypes = tribeTypes;
	}

	public int getLastModified() {
		return lastModified;
	}

	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}

	public ArrayList<Tribe> getTribes() {
		return tribes;
	}

	public void setTribes(ArrayList<Tribe> tribes) {
		this.tribes = tribes;
	}

	public String packData() {
		JSONObject object = new JSONObject();
		try {
			object.put("lastModified", lastModified);
			// A null or empty type array omits the tribeTypes key. With {1,2} and lastModified 0,
			// the result is {"lastModified":0,"tribeTypes":[1,2]}.
			if (tribeTypes != null && tribeTypes.length > 0) {
				JSONArray type = new JSONArray();
				for (int t : tribeTypes) {
					type.put(t);
				}
				object.put("tribeTypes", type);
			}
			return object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int unpackData(String data) {
		try {
			JSONObject jObj = new JSONObject(data);
			JSONArray jTtribes = jObj.getJSONArray("tribes");
			lastModified = jObj.getInt("lastModified");
			// Both required keys are read before the list is touched, so a reply missing either
			// one leaves the old list intact.
			if (tribes == null) {
				tribes = new ArrayList<Tribe>();
			} else {
				tribes.clear();
			}
			int len = jTtribes.length();
			// If any element lacks a field, the loop throws part way through. lastModified stays
			// updated, the list stays partly filled, and the method returns -1.
			for (int i = 0; i < len; i++) {
				JSONObject jObjTribe = (JSONObject) jTtribes.get(i);
				Tribe tribe = new Tribe();
				tribe.setIcon(jObjTribe.getString("icon"));
				tribe.setName(jObjTribe.getString("name"));
				tribe.setRecvFlag(jObjTribe.getInt("recvFlag"));
				tribe.setTid(jObjTribe.getLong("tid"));
				tribe.setSign(jObjTribe.getString("sign"));
				tribes.add(tribe);
			}
			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
}
