/*
 * Wraps android.util.Log behind a process-wide minimum level and reports error messages to
 * BaseTrack before any filtering. Each level method prints only when sLevel is at or below the
 * matching android.util.Log constant and the message is non-empty. It returns Log's result when it
 * prints, or 0 when it does not. runLogcat starts a shell logcat process that writes rotating
 * files into a logcat folder, on external storage when it is mounted and in the app files
 * directory otherwise. Before starting it, the oldest files are pruned by modification time.
 */
package com.alibaba.wxlib.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.wxlib.track.BaseTrack;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseLog {

	// log levels
	public static final int DEBUG = 3;

	public static final int SPECIAL_LEVEL = 255;

	private static final int MAX_LOGAT_FILES = 10;// 最多保留的日志文件数量

	/**
	 * Starts at Log.ERROR, so only e prints until initLogLevel lowers it; initLogLevel(Log.DEBUG)
	 * also enables d, i and w, but not v, whose constant is lower.
	 */
	private static int sLevel = Log.ERROR;

	public static void initLogLevel(int logLevel) {
		sLevel = logLevel;
	}

	public static int d(String tag, String msg) {
		if (sLevel <= Log.DEBUG && !TextUtils.isEmpty(msg)) {
			return Log.d(tag, msg);
		}
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		if (sLevel <= Log.DEBUG && !TextUtils.isEmpty(msg)) {
			return Log.d(tag, msg, tr);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		// The event is committed before the level check, so errors are reported even when printing
		// is suppressed or msg is empty.
		BaseTrack.getInstance().commitLowEvent("EVENT_ERROR", 2, msg);

		if (sLevel <= Log.ERROR && !TextUtils.isEmpty(msg)) {
			return Log.e(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, Throwable tr) {
		return e(tag, "", tr);
	}

	/**
	 * The BaseTrack report joins msg and the stack trace text, while printing uses msg and tr
	 * separately; an empty msg, as passed by e(tag, tr), still reports but never prints.
	 */
	public static int e(String tag, String msg, Throwable tr) {
		StringWriter sw = null;
		PrintWriter pw = null;
		String errorReport = null;
		try {
			sw = new StringWriter();
			// The trailing space separates the message from the trace text that follows it.
			if (!TextUtils.isEmpty(msg)) {
				sw.write(msg + " ");
			}
			pw = new PrintWriter(sw);
			tr.printStackTrace(pw);
			errorReport = sw.toString();
			BaseTrack.getInstance().commitLowEvent("EVENT_ERROR", 2,
					errorReport);
		} catch (Exception e) {
			Log.e("crashHandler", e.getMessage());
		} finally {
			try {
				sw.close();
			} catch (IOException e) {
			}
		}
		if (sLevel <= Log.ERROR && !TextUtils.isEmpty(msg)) {
			return Log.e(tag, msg, tr);
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		if (sLevel <= Log.INFO && !TextUtils.isEmpty(msg)) {
			return Log.i(tag, msg);
		}
		return 0;
	}

	public static int v(String tag, String msg) {
		if (sLevel <= Log.VERBOSE && !TextUtils.isEmpty(msg)) {
			return Log.v(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		if (sLevel <= Log.WARN && !TextUtils.isEmpty(msg)) {
			return Log.w(tag, msg, tr);
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		if (sLevel <= Log.WARN && !TextUtils.isEmpty(msg)) {
			return Log.w(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, Throwable tr) {
		// There is no message to test here, so only the level decides.
		if (sLevel <= Log.WARN) {
			return Log.w(tag, tr);
		}
		return 0;
	}

	/**
	 * 执行命令行，把logcat日志写到sdcard（或应用目录）中。
	 * 
	 * @param dumpAllOrCurrent
	 *            true，全部日志； false，当前时间点一万行日志。
	 * @return logcat日志目录路径和文件名，失败时为null
	 */
	private static String[] writeLogcat(Context context,
			boolean dumpAllOrCurrent) {
		File f;
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			String _path = sdDir.getAbsolutePath() + "/WXIM_CACHE";
			File _file = new File(_path);
			if (!_file.exists())
				_file.mkdir();
			_path = _file.getAbsolutePath() + File.separator + "logcat";
			f = new File(_path);
			if (!f.exists()) {
				f.mkdirs();
			}
		} else {
			File cacheDir = context.getFilesDir();
			String cachePath = cacheDir.getAbsolutePath() + File.separator
					+ "logcat";
			f = new File(cachePath);
			if (f.exists() == false) {
				f.mkdir();
			}
		}
		// A blank option dumps the whole buffer, while -t 10000 prints only the last 10000 lines.
		String cmd = dumpAllOrCurrent ? " " : " -t 10000 ";

		List<String> progs = new ArrayList<>();
		// Passing the whole logcat line to sh -c lets one formatted string carry all its options.
		progs.add("sh");
		progs.add("-c");

		String suffix = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date(System.currentTimeMillis()));
		if (f != null) {
			File[] files = f.listFiles();
			// With 13 files, sort puts the oldest first and limit is 3, so the three oldest are
			// deleted and ten remain before the new output is added.
			if (files != null && files.length > MAX_LOGAT_FILES) {
				sort(files);
				for (int i = 0, limit = files.length - MAX_LOGAT_FILES; i < limit; i++) {
					if (files[i] != null)
						files[i].delete();
				}
			}
			progs.add(String.format("logcat "
					+ cmd
					// 写至文件
					+ "-f " + f.getPath() + System.getProperty("file.separator")
					// 文件名；最多10个轮转文件，每个2048KB
					+ "%s -v threadtime  -s *:* -n 10 -r 2048", suffix));
		}
		try {
			Process process = new ProcessBuilder(progs).start();
			// Only the bounded dump is waited for; for a full dump, runLogcat returns while the
			// process keeps running.
			if (!dumpAllOrCurrent) {
				process.waitFor();
			}
		} catch (IOException e) {
			Log.e("DEBUG", e.getMessage());
			return null;
		} catch (InterruptedException e) {
			Log.e("DEBUG", e.getMessage());
			return null;
		}
		// Returns the directory path and the yyyyMMdd_HHmmss suffix; null only when starting or
		// waiting fails.
		return new String[] { f.getPath(), suffix };
	}

	/**
	 * 执行命令行，把全部logcat日志写到sdcard（或应用目录）中。
	 */
	public static void runLogcat(Context context) {
		BaseLog.writeLogcat(context, true);
	}

	// 按最后修改时间升序排列
	private static void sort(File[] files) {
		// Each bubble pass moves the smallest lastModified from the end down to index i; pairs
		// with a null entry are never swapped.
		for (int i = 0; i < files.length; i++) {
			File temp = null;
			for (int j = files.length - 1; j > i; j--) {
				temp = null;
				if (files[j] != null && files[j - 1] != null) {
					if (files[j].lastModified() < files[j - 1].lastModified()) {
						temp = files[j];
						files[j] = files[j - 1];
						files[j - 1] = temp;
					}
				}
			}
		}
	}
}
