/*
 * Builds the JSON acknowledgement carrying an operation and an ack id; unpackData reads nothing
 * and returns 0.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TribeAckPacker implements JsonPacker{

	private String ack2operation; 
	private String ackId; 
	
	public String getAck2operation() {
		return ack2operation;
	}

	public void setAck2operation(String ack2operation) {
		this.ack2operation = ack2operation;
	}

	public String getAckId() {
		return ackId;
	}

	public void setAckId(String ackId) {
		this.ackId = ackId;
	}

	@Override
	public String packData() {
		JSONObject jObject = new JSONObject();
		try {
			// A null operation or ack id is left out, since org.json removes a key put with a null
			// value; a JSONException yields null.
			jObject.put("operation", ack2operation);
			jObject.put("ackId", ackId);
			return jObject.toString();
		} catch (JSONException e) {
			WxLog.e("WxException", e.getMessage(),e);
			return null;
		}
	}

	@Override
	public int unpackData(String data) {
		return 0;
	}

}
