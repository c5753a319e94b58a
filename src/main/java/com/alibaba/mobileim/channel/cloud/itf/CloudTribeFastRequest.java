/*
 * Builds a tribe request with the tribe id, a time range, a count and flags. addOrder,
 * addAutoflag, addMode and the deprecated addOptype write only the map. addOptype(int) writes only
 * the JSON.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import org.json.JSONException;

public class CloudTribeFastRequest extends CloudBaseRequest {
	
	public CloudTribeFastRequest(){
		try {
			// The base constructor has already put "mobile" under "out", so this put leaves the
			// JSON unchanged.
			jsonObject.put("out", "mobile");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addPwd(String pwd) {
		params.put("pwd", pwd);
	}
	
	public void addTribeid(long tribeid){
		params.put("tribeid", String.valueOf(tribeid));
		try {
			// The tribe id goes into the JSON as a string, for example 42 becomes "42", while
			// btime and etime stay numeric.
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

    public void addOptype(int optype){
        try {
            jsonObject.put("optype", optype);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
