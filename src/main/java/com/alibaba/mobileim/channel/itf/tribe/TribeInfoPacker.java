/*
 * Requests and parses one tribe's info: packData sends the tribe id and info timestamp, and
 * unpackData copies id, icon, name, bulletin, member count and timestamp from the reply into the
 * tribe.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TribeInfoPacker implements JsonPacker {
	private Tribe tribe;

    public Tribe getTribe() {
		return tribe;
	}

	public void setTribe(Tribe tribe) {
		this.tribe = tribe;
	}

	@Override
    public String packData() {
        // setTribe must be called first, since both values are read from the tribe.
        JSONObject obj = new JSONObject();
        try {
            obj.put("tid", tribe.getTid());
            obj.put("lastModified", tribe.getInfolastModified());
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
            // A supplied tribe is updated in place and keeps its other fields; without one a new
            // tribe is made. Fields set before a missing key stay changed, and -1 is returned.
            if(tribe == null){
            	tribe = new Tribe();
            }
            tribe.setTid(obj.getLong("tid"));
            tribe.setIcon(obj.getString("icon"));
            tribe.setName(obj.getString("name"));
            tribe.setBulletin(obj.getString("bulletin"));
            tribe.setMemberCount(obj.getInt("memberCount"));
            tribe.setInfolastModified(obj.getInt("lastModified"));
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return -1;
        }
        return 0;
    }
}
