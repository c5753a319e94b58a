/*
 * Stores small string, int, long and float values under a key in Settings.System and mirrors each
 * one as text in a file named after the key under WXIM_CACHE on external storage. Each put writes
 * the file first and then the setting, under the singleton's lock. Each get reads the setting and
 * reads and parses the file only when the setting is missing. The getters return the caller's
 * default when neither store yields a value. The private type codes tie each getter and putter to
 * the matching Settings call and parse.
 */
package com.alibaba.wxlib.store;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.wxlib.log.BaseLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * <p/>
 * Information. This class is used for storing a piece of information as
 * persistent in the system settings. When a value is missing there, it is
 * read from a cache file on the sdcard. </p>
 */
public class PersistManager {

	private static final String TAG = PersistManager.class.getSimpleName();

	/**
	 * Created with the class, so every caller shares one instance and therefore one lock for
	 * putObject.
	 */
	private static final PersistManager instance = new PersistManager();

	private PersistManager() {

	}

	public static PersistManager getInstance() {
		return instance;
	}

	/**
	 * Get long value.
	 * 
	 * @param key
	 *            the key
	 * @param defMins
	 *            the default value
	 * @return long value
	 */
	public Long getLong(Context context, String key, long defMins) {
		Object ob = this.getObject(context, LONG_TYPE, key);
		// Null means the key was in neither store, or its file failed to read or parse; for
		// example, getLong(ctx, "k", 30) then returns 30.
		if (ob == null)
			return defMins;
		else
			return (Long) ob;
	}

	public Float getFloat(Context context, String key, Float defaultValue) {
		Object ob = this.getObject(context, FLOAT_TYPE, key);
		if (ob == null)
			return defaultValue;
		else
			return (Float) ob;
	}

	/**
	 * Get int value.
	 * 
	 * @param key
	 *            the key
	 * @return int value
	 */
	public int getInteger(Context context, String key, int defMins) {
		Object ob = this.getObject(context, INTEGER_TYPE, key);
		if (ob == null)
			return defMins;
		else
			return (Integer) ob;
	}

	/**
	 * Get string value.
	 * 
	 * @param key
	 *            the key
	 * @return string
	 */
	public String getString(Context context, String key, String defMins) {
		Object ob = this.getObject(context, STRING_TYPE, key);
		// A stored empty string is returned as it is and is not replaced by the default.
		if (ob == null)
			return defMins;
		else
			return (String) ob;
	}

	private static final int STRING_TYPE = 0;
	private static final int INTEGER_TYPE = 1;
	private static final int LONG_TYPE = 2;
	private static final int FLOAT_TYPE = 3;

