/*
 * Builds a request carrying uid, actor, a begin and end time, a count and several flags. uid and
 * actor are also kept in fields so getters can return them after building. addOrder, addAutoflag,
 * addMode and addOptype write only the map, so the TCP JSON lacks those keys. toString renders
 * selected map entries, pwd and token included.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONException;

public class CloudBinaryFastRequest extends CloudBaseRequest {
    private String actor;
    private String uid;
    /**
     * Only read and written through its accessors; no add method puts it into either form.
     */
    private String cloudGetQStatBtime;
	@Override
	protected void addPwd(String pwd) {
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

	/**
	 * Also records the actor in the field, whereas setActor changes only the field and leaves the
	 * map and JSON unchanged.
	 */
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

    /**
     * Changes only the field; the uid already sent in params and JSON stays as addUid set it.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCloudGetQStatBtime() {
        return cloudGetQStatBtime;
    }

    public void setCloudGetQStatBtime(String cloudGetQStatBtime) {
        this.cloudGetQStatBtime = cloudGetQStatBtime;
    }
    public void addAutoflag(String autoflag) {
        params.put("autoflag", autoflag);
    }

    public void addMode(String mode) {
        params.put("mode", mode);
    }

    @Deprecated
    public void addOptype(String optype) {
        params.put("optype", optype);
    }
    @Override
    public String toString() {
        // Each value passes through String.valueOf, so a missing key prints "null". For example,
        // an unset order yields "null==order ". Each value appears before its key name.
        return String.valueOf(params.get("version"))+"==version "+
                String.valueOf(params.get("token"))+"==token "+
                String.valueOf(params.get("key"))+"==key "+
                String.valueOf(params.get("now"))+"==now "+
                String.valueOf(params.get("pwd"))+"==pwd "+
                String.valueOf(params.get("actor"))+"==actor "+
                String.valueOf(params.get("uid"))+"==uid "+
                String.valueOf(params.get("btime"))+"==btime "+
                String.valueOf(params.get("etime"))+"==etime "+
                String.valueOf(params.get("count"))+"==count "+
                String.valueOf(params.get("mode"))+"==mode "+
                String.valueOf(params.get("autoflag"))+"==autoflag "+
                String.valueOf(params.get("charset"))+"==charset "+
                String.valueOf(params.get("out"))+"==out "+
                String.valueOf(params.get("order"))+"==order ";

    }
}
