/*
 * Fetches the client id for an app key and returns the whole TCMResult from TCMPushIO to the
 * caller, so its code and data pass through unchanged. It has no repair or retry step and holds no
 * Context.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.action.param.CallTcmsParam;

public class ClientIdAction implements Action<CallTcmsParam> {
	public ClientIdAction() {
	}

	@Override
	public void process(CallTcmsParam param,
			ResultReceiver mResultReceiver) {
		// Only appKey is required; an empty one yields receiver code -1 with TCMResult code 2.
		if(TextUtils.isEmpty(param.appKey)){
			Bundle bundle=new Bundle();
			bundle.putString("data", new TCMResult<Object>(2,"参数非法或缺失").toString());
			mResultReceiver.send(-1, bundle);
			return;
		}
		TCMResult<String> result=TCMPushIO.getInstance().getClientId(param.appKey, param.appSecret);
		Bundle bundle=new Bundle();
		bundle.putString("data", result.toString());
		mResultReceiver.send(0, bundle);
	}

	@Override
	public CallTcmsParam parser(String str) {
		return CallTcmsParam.parse(str);
	}

	@Override
	public void setContext(Context ctx) {
	}

	@Override
	public boolean checkLogin() {
		return true;
	}

}
