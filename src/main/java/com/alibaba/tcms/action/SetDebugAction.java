/*
 * Parses the request string as an integer and passes it to the static TCMPushIO.setDebug. No reply
 * is sent to the ResultReceiver.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.TCMPushIO;

public class SetDebugAction implements Action<Integer>{

	@Override
	public void setContext(Context ctx) {
		
	}

	@Override
	public Integer parser(String str) {
		// Empty input maps to null; non-numeric text throws NumberFormatException from parseInt.
		if(TextUtils.isEmpty(str))
			return null;
		return Integer.parseInt(str);
	}

	@Override
	public void process(Integer input,
			ResultReceiver mResultReceiver) {
		TCMPushIO.setDebug(input);
	}

	@Override
	public boolean checkLogin() {
		return false;
	}

}
