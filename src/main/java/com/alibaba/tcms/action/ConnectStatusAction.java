/*
 * Reports the current channel status from TCMPushIO as the data of a TCMResult whose code is
 * always 0; the input string is ignored.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

public class ConnectStatusAction implements Action<String>{
	@Override
	public void setContext(Context ctx) {
		
	}
	@Override
	public String parser(String str) {
		return str;
	}
	@Override
	public void process(String inputData,
			ResultReceiver mResultReceiver) {
		int state = TCMPushIO.getInstance().getChannelStatus();
		TCMResult<Integer> result=new TCMResult<Integer>();
		result.setCode(0);
		result.setData(state);
		Bundle bundle = new Bundle();
		bundle.putString("data", result.toString());
		mResultReceiver.send(0, bundle);
	}
	@Override
	public boolean checkLogin() {
		// Returns false, where the alias, tag and client-id actions return true.
		return false;
	}

}
