/*
 * Decodes a pushed tribe invitation from JSON into tid, name, recommender, validatecode, manager
 * and ackId. Callers read these through the getters after unpackData returns 0. Every one of the
 * six keys is required for success, and a failure is reported as -1.
 */
package com.alibaba.mobileim.channel.itf.tribe;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送的邀请入群消息
 */
public class PushInviteTribePacker implements JsonPacker {

    private long tid;
    private String name;
    private String recommender;
    private String validatecode;
    private String manager;
    private String ackId;


    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecommender() {
        return recommender;
    }

    public void setRecommender(String recommender) {
        this.recommender = recommender;
    }

    public String getValidatecode() {
        return validatecode;
    }

    public void setValidatecode(String validatecode) {
        this.validatecode = validatecode;
    }

    @Override
    public String packData() {
        return null;
    }

    @Override
    public int unpackData(String data) {
        // Keys are read in order, and a missing or mistyped one returns -1 after logging. Fields
        // assigned before the failing key keep their new values. For example, a payload lacking
        // "manager" updates tid, name, recommender and validatecode, while manager and ackId keep
        // their old values.
        try {
            JSONObject json = new JSONObject(data);
            tid = json.getLong("tid");
            name = json.getString("name");
            recommender = json.getString("recommender");
            validatecode = json.getString("validatecode");
            manager = json.getString("manager");

            // ackId is read last, so a payload missing only ackId still updates every other field
            // before the method returns -1.
            ackId = json.getString("ackId");
            return 0;
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return -1;
        }
    }

    public String getAckId() {
        return ackId;
    }

    public void setAckId(String ackId) {
        this.ackId = ackId;
    }

    public String getManager() {
        return manager;
    }

    public void setManager(String manager) {
        this.manager = manager;
    }

}
