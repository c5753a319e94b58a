/*
 * Stores and reads app settings as key-value pairs in one lazily opened private preferences file.
 * Typed setters each build an editor, put one value and hand it to SharedPreferencesCompat.apply;
 * typed getters fall back to a default. A first-login flag lives in the same file and is backed up
 * by two marker files on external storage. setFirstLogin writes the flag and the markers, and
 * isFirstLogin treats either marker as proof that a login already happened. A separate per-name
 * cache of preference files is kept for other callers in the package.
 */
package com.alibaba.mobileim.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.SharedPreferencesCompat;

import java.io.File;
import java.util.HashMap;

/**
 * Preference 工具类,用于App 配置信息的读取.
 */
public class IMPrefsTools {

	public static final String REPLYBAR_SELECTED_SMILY = "replybar_selected_smily";
	public static final String REPLYBAR_SELECTED_SMILY_PAGE = "replybar_selected_smily_page";
	public static final String REPLYBAR_SELECTED_GIF_PAGE = "replybar_selected_gif_page";

	public static final String HAS_LOGIN_OUT = "hasLoginOut";
	public static final String ACCOUNT = "account";

	public static final String LOGIN_SUCCESS_ADDRESS = "login_success_address";

	private static final String UPDATE_CLIENT_INFO = "UpdateClientInfo";
	private static final String IS_FIRST_LOGIN = "isFirstLogin";
	private static final String FIRST_LOGIN_FILE_NAME = "firstLogin";

	private static final String TTID_TIME = "ttid_time";
	public static final String LOGIN_UUID = "login_uuid";

	public static final String CONTACTS_SYNC_STATE = "contacts_sync_state";
	public static final String LAST_AUTO_SYNC_RECENT_CONTACT = "lastAutoSyncRecentContact";

	/**
	 * Caches one SharedPreferences per file name so that repeated lookups reuse the first
	 * instance; the keys are the file names passed to getPreferences.
	 */
	private static final HashMap<String, SharedPreferences> sSharedPrefs = new HashMap();
	private static SharedPreferences defalultSprefs = null;

	public static boolean isAsync = true;

	/**
	 * Returns the cached instance when present, otherwise opens the file in mode 0 (private) and
	 * caches it before returning.
	 */
	static SharedPreferences getPreferences(Context context, String fileName) {
		SharedPreferences spreferences = null;

		if (sSharedPrefs.get(fileName) != null) {
			return (SharedPreferences) sSharedPrefs.get(fileName);
		}
		spreferences = context.getSharedPreferences(fileName, 0);
		sSharedPrefs.put(fileName, spreferences);

		return spreferences;
	}

	/**
	 * Opened on first use and kept in a static field, so the Context of later calls is ignored
	 * once it is set; every typed getter and setter below goes through this file.
	 */
	private static SharedPreferences getDefaultPreferences(Context context) {
		if (defalultSprefs != null) {
			return defalultSprefs;
		} else {
			defalultSprefs = context.getSharedPreferences("ywPrefsTools", Context.MODE_PRIVATE);
			return defalultSprefs;
		}

	}

