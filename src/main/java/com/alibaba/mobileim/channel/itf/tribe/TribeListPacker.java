/*
 * Requests the tribe list with the last known timestamp and parses the reply into Tribe objects
 * holding icon, name, receive flag, id and sign, along with the new timestamp.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TribeListPacker implements JsonPacker {
	private int lastModified;
	private ArrayList<Tribe> tribes;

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

	@Override
	public String packData() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("lastModified", lastModified);
			return obj.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}

		return null;
	}

	@Override
	public int unpackData(String data) {
		try {
			JSONObject obj = new JSONObject(data);
			// The tribes array and timestamp are read before anything changes, so a reply lacking
			// either leaves the packer untouched and returns -1.
			JSONArray tribeListArray = obj.getJSONArray("tribes");
			lastModified = obj.getInt("lastModified");
			if (tribes == null) {
				tribes = new ArrayList<Tribe>();
			}else{
				// An existing list is cleared and refilled in place, so a reference from getTribes
				// sees the new contents; a failure mid-list leaves it partly filled.
				tribes.clear();
			}
			int size = tribeListArray.length();
			JSONObject tribeObj;
			Tribe tribe;
			for (int i = 0; i < size; i++) {
				tribeObj = (JSONObject) tribeListArray.get(i);
				tribe = new Tribe();
				tribe.setIcon(tribeObj.getString("icon"));
				tribe.setName(tribeObj.getString("name"));
				tribe.setRecvFlag(tribeObj.getInt("recvFlag"));
				tribe.setTid(tribeObj.getLong("tid"));
				tribe.setSign(tribeObj.getString("sign"));
				tribes.add(tribe);

			}
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return -1;
		}
		return 0;
	}
}
