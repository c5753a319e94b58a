/*
 * Parses the outer envelope of a pushed tribe message: an optional ack id and offline flag, the
 * required tribe id and the raw messages array, all exposed through getters; packData produces
 * nothing.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTribeMsgPacker implements JsonPacker{
	private String ackId;
	private long tid;
	private JSONArray msgArray;
	private boolean mIsOfflineMsg;
	
	@Override
	public String packData() {
		return null;
	}

	@Override
	public int unpackData(String data) {
		try {
			JSONObject dataObj = new JSONObject(data);
			if(dataObj.has("ackId")){
				ackId = dataObj.getString("ackId");
			}
			// Absent keys leave ackId and the offline flag as they were, so a reused instance
			// keeps values from its previous call; only the integer 1 counts as offline.
			if(dataObj.has("isOffline")){
				mIsOfflineMsg = dataObj.getInt("isOffline")==1;
			}
			tid = dataObj.getLong("tid");
			msgArray = dataObj.getJSONArray("messages");
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(),e);
			return -1;
		}
		return 0;
	}

	public String getAckId() {
		return ackId;
	}

	public JSONArray getMsgArray() {
		return msgArray;
	}

	public long getTid() {
		return tid;
	}

	public boolean getIsOfflineMsg(){
		return mIsOfflineMsg;
	}

}
