/*
 * Unwraps a server envelope of the form {code, msg, data} for a wrapped callback. A code of 200
 * passes "data" on as a string. Any other code is reported with its "msg", and unparsable input is
 * reported as error 11. onError drops code 13 entirely.
 */
package com.alibaba.mobileim.channel.account;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSubMsgJsonInterpret implements IWxCallback {
    
    private static final String TAG = AccountSubMsgJsonInterpret.class.getSimpleName();
    private IWxCallback callback;
    
    public AccountSubMsgJsonInterpret(IWxCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object... results) {
        if (results != null && results.length == 1) {
            String result = (String) results[0];
            if(result != null){
                WxLog.d(TAG, "AccountSubMsgJsonInterpret:" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing or non-integer "code" throws and becomes error 11 carrying the
                    // exception text.
                    int code = jsonObject.getInt("code");
                    if (code == 200) {
                        Object data = jsonObject.get("data");
                        if(callback != null){
                            // A JSON object or array in "data" is re-serialised, so the callback
                            // receives JSON text and not a parsed object.
                            callback.onSuccess(data.toString());
                        }
                    } else {
                        // If "msg" is missing here, the JSONException replaces the server code
                        // with error 11.
                        onError(code, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    onError(11, e.toString());
                }
            }else{
                onError(11, "");
            }
        }else{
            onError(11, "");
        }
    }
    
    @Override
    public void onError(int errCode, String errMsg) {
        // Code 13 never reaches the wrapped callback, including when it comes from onSuccess.
        if(errCode == 13){
            return;
        }
        if(callback != null){
            callback.onError(errCode, errMsg);
        }
    }
    
    @Override
    public void onProgress( int progress) {
        
    }
}