	/**
	 * 向文件中以 key-value 的形式写入长整型的值.
	 */
	public static void setLongPrefs(final Context context, final String key, final long value) {
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.putLong(key, value);
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * 从文件中获得Long，若是不存在该值，那么就返回默认的0
	 */
	public static long getLongPrefs(final Context context, final String key) {
		// A key that was never set reads as 0 here.
		return getLongPrefs(context, key, 0l);
	}

	/**
	 * 获得key 所对应的Long值，若是不存在该值，那么返回 defaultValue
	 */
	public static long getLongPrefs(final Context context, final String key, final long defaultValue) {
		return getDefaultPreferences(context).getLong(key, defaultValue);
	}

	/**
	 * 向文件中写入Boolean的值
	 */
	public static void setBooleanPrefs(final Context context, final String key, final boolean value) {
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.putBoolean(key, value);
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * 读取文件中的值，默认为false
	 */
	public static boolean getBooleanPrefs(final Context context, final String key) {
		return getBooleanPrefs(context, key, false);
	}

	/**
	 * 读取key 所对应的Boolean值，若是不存在该值，那么返回 defauValue
	 */
	public static boolean getBooleanPrefs(final Context context, final String key,boolean defauValue) {
	
		return getDefaultPreferences(context).getBoolean(key,defauValue);
	}
	/**
	 * 以 key-value 的形式存取String的值 若是key 存在那么就覆盖原来的值
	 */
	public static void setStringPrefs(final Context context, final String key, final String value) {
		// An empty key or a null value is dropped without writing, so a stored string can't be
		// cleared by passing null; removePrefs does that.
		if ((TextUtils.isEmpty(key)) || (value == null)) {
			return;
		}
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.putString(key, value);
		SharedPreferencesCompat.apply(editor);
	}
	public static String getStringPrefs(final Context context, final String key) {
		// Missing keys read as the empty string.
		return getStringPrefs(context, key, "");
	}
	/**
	 * 依据key 读取 String 中的值，若是key不存在，那么就返回默认的值
	 */
	public static String getStringPrefs(final Context context, final String key,String defaultvalue) {
		return getDefaultPreferences(context).getString(key, defaultvalue);
	}

	/**
	 * 删除key 指向的key-value
	 */
	public static void removePrefs(final Context context, final String key) {
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.remove(key);
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * 写入一个int参数
	 */
	public static void setIntPrefs(final Context context, final String key, final int value) {
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.putInt(key, value);
		SharedPreferencesCompat.apply(editor);
	}

	public static int getIntPrefs(final Context context, final String key) {
		return getIntPrefs(context, key, 0);
	}

	/**
	 * 读取int数据
	 *
	 */
	public static int getIntPrefs(final Context context, final String key, final int defalutValue) {
		return getDefaultPreferences(context).getInt(key, defalutValue);
	}

	/**
	 * 保存配置文件，表明已经不是第一次登陆
	 */
	static void setFirstLogin(Context context) {
		// The flag is cleared in preferences first, so it is recorded even when external storage
		// is unavailable and no marker file can be written.
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.putBoolean(IS_FIRST_LOGIN, false);
		SharedPreferencesCompat.apply(editor);

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				createFirstLoginFile();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * 创建是否是第一次登陆的配置文件
	 */
	private static void createFirstLoginFile() {
		try {
			// Any exception anywhere in this block is printed and ends the method, so a failure on
			// this first marker also skips the /.sys marker below.
			File firstLogin = new File(IMConstants.rootPath, FIRST_LOGIN_FILE_NAME);
			if (!firstLogin.exists()) {
				// Parent directories are made first because createNewFile needs an existing
				// directory.
				File ywFilePath = new File(IMConstants.rootPath);
				if (!ywFilePath.exists()) {
					ywFilePath.mkdirs();
				}
				firstLogin.createNewFile();
			}

			firstLogin = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.sys/" + FIRST_LOGIN_FILE_NAME);
			if (!firstLogin.exists()) {

				File ywFilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.sys");
				if (!ywFilePath.exists()) {
					ywFilePath.mkdirs();
				}
				firstLogin.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 判断是否是第一次登陆
	 */
	static boolean isFirstLogin(Context context) {
		IMUtil.checkProcess();
		// An absent key counts as a first login.
		boolean firstLogin = getDefaultPreferences(context).getBoolean(IS_FIRST_LOGIN, true);

		// With storage mounted, either marker file overrides a missing flag: for example, flag
		// unset and only the /.sys marker present gives false.
		if (firstLogin && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File firstLoginFile = new File(IMConstants.rootPath, FIRST_LOGIN_FILE_NAME);

			File externalFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.sys/" + FIRST_LOGIN_FILE_NAME);
			if (firstLogin) {
				if (firstLoginFile.exists()) {
					firstLogin = false;
				}
				if (externalFile.exists()) {
					firstLogin = false;
				}
			}
		}
		// Whenever the result is false the marker files are written again, so one surviving marker
		// restores the other; the preference flag itself is not changed here.
		if (!firstLogin) {
			createFirstLoginFile();
		}

		return firstLogin;
	}

	/**
	 * 保存更新客户端信息的值
	 */
	public static void setUpdateClientInfoValue(final Context context, final String value) {
		SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
		editor.putString(UPDATE_CLIENT_INFO, value);
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * 获取更新客户端信息的值
	 */
	public static String getUpdateClientInfoValue(final Context context) {

		return getDefaultPreferences(context).getString(UPDATE_CLIENT_INFO, "");
	}
}
