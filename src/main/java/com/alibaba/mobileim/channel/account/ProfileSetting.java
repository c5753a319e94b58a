/*
 * Holds a profile's settings: three flags set by the parser, plus the raw "settings" JSON, through
 * which any other key can be read by name. The typed getters return 0 or null when no JSON was
 * attached or the key is missing or has the wrong type, and they log the error.
 */
package com.alibaba.mobileim.channel.account;

import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileSetting implements IProfileAccountSetting {

    // friend verify flag
    private int verifyFlag;
    private int LogisticsAlarmFlag;
    /**
     * Null until setJSONObject is called; all three by-name getters check it first.
     */
    private JSONObject object;
    private int hotBuyAlarmFlag;

    protected ProfileSetting() {
        
    }
    
    protected void setJSONObject(JSONObject object){
        this.object = object;
    }

    public void setVerifyFlag(int verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public void setLogisticsAlarmFlag(int logisticsAlarmFlag) {
        LogisticsAlarmFlag = logisticsAlarmFlag;
    }

    public void setHotBuyAlarmFlag(int flag) {
        hotBuyAlarmFlag = flag;
    }

    @Override
    public int getFriendVerifyFlag() {

        return verifyFlag;
    }

    @Override
    public int getLogisticsAlarmFlag() {
        return LogisticsAlarmFlag;
    }

    @Override
    public int getIntValue(String key) {
        // A missing key gives 0, the same value as a stored 0, so callers cannot tell the two
        // apart.
        int result = 0;
        if(object != null){
            try {
                result = object.getInt(key);
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
        return result;
    }
    
    @Override
    public String getStringValue(String key) {
        // Null both when no JSON is attached and when the key is absent.
        String result = null;
        if(object != null){
            try {
                result = object.getString(key);
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
        return result;
    }
    
    @Override
    public long getLongValue(String key) {
        // Also falls back to 0 when the key is absent or not numeric.
        long result = 0l;
        if(object != null){
            try {
                result = object.getLong(key);
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
        }
        return result;
    }
    
    @Override
    public int getHotBuyAlarmFlag() {
        return hotBuyAlarmFlag;
    }

}
