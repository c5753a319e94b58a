/*
 * Keeps typed values (string, int, long, float) under string keys through one shared instance. It
 * stores them in Android system settings. Each typed getter passes a type code to getObject, which
 * reads Settings.System. When the setting is missing, getObject reads a file named after the key
 * in an ALIPUSH_CACHE directory on external storage and parses its text. Each typed putter goes
 * through a synchronized putObject, which writes to Settings.System through writeSetting.
 * writeSdcard writes a value's text to that same cache file while holding a file lock.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.tcms.utils.PushLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * 数据持久化管理
 * 
 */
public class PersistManager {

	private static final String TAG = PersistManager.class.getSimpleName();

	/**
	 * Created once when the class loads; the private constructor keeps this the only instance.
	 */
	private static final PersistManager instance = new PersistManager();
	/**
	 * Type codes pick both the Settings accessor and the text parser. Any other code leaves
	 * getObject returning null and writeSetting returning false.
	 */
	private static final int STRING_TYPE = 0;
	private static final int INTEGER_TYPE = 1;
	private static final int LONG_TYPE = 2;
	private static final int FLOAT_TYPE = 3;

	private PersistManager() {

	}

	public static PersistManager getInstance() {
		return instance;
	}

	/**
	 * Returns dftValue when neither the setting nor the cache file gives a value, or when reading
	 * or parsing fails.
	 */
	public Long getLong(Context context, String key, long dftValue) {
		Object obj = getObject(context, LONG_TYPE, key);
		if (obj == null) {
			return dftValue;
		}
		// The cast holds because getObject with LONG_TYPE gives only a Long or null.
		return (Long) obj;
	}

	public Float getFloat(Context context, String key, Float dftValue) {
		Object obj = getObject(context, FLOAT_TYPE, key);
		if (obj == null) {
			return dftValue;
		}
		return (Float) obj;
	}

	public int getInteger(Context context, String key, int dftValue) {
		Object obj = getObject(context, INTEGER_TYPE, key);
		if (obj == null) {
			return dftValue;
		}
		return (Integer) obj;
	}

	public String getString(Context context, String key, String dftValue) {
		Object obj = getObject(context, STRING_TYPE, key);
		if (obj == null) {
			return dftValue;
		}
		return (String) obj;
	}

	/**
	 * Returns null unless a read succeeds. The file is read only when the setting lookup throws
	 * SettingNotFoundException.
	 */
	private Object getObject(Context context, int type, String key) {
		Object result = null;
		boolean settingNotFound = false;
		try {
			if (type == STRING_TYPE) {
				result = Settings.System.getString(
						context.getContentResolver(), key);
			} else if (type == INTEGER_TYPE) {
				result = Settings.System.getInt(context.getContentResolver(),
						key);
			} else if (type == LONG_TYPE) {
				result = Settings.System
						.getLong(context.getContentResolver(), key);
			} else if (type == FLOAT_TYPE) {
				result = Settings.System
						.getFloat(context.getContentResolver(), key);
			}
		} catch (Settings.SettingNotFoundException e) {
			// Only a missing setting triggers the file fallback. Any other failure, caught below,
			// leaves result null with no fallback.
			settingNotFound = true;
		} catch (Throwable e) {
		}

		// 系统设置中没有时，从SD卡缓存读取
		if (settingNotFound) {
			// The fallback needs mounted external storage; without it, or without the file, result
			// stays null.
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/ALIPUSH_CACHE", key);// 存放在根目录下的子目录
				if (file.exists()) {
					InputStream is = null;
					ByteArrayOutputStream baos = null;
					try {
						baos = new ByteArrayOutputStream();
						is = new FileInputStream(file);
						// Reads in 512-byte chunks until end of file and gathers every byte. For
						// example, a file holding the text 42 read as INTEGER_TYPE gives 42.
						byte[] responseBytes = new byte[512];
						int num = 0;
						while ((num = is.read(responseBytes)) != -1) {
							baos.write(responseBytes, 0, num);
						}
						// Bytes are decoded with the platform default charset. A parse failure,
						// such as the text 4.2 for INTEGER_TYPE, is logged and leaves result null,
						// so the caller gets its default.
						if (type == STRING_TYPE) {
							result = new String(baos.toByteArray());
						} else if (type == INTEGER_TYPE) {
							result = Integer
									.parseInt(new String(baos.toByteArray()));
						} else if (type == LONG_TYPE) {
							result = Long.parseLong(new String(baos
									.toByteArray()));
						} else if (type == FLOAT_TYPE) {
							result = Float.parseFloat(new String(baos
									.toByteArray()));
						}
					} catch (Exception e) {
						PushLog.e(TAG, e);

					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e1) {
							}
						}
						if (baos != null) {
							try {
								baos.close();
							} catch (IOException e1) {
							}
						}
					}
				}
			}
		}
		return result;
	}

	public void putLong(Context context, String key, long value) {
		putObject(context, key, LONG_TYPE, value);
	}

	public void putString(Context context, String key, String value) {
		putObject(context, key, STRING_TYPE, value);
	}

	public void putInt(Context context, String key, int value) {
		putObject(context, key, INTEGER_TYPE, value);
	}

	public void putFloat(Context context, String key, float value) {
		putObject(context, key, FLOAT_TYPE, value);
	}

	/**
	 * Synchronized on the singleton, so puts run one at a time across threads of this process. The
	 * success flag from writeSetting is dropped.
	 */
	private synchronized void putObject(Context context, String key, int type,
			Object value) {
		writeSetting(context, key, type, value);
	}

	/**
	 * Returns whether the system settings accepted the write. Each cast matches the boxing the
	 * typed putter did, e.g. putInt boxes its int to an Integer.
	 */
	private boolean writeSetting(Context context, String key, int type,
			Object value) {
		boolean flag = false;
		if (type == STRING_TYPE) {
			flag = Settings.System.putString(context.getContentResolver(), key,
					(String) value);
		} else if (type == INTEGER_TYPE) {
			flag = Settings.System.putInt(context.getContentResolver(), key,
					(Integer) value);
		} else if (type == FLOAT_TYPE) {
			flag = Settings.System.putFloat(context.getContentResolver(), key,
					(Float) value);
		} else if (type == LONG_TYPE) {
			flag = Settings.System.putLong(context.getContentResolver(), key,
					(Long) value);
		}
		return flag;
	}

	/**
	 * Writes the bytes of value.toString(), starting at file offset 0. mkdir creates only the last
	 * directory level, so it does nothing if higher directories are absent.
	 */
	private void writeSdcard(String key, Object value) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/ALIPUSH_CACHE", key);// 存放在根目录下的子目录
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					PushLog.e(TAG, e);
					return;
				}
			}

			RandomAccessFile randomAccessFile = null;
			FileLock flag = null;
			try {
				randomAccessFile = new RandomAccessFile(file, "rw");
				// Locks the whole range from offset 0 for the duration of the write.
				flag = randomAccessFile.getChannel().lock(0, Long.MAX_VALUE,
						true);
				randomAccessFile.write(value.toString().getBytes());

			} catch (Exception e) {
				PushLog.e(TAG, e);
			} finally {
				// The lock is released before the file is closed; errors from either step are
				// ignored.
				if (flag != null) {
					try {
						flag.release();
					} catch (IOException e1) {
					}
				}
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e1) {
					}
				}
			}

		}
	}
}
