/*
 * Only in debug builds, and only for non-null input, unregisters the default client id and then
 * ends the whole process after a 300 ms pause.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.utils.SDKUtils;

public class SwitchEnvAction implements Action<Integer>{

	private Context context;

	@Override
	public void setContext(Context ctx) {
		this.context = ctx;
	}

	@Override
	public Integer parser(String str) {
		if(TextUtils.isEmpty(str))
			return null;
		return Integer.parseInt(str);
	}

	@Override
	public void process(Integer input,
			ResultReceiver mResultReceiver) {
		if (!SDKUtils.isDebug(context))
			return;
		
		if(input==null)
			return;
		
		TCMPushIO.getInstance().unRegDefaultClientId(context);
		
		// System.exit(0) ends the JVM without replying to mResultReceiver. The 300 ms sleep comes
		// first, and an interrupt only cuts the wait short.
		try {  
            Thread.sleep(300);  
        } catch (InterruptedException e) {  
        }  
        System.exit(0);
	}

	@Override
	public boolean checkLogin() {
		return false;
	}
}
