/*
 * Writes a log string to a timestamped folder, hands that folder and a zip path to
 * UploadProcessor, and returns its result; on failure both the zip and the folder are deleted.
 * External storage is used when mounted, otherwise the app's files directory. The zip name is kept
 * in a static field that getFileName returns.
 */
package com.alibaba.mobileim.log;

import android.content.Context;
import android.os.Environment;

import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.processor.UploadProcessor;
import com.alibaba.mobileim.channel.util.SimpleKVStore;
import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUpload {
	private static final String TAG = "LogUpload";
	private static final String OPENIM_MONITOR_DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/openim/";
	public static String getFileName() {
		return filename;
	}

	/**
	 * Null until the first uploadLog call with a non-null context; each later call overwrites it.
	 */
	private static String filename = null;

	public static ProcessResult uploadLog(String log, Context context) {
		ProcessResult ret = null;
		if (context == null) {
			WxLog.e(TAG, "executeMonitor method context:" + context);
			// Returns null here, so callers must handle a null result.
			return ret;
		}
		String sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date());
		String logdir = OPENIM_MONITOR_DIR +sdf;

		String sdStatus = Environment.getExternalStorageState();
//		使用sd卡存放日志
		if(sdStatus!=null && sdStatus.equals(Environment.MEDIA_MOUNTED)){
            File openim = new File(OPENIM_MONITOR_DIR);
            if (!openim.exists()) {
                openim.mkdir();
            }
        } else {
        	logdir = context.getFilesDir().getAbsolutePath() + sdf;
		}

		String lastUserId = SimpleKVStore.getStringPrefs("last_user_id_for_log");
		// The name joins the timestamp, the stored last user id and a fixed suffix, so two calls
		// in the same millisecond for one user produce the same name.
		filename = sdf + "_" + lastUserId + "_openim_monitor.zip";
		// The zip targets the same storage as the log folder.
		String zipPath = (logdir.startsWith(OPENIM_MONITOR_DIR) ? OPENIM_MONITOR_DIR : context.getFilesDir().getAbsolutePath() + "/") + filename;

		WxLog.i(TAG, zipPath);
		WXFileTools.writeFile(logdir, "log_monitor.log", log.getBytes());

		UploadProcessor uploadTProcessor = new UploadProcessor(zipPath, logdir);
		ret = uploadTProcessor.process();

		if (!ret.success) {
			WXFileTools.deleteFile(new File(zipPath));
			WXFileTools.deleteFile(new File(logdir));
		}

		return ret;
	}

}
