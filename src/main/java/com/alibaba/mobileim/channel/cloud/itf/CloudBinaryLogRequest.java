/*
 * Builds a paged log request with uid, actor, times and count, keeping uid and actor in fields for
 * the getters. addNextkey stores its value as "nextkey" in the map but "next_key" in the JSON.
 * removeNextKey drops both spellings.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONException;

public class CloudBinaryLogRequest extends CloudBaseRequest {
    private String actor;
    private String uid;
	@Override
	public void addPwd(String pwd) {
		params.put("pwd", pwd);
		try {
			jsonObject.put("pwd", pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addUid(String uid){
        this.uid = uid;
		params.put("uid", uid);
		try {
			jsonObject.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addActor(String actor) {
        this.actor = actor;
		params.put("actor", actor);
		try {
			jsonObject.put("actor", actor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addBtime(long btime){
		params.put("btime", String.valueOf(btime));
		try {
			jsonObject.put("btime", btime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addEtime(long etime){
		params.put("etime", String.valueOf(etime));
		try {
			jsonObject.put("etime", etime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addCount(int count){
		params.put("count", String.valueOf(count));
		try {
			jsonObject.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addNextkey(String nextkey){
		params.put("nextkey", nextkey);
		try {
			jsonObject.put("next_key", nextkey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes both spellings, so a reused request sends no next key in either form.
	 */
	public void removeNextKey(){
	    params.remove("nextkey");
	    jsonObject.remove("next_key");
	}
	
	@Deprecated
	public void addOrder(String order){
		params.put("order", order);
	}

    public String getActor() {
        return actor;
    }

    public void setActor(String actor) {
        this.actor = actor;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
