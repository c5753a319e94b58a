/*
 * Converts between JSON array text and a list of SubMsgConfig entries. unpackData appends parsed
 * entries to the held list, packData writes every entry back out with defaults for missing
 * strings, and getSubMsgConfigs sorts the list in place by its sort value before returning it. A
 * private lock serialises parsing and sorting, but packData and addSubMsgConfigs do not take it.
 */
package com.alibaba.mobileim.channel.account;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSubMsgPacker implements JsonPacker {
    
    private final static String TAG = AccountSubMsgPacker.class.getSimpleName();
    /**
     * Zero-length array used only as a monitor object.
     */
    private byte[] lock = new byte[0];
    /**
     * A Vector by default; addSubMsgConfigs swaps in the caller's own list, and later parsing and
     * sorting then change that list directly.
     */
    private List<SubMsgConfig> subMsgConfigList = new Vector<SubMsgConfig>();

    private static final String IS_NEW = "is_new";
    private static final String ID = "id";
    private static final String PID = "pid";
    private static final String TITLE = "title";
    private static final String LOGO_URL = "logoUrl";
    private static final String DESC = "desc";
    private static final String UN_READ_FLAG = "unReadFlag";
    private static final String TEMPLATE_TYPE = "templateType";
    private static final String SORT = "sort";
    private static final String CAN_UNINSTALL = "canUninstall";
    private static final String CHILD = "child";
    private static final String SUBSCRIBED = "subscribed";
    private static final String MEMBERCOUNT = "membercount";
    
    @Override
    public String packData() {
        if (subMsgConfigList == null || subMsgConfigList.isEmpty()) {
            // An empty list produces an empty string, not "[]".
            return "";
        }
        JSONArray jsonArray = new JSONArray();
        for (SubMsgConfig config : subMsgConfigList) {
            // An entry that fails to serialise is logged and left out, while the other entries are
            // still written.
            try {
                JSONObject rankObj = new JSONObject();
                rankObj.put(ID, config.id);
                // A null pid is written as 0.
                rankObj.put(PID, config.pid==null?0: config.pid.intValue());
                rankObj.put(TITLE, TextUtils.isEmpty(config.title) ? "" : config.title);
                rankObj.put(LOGO_URL, config.logoUrl == null ? "" : config.logoUrl);
                rankObj.put(DESC, config.desc == null ? "" : config.desc);
                rankObj.put(SORT, config.sort);
                rankObj.put(TEMPLATE_TYPE, config.templateType);
                rankObj.put(UN_READ_FLAG, config.unReadFlag);
                rankObj.put(CAN_UNINSTALL, config.canUninstall);
                rankObj.put(CHILD, config.isChild);
                rankObj.put(SUBSCRIBED, config.isSubscribed);
                rankObj.put(MEMBERCOUNT, config.membercount);
                rankObj.put(IS_NEW, config.isNew);
                jsonArray.put(rankObj);
            } catch (JSONException e) {
                WxLog.e(TAG, "packData cause error:" + e.getMessage());
            }
        }
        return jsonArray.toString();
    }

    @Override
    public int unpackData(String data) {
        // Null or empty text returns -1 without touching the list.
        if (TextUtils.isEmpty(data)) {
            return -1;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(data);
            // 此处作同步处理，避免在读的时候在执行写操作
            synchronized (lock) {
                // Entries are appended, not replaced, so parsing the same text twice doubles the
                // list. If entry 2 of 3 fails, entry 0 stays added and -1 is returned.
                for (int i = 0; i < jsonArray.length(); i++) {
                    SubMsgConfig subMsgConfig = new SubMsgConfig();
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // All keys here are required except pid, which defaults to 0, and is_new,
                    // which keeps the class default of true.
                    subMsgConfig.id = jsonObject.getInt(ID);
                    if(jsonObject.has(PID)){
                        subMsgConfig.pid = jsonObject.getInt(PID);
                    }else{
                        subMsgConfig.pid = 0;
                    }
                    subMsgConfig.title = jsonObject.getString(TITLE);
                    subMsgConfig.logoUrl = jsonObject.getString(LOGO_URL);
                    subMsgConfig.desc = jsonObject.getString(DESC);
                    subMsgConfig.unReadFlag = jsonObject.getInt(UN_READ_FLAG);
                    subMsgConfig.templateType = jsonObject.getInt(TEMPLATE_TYPE);
                    subMsgConfig.sort = jsonObject.getInt(SORT);
                    subMsgConfig.canUninstall = jsonObject.getBoolean(CAN_UNINSTALL);
                    subMsgConfig.isChild = jsonObject.getBoolean(CHILD);
                    subMsgConfig.isSubscribed = jsonObject.getBoolean(SUBSCRIBED);
                    subMsgConfig.membercount = jsonObject.getInt(MEMBERCOUNT);
                    if(jsonObject.has(IS_NEW)) {
                        subMsgConfig.isNew = jsonObject.getBoolean(IS_NEW);
                    }
                    subMsgConfigList.add(subMsgConfig);
                }
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
            return -1;
        }
        return 0;
    }
    
    /**
     * Passing null makes a later getSubMsgConfigs call throw.
     */
    public void addSubMsgConfigs(List<SubMsgConfig> subMsgConfigList){
        this.subMsgConfigList = subMsgConfigList;
    }
    
    public List<SubMsgConfig> getSubMsgConfigs(){
        // The emptiness check runs outside the lock; only the sort itself is guarded.
        if(!subMsgConfigList.isEmpty()){
            synchronized (lock) {
                // Collections.sort is stable, so entries with equal sort values keep the order
                // they were parsed in.
                Collections.sort(subMsgConfigList, new SubMsgConfig.SubMsgConfigComparator());
            }
        }
        return subMsgConfigList;
    }

}
