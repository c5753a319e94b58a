/*
 * Switches message push on or off for one app key and reports the outcome to the caller through a
 * ResultReceiver. The request string is parsed into a CallTcmsParam, validated, and passed to the
 * TCMPushIO singleton. Results travel back as a TCMResult string under the "data" key.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.action.param.CallTcmsParam;

public class AppStatusAction implements Action<CallTcmsParam>{
	private Context mCtx;
	public AppStatusAction(Context ctx){
		this.mCtx=ctx;
	}
	@Override
	public void setContext(Context ctx) {
	}
	@Override
	public CallTcmsParam parser(String str) {
		return CallTcmsParam.parse(str);
	}
	@Override
	public void process(CallTcmsParam param,
			ResultReceiver mResultReceiver) {
		String appKey = param.appKey;
		boolean enable = param.bool1;
		Bundle bundle = new Bundle();
		// An empty or null appKey is rejected with receiver code -1 and TCMResult code 2. The
		// enable flag needs no check, since a boolean always has a value.
		if(TextUtils.isEmpty(appKey)){
			bundle.putString("data", new TCMResult<Object>(2,"参数非法或缺失").toString());
			mResultReceiver.send(-1, bundle);
			return;
		}
		
        int code = TCMPushIO.getInstance().enableMsgPush(appKey, enable);
        /**
         * 203,310错误码表示clientid缺失，需要修复一次
         */
        if(code == 203||code == 310){
    		TCMResult<String> rst=TCMPushIO.getInstance().getClientId(param.appKey, param.appSecret);
    		if(rst.getCode()==0){
    			Intent i = new Intent("com.alibaba.tcms.TCMSRECEIVER");
    			i.putExtra("xpush_type", "com.alibaba.tcms.CLIENTID_UPDATE");
    			i.putExtra("xpush_data", rst.getData());
    			mCtx.sendBroadcast(i);
    			// The refreshed client id is broadcast before the single retry. If getClientId
    			// fails, the original 203 or 310 stays as the final code.
    			code = TCMPushIO.getInstance().enableMsgPush(appKey, enable);
    		}
        }
        TCMResult<Boolean> result = new TCMResult<Boolean>();
        result.setCode(code);
        result.setData(code == 0);
		bundle.putString("data", result.toString());
		mResultReceiver.send(0, bundle);
		
		
	}
	@Override
	public boolean checkLogin() {
		return true;
	}
	

}
