/*
 * Turns the tribe id, name and bulletin given through its setters into one JSON text; unpacking
 * reads nothing and always returns 0.
 */
package com.alibaba.mobileim.gingko.model.tribe;

import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改群名称和群公告的打包类
 */
public class ModifyTribeInfoPacker extends TribePackerBase {

    private long tid;
    private String name;
    private String bulletin;

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBulletin(String bulletin) {
        this.bulletin = bulletin;
    }

    public String packData() {
        // org.json drops a key whose value is null, so an unset name or bulletin is left out; on a
        // JSONException the error is logged and null is returned.
        JSONObject object = new JSONObject();
        try {
            object.put("tid", tid);
            object.put("name", name);
            object.put("bulletin", bulletin);
            return object.toString();
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        return null;
    }

    // the reply carries nothing to read
    public int unpackData(String data) {
        return 0;
    }
}
