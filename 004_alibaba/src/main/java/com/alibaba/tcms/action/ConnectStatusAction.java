/*
 * Answers a channel-status query for the push connection without needing a login; the input passes
 * through unchanged. It wraps the status in a TCMResult with code 0. The result's string form goes
 * under the key "data" to the caller's receiver, with result code 0.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;

public class ConnectStatusAction implements Action<String> {

	@Override
	public void setContext(Context c) {
	}

	@Override
	public boolean checkLogin() {
		return false;
	}

	@Override
	public String parser(String pkg) {
		return pkg;
	}

	@Override
	public void process(String data, ResultReceiver resultReceiver) {
		int status = TCMPushIO.getInstance().getChannelStatus();
		TCMResult<Integer> result = new TCMResult<Integer>();
		result.setCode(0);
		result.setData(status);
		Bundle bundle = new Bundle();
		bundle.putString("data", result.toString());
		resultReceiver.send(0, bundle);
	}

}
