/*
 * Immutable error code and message, rendered as JSON text so a client can read it like a failed
 * TCMResult.
 */
package com.alibaba.tcms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error reply of the push service; toString() gives the same JSON shape as TCMResult, without data.
 */
public class TCMSErrorInfo {

    private final int code;

    private final String msg;

    public TCMSErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * msg is left out when null. For example, code 2 with msg "x" gives {"code":2,"msg":"x"}, and
     * code 2 alone gives {"code":2}.
     */
    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", code);
            if (msg != null) {
                jo.put("msg", msg);
            }
        } catch (JSONException e) {
            // an int and a string are always accepted
        }
        return jo.toString();
    }
}
