/*
 * Builds a JSON request carrying one text value and turns it into bytes; only the outgoing
 * direction does any work, so unpackData ignores its input and returns 0.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ASRTextAnalysisReq implements ItfPacker {
    private String mText;

    public void setText(String text) {
        mText = text;
    }

    @Override
    public byte[] packData() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("text", mText);
        } catch (JSONException e) {
            WxLog.e("WxException", e.getMessage(), e);
        }
        // Bytes use the platform default charset, and a JSONException is only logged, so a byte
        // array is still returned.
        return jo.toString().getBytes();
    }

    @Override
    public int unpackData(byte[] data) {
        return 0;
    }
}
