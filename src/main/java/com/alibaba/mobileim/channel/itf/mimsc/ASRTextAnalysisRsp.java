/*
 * Parses a JSON reply into a map from each token to its list of candidate strings, or captures the
 * error text when the reply is not marked successful. Callers run unpackData first and then read
 * getCandidateMap or getExceptionDesc. packData has nothing to send and returns null.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import android.text.TextUtils;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASRTextAnalysisRsp implements ItfPacker {
    /**
     * Entries are only ever added, never cleared, so entries from an earlier unpackData call on
     * the same object stay; a repeated token keeps the last list seen.
     */
    private Map<String,List<String>> mCandidateMap = new HashMap<String, List<String>>();
    private String mExceptionDesc;

    public Map<String, List<String>> getCandidateMap() {
        return mCandidateMap;
    }

    public String getExceptionDesc() {
        return mExceptionDesc;
    }

    @Override
    public byte[] packData() {
        return null;
    }

    @Override
    public int unpackData(byte[] data) {
        JSONObject jo;
        try {
            jo = new JSONObject(new String(data));
            // Only an explicit true "successed" flag takes the parsing path; a missing or false
            // flag falls through to the exceptionDesc branch.
            if(jo.has("successed") && jo.getBoolean("successed")){
                JSONArray returnValue = jo.getJSONArray("returnValue");
                int len = returnValue.length();
                for(int i=0;i<len;i++){
                    JSONObject val = returnValue.getJSONObject(i);
                    String token = val.getString("token");
                    JSONArray candidates = val.getJSONArray("candidates");
                    List<String> candidateList = new ArrayList<String>();
                    int canLen = candidates.length();
                    for(int j=0;j<canLen;j++){
                        String candidate = candidates.getString(j);
                        if(!WXUtil.isEmpty(candidate)){
                            candidateList.add(candidate);
                        }
                    }
                    // Tokens that are empty, or whose candidates were all empty, are dropped; for
                    // example {"token":"ab","candidates":["x",""]} yields ab -> [x].
                    if(!TextUtils.isEmpty(token) && candidateList.size()>0){
                        mCandidateMap.put(token,candidateList);
                    }
                }
                return 0;
            }else if(jo.has("exceptionDesc")){
                mExceptionDesc = jo.getString("exceptionDesc");
            }
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        // Reached on failure and on parse errors; a JSONException partway through leaves the
        // entries already added in the map.
        return -1;
    }
}
