/*
 * Builds a tribe log request with tribe id, times, a next key and a count. The tribe id and etime
 * are also kept in fields to be read back. cloudGetQStatBtime and timeMonthAgo are only stored
 * through setters and are never put into either form.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONException;

public class CloudTribeLogRequest extends CloudBaseRequest {
    private String tribeid;
    private String cloudGetQStatBtime;
    private long timeMonthAgo;
    private long etime;

    public void addTribeid(long tribeid){
    	// The field, map and JSON all hold the id as a decimal string, for example 42 becomes
    	// "42".
    	this.tribeid = String.valueOf(tribeid);
		params.put("tribeid", this.tribeid);
		try {
			jsonObject.put("tribeid", tribeid+"");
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
    
    /**
     * Uses "nextkey" in the map but "next_key" in the JSON.
     */
    public void addNextkey(String key){
		params.put("nextkey", key);
		try {
			jsonObject.put("next_key", key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addEtime(long etime){
		// getEtime returns 0 until this runs, and afterwards the last etime passed in.
		this.etime = etime;
		params.put("etime", ""+etime);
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
	
	/**
	 * Writes only the map; the JSON never carries order.
	 */
	public void addOrder(String order){
		params.put("order", order);
	}

    public String getTribeid() {
        return tribeid;
    }

    /**
     * Changes only the field; the tribe id already put into params and JSON keeps its old value.
     */
    public void setTribeid(String tribeid) {
        this.tribeid = tribeid;
    }

    public String getCloudGetQStatBtime() {
        return cloudGetQStatBtime;
    }

    public void setCloudGetQStatBtime(String cloudGetQStatBtime) {
        this.cloudGetQStatBtime = cloudGetQStatBtime;
    }

    public long getEtime() {
        return etime;
    }

    public long getTimeMonthAgo() {
        return timeMonthAgo;
    }

    public void setTimeMonthAgo(long timeMonthAgo) {
        this.timeMonthAgo = timeMonthAgo;
    }
}