	private Object getObject(Context context, int type, String key) {
		Object value = null;
		try {
			if (type == STRING_TYPE) {
				value = Settings.System.getString(context.getContentResolver(),
						key);
				// Settings.System.getString returns null for a missing key instead of throwing, so
				// throwing here sends strings down the same file fallback the number getters take
				// when their Settings call throws SettingNotFoundException.
				if (value == null) {
					throw new Settings.SettingNotFoundException(key);
				}
			} else if (type == INTEGER_TYPE) {
				// A setting that exists but does not hold a valid number also throws
				// SettingNotFoundException, so it falls back to the file as well.
				value = Settings.System.getInt(context.getContentResolver(),
						key);
			} else if (type == LONG_TYPE) {
				value = Settings.System.getLong(context.getContentResolver(),
						key);
			} else if (type == FLOAT_TYPE) {
				value = Settings.System.getFloat(context.getContentResolver(),
						key);
			}
		} catch (Settings.SettingNotFoundException e) {
			// 如果系统没有记录这个值，就读取sdcard缓存中的内容。
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File sdCardPath = Environment.getExternalStorageDirectory();
				File file = new File(sdCardPath.getAbsolutePath()
						+ "/WXIM_CACHE", key);
				if (!file.exists()) {
					// The file is missing too, so the result is null and the getter uses its
					// default.
					return null;
				}
				ByteArrayOutputStream byteOutStream = null;
				FileInputStream fis = null;
				try {
					byteOutStream = new ByteArrayOutputStream();
					fis = new FileInputStream(file);
					// Reading in 512-byte chunks uses one small buffer per call, whatever the size
					// of the file.
					byte[] buf = new byte[512];
					int len;
					while ((len = fis.read(buf)) != -1) {
						byteOutStream.write(buf, 0, len);
					}
					if (type == STRING_TYPE) {
						// Bytes are decoded with the platform default charset, the same one
						// writeSdcard's getBytes uses, so a value written there reads back
						// unchanged.
						value = new String(byteOutStream.toByteArray());
					} else if (type == INTEGER_TYPE) {
						// Text that fails to parse, such as "abc" for an int, throws
						// NumberFormatException, which is logged below and leaves value null.
						value = Integer.parseInt(new String(byteOutStream
								.toByteArray()));
					} else if (type == LONG_TYPE) {
						value = Long.parseLong(new String(byteOutStream
								.toByteArray()));
					} else if (type == FLOAT_TYPE) {
						value = Float.parseFloat(new String(byteOutStream
								.toByteArray()));
					}
				} catch (Exception e1) {
					BaseLog.e(TAG, e1);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e2) {
						}
					}
					if (byteOutStream != null) {
						try {
							byteOutStream.close();
						} catch (IOException e1) {
						}
					}
				}
			}
		}

		return value;
	}

	/**
	 * Record long value.
	 * 
	 * @param key
	 *            the key
	 * @param l
	 *            the value
	 */
	public void putLong(Context context, String key, long l) {
		// The explicit box gives writeSetting the Long that its LONG_TYPE cast needs; putInt and
		// putFloat get an Integer and a Float by autoboxing.
		this.putObject(context, key, LONG_TYPE, (Long) l);
	}

	/**
	 * Record String value.
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            value
	 */
	public void putString(Context context, String key, String value) {
		this.putObject(context, key, STRING_TYPE, value);
	}

	/**
	 * Record int value.
	 * 
	 * @param key
	 *            key
	 * @param i
	 *            value
	 */
	public void putInt(Context context, String key, int i) {
		this.putObject(context, key, INTEGER_TYPE, i);
	}

	public void putFloat(Context context, String key, float f) {
		this.putObject(context, key, FLOAT_TYPE, f);
	}

	/**
	 * Synchronized on the shared instance, so two puts cannot interleave their file and setting
	 * writes. The boolean from writeSetting is dropped, so callers are not told whether the
	 * setting was stored.
	 */
	private synchronized void putObject(Context context, String key, int type,
			Object value) {
		this.writeSdcard(key, value);
		this.writeSetting(context, key, type, value);
	}

	private boolean writeSetting(Context context, String key, int type,
			Object value) {
		boolean ret = false;
		// A type code outside the four leaves ret false and writes nothing.
		if (type == STRING_TYPE) {
			ret = Settings.System.putString(context.getContentResolver(), key,
					(String) value);
		} else if (type == INTEGER_TYPE) {
			ret = Settings.System.putInt(context.getContentResolver(), key,
					(Integer) value);
		} else if (type == FLOAT_TYPE) {
			ret = Settings.System.putFloat(context.getContentResolver(), key,
					(Float) value);
		} else if (type == LONG_TYPE) {
			ret = Settings.System.putLong(context.getContentResolver(), key,
					(Long) value);
		}
		return ret;
	}

	private void writeSdcard(String key, Object value) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File sdCardPath = Environment.getExternalStorageDirectory();
			File file = new File(sdCardPath.getAbsolutePath()
					+ "/WXIM_CACHE", key);
			File sdParent = file.getParentFile();
			if (!sdParent.exists()) {
				// mkdir creates only the WXIM_CACHE directory itself, so this step relies on the
				// storage root already existing.
				sdParent.mkdir();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					BaseLog.e(TAG, e);
					return;
				}
			}
			RandomAccessFile fos = null;
			FileLock lock = null;
			try {
				fos = new RandomAccessFile(file, "rw");
				// Takes a shared lock over the whole file from offset 0, held only for the write
				// and released in finally before the close.
				lock = fos.getChannel().lock(0, Long.MAX_VALUE, true);
				// Truncating first matters: writing "7" over an old "12345" without it would leave
				// "72345", which getInteger would then read as 72345.
				fos.setLength(0);
				// The value is stored as its toString text, for example a Float 1.5f as "1.5",
				// which is the text the fallback parses back.
				fos.write((value.toString()).getBytes());
			} catch (Exception e2) {
				BaseLog.e(TAG, e2);
			} finally {
				if (lock != null) {
					try {
						lock.release();
					} catch (IOException e2) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
