/*
 * Starts a background job that raises the log level, captures logcat for 30 seconds, zips the log
 * directory and uploads it, then restores the level. The caller is answered at once with code 0
 * and data true, before the upload has run, so the reply does not report upload success.
 */
package com.alibaba.tcms.action;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.track.operator.LogTrackOperator;
import com.alibaba.tcms.utils.PushLog;

import java.io.File;

public class FileLogUploadAction implements Action<String> {

	private Context context;

	@Override
	public void setContext(final Context ctx) {
		// Stored for the worker thread's runLogcat call. setContext must run before process, or
		// that call receives null.
		this.context = ctx;
	}

	@Override
	public String parser(String str) {
		return str;
	}

	@Override
	public void process(String inputData, ResultReceiver mResultReceiver) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				
					PushLog.initLogLevel(3);
					PushLog.runLogcat(context);
					// collect logcat output for a while before packing the log files
					try {
						Thread.sleep(30*1000);
					} catch (InterruptedException e) {
					}
					File file = LogTrackOperator.getInstance().getLogFileDir();
					LogTrackOperator.getInstance().zipFile(file, 3, false);
					LogTrackOperator.getInstance().uploadFile();
					PushLog.initLogLevel(255);
				
			}
		}).start();

		TCMResult<Object> result = new TCMResult<Object>();
		result.setCode(0);
		result.setData(true);
		Bundle bundle = new Bundle();
		bundle.putString("data", result.toString());
		mResultReceiver.send(0, bundle);

	}

	@Override
	public boolean checkLogin() {
		return false;
	}
}
