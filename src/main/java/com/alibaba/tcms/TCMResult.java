/*
 * Generic result envelope that the sending side fills and turns into JSON text through toString();
 * the same shape is read back by TCMResultParser. Only the code decides success, while msg and
 * data are optional and are left out of the JSON when null.
 */
package com.alibaba.tcms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a push request: a code (0 is success), an optional message and the data. toString()
 * gives the JSON text sent back to the client, which TCMResultParser reads.
 */
public class TCMResult<T> {

    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_DATA = "data";

    // a result never filled in is not a success
    private int code = -1;

    private String msg;

    private T data;

    public TCMResult() {
    }

    /**
     * Leaves data null, so toString() omits the data key.
     */
    public TCMResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Only code 0 counts as success; every other code, negative ones included, is a failure.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(KEY_CODE, code);
            if (msg != null) {
                jo.put(KEY_MSG, msg);
            }
            // Data is put as is: a String becomes a JSON string and a JSONObject nests as an
            // object. For example, code 0 with data "ok" gives {"code":0,"data":"ok"}.
            if (data != null) {
                jo.put(KEY_DATA, data);
            }
        } catch (JSONException e) {
            // only non-finite numbers are refused, which no result carries
        }
        return jo.toString();
    }
}
