/*
 * Unregisters the client id given as the raw request string and reports a Boolean TCMResult.
 * Unlike the CallTcmsParam actions, no code triggers a repair-and-retry path.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.TCMSErrorInfo;

public class UnRegClientIdAction implements Action<String>{
	@Override
	public void setContext(Context ctx) {
		
	}
	@Override
	public String parser(String str) {
		return str;
	}
	@Override
	public void process(String clientid,
			ResultReceiver mResultReceiver) {
		Bundle bundle = new Bundle();
		if(TextUtils.isEmpty(clientid)){
			// The error body here is a TCMSErrorInfo rather than a TCMResult, with the same code 2
			// and message.
			bundle.putString("data", new TCMSErrorInfo(2,"参数非法或缺失").toString());
			mResultReceiver.send(-1, bundle);
			return;
		}
        
		int ret = TCMPushIO.getInstance().unregClientId(clientid);
		TCMResult<Boolean> result=new TCMResult<Boolean>();
		result.setCode(ret);
		result.setData(ret==0);
		bundle.putString("data", result.toString());
		mResultReceiver.send(0, bundle);
	}
	@Override
	public boolean checkLogin() {
		return true;
	}
}
