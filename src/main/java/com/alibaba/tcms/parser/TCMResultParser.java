/*
 * Shared parsing of the TCMResult JSON envelope; subclasses only convert the raw data value into
 * T, so each result type needs its own small subclass.
 */
package com.alibaba.tcms.parser;

import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON text of a TCMResult ({"code":..,"msg":..,"data":..}); subclasses turn the raw
 * data value into T.
 */
public abstract class TCMResultParser<T> {

    private static final String TAG = TCMResultParser.class.getSimpleName();

    protected abstract T convertData(Object data);

    /**
     * Returns null when the text is not a JSON object with a code.
     */
    public TCMResult<T> unPackData(String text) {
        try {
            JSONObject jo = new JSONObject(text);
            // getInt throws when code is missing or not numeric, which makes the method return
            // null; a missing msg stays null rather than becoming an empty string.
            TCMResult<T> result = new TCMResult<T>(jo.getInt("code"), jo.optString("msg", null));
            Object data = jo.opt("data");
            // An explicit JSON null is treated like a missing data field, so convertData() only
            // sees real values. For example, {"code":0,"data":"ok"} passes "ok".
            if (data != null && data != JSONObject.NULL) {
                result.setData(convertData(data));
            }
            return result;
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            return null;
        }
    }
}
