/*
 * Stores typed values (String, int, long, float) under a key in two places: Settings.System and a
 * file named after the key under the ALIPUSH_CACHE directory on external storage. Reads try
 * Settings first and fall back to the file only when Settings reports the key missing. Writes go
 * to the file first and then to Settings, and putObject serializes them. Each getter returns the
 * caller's default when neither store yields a value or a read fails.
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
 * 声明本数据持久化类的目的，是取代之前的SharedPreferences来读写配置数据的方式，要解决的需求点有：
 * 1、解决某些异常状况下SP中的数据会清除，导致push无法获取到之前存储的配置值(如deviceid等)
 * 本管理器的使用，必须要注意：
 * 不要在getString等操作时候做大块循环的内存分配，否则会导致gc影响用户体验，目前对一次getString = 512字节（创建了一次512的一维数组）
 */

public class PersistManager {
	
    private static final String TAG = PersistManager.class.getSimpleName();
    private static final PersistManager instance = new PersistManager();
    /**
     * Each code selects both the Settings accessor and the text parser, so a key should be read
     * with the getter that matches its putter.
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
     * The primitive default is boxed, so getLong never returns null.
     */
    public Long getLong(Context context, String key, long defaultValue) {
    	Object obj = getObject(context, LONG_TYPE, key);
    	if (obj == null) {
    		return defaultValue;
    	} else {
    		return (Long)obj;
    	}
    }

    /**
     * Unlike the other getters, the default here is a Float object, so a null default can produce
     * a null result.
     */
    public Float getFloat(Context context, String key, Float defaultValue) {
    	Object obj = getObject(context, FLOAT_TYPE, key);
    	if (obj == null) {
    		return defaultValue;
    	} else {
    		return (Float)obj;
    	}
    }

    /**
     * Unboxes the stored Integer. An empty lookup yields the primitive default instead.
     */
    public int getInteger(Context context, String key, int defaultValue) {
    	Object obj = getObject(context, INTEGER_TYPE, key);
    	if (obj == null) {
    		return defaultValue;
    	} else {
    		return (Integer)obj;
    	}
    }

    public String getString(Context context, String key, String defaultValue) {
    	Object obj = getObject(context, STRING_TYPE, key);
    	if (obj == null) {
    		return defaultValue;
    	} else {
    		return (String)obj;
    	}
    }
    
    private Object getObject(Context context, int type, String key) {
        Object result = null;
        try {
            if (type == STRING_TYPE) {
                result = Settings.System.getString(context.getContentResolver(), key);
                // Settings.System.getString returns null for a missing key instead of throwing.
                // The explicit throw sends strings to the same file fallback that the numeric
                // getters reach through their own SettingNotFoundException.
                if (result == null) {
                    throw new Settings.SettingNotFoundException(key);
                }
            } else if (type == INTEGER_TYPE) {
                result = Settings.System.getInt(context.getContentResolver(), key);
            } else if (type == LONG_TYPE) {
            	result = Settings.System.getLong(context.getContentResolver(), key);
            } else if (type == FLOAT_TYPE) {
            	result = Settings.System.getFloat(context.getContentResolver(), key);
            }
        } catch (Settings.SettingNotFoundException e) {
            // The file is consulted only when external storage is mounted. Otherwise the result
            // stays null and the caller gets its default.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + PushConstant.ALI_PUSH_CACHE_DIRECTION);
                File file = new File(rootDir, key);
                if (!file.exists()) {
                    result = null;
                } else {
                    InputStream is = null;
                    ByteArrayOutputStream baos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        is = new FileInputStream(file);
                        // The file is read in 512-byte chunks. For example, a 1300-byte file takes
                        // reads of 512, 512 and 276 bytes before read returns -1.
                        byte[] bytes = new byte[512];
                        int len = -1;
                        while ((len = is.read(bytes)) != -1) {
                            baos.write(bytes, 0, len);
                        }
                        if (type == STRING_TYPE) {
                            // Decodes with the platform default charset, the same one getBytes
                            // uses in writeSdcard.
                            result = new String(baos.toByteArray());
                        } else if (type == INTEGER_TYPE) {
                            // Unparsable content such as "abc" throws NumberFormatException, which
                            // is caught and logged below. The result stays null, so the getter
                            // returns its default.
                            result = Integer.parseInt(new String(baos.toByteArray()));
                        } else if (type == LONG_TYPE) {
                        	result = Long.parseLong(new String(baos.toByteArray()));
                        } else if (type == FLOAT_TYPE) {
                        	result = Float.parseFloat(new String(baos.toByteArray()));
                        }
                    } catch (Exception e1) {
                        PushLog.e(TAG, e1);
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
        }catch(Throwable e){

		}
        // Any other Throwable, such as one raised by the Settings provider, is swallowed. Whatever
        // was assigned before it, usually null, is returned.
        return result;
    }
    
    /**
     * The long is boxed to Long here, which is what writeSetting casts to for LONG_TYPE.
     */
    public void putLong(Context context, String key, long value) {
        putObject(context, key, LONG_TYPE, value);
    }
    
    public void putString(Context context, String key, String value) {
        putObject(context,key, STRING_TYPE, value);
    }

    public void putInt(Context context, String key, int value) {
        putObject(context,key, INTEGER_TYPE, value);
    }
    
    public void putFloat(Context context, String key, float value) {
        putObject(context,key, FLOAT_TYPE, value);
    }
    
    /**
     * Synchronized so concurrent puts reach the settings provider one at a time. The file read as
     * a fallback is written first.
     */
    private synchronized void putObject(Context context, String key, int type,
            Object defaultValue) {
        // writeSetting has no catch, so an exception from the Settings provider reaches the caller
        // after the file already holds the new value.
        writeSdcard(key, defaultValue);
        writeSetting(context, key, type, defaultValue);
    }
    
    /**
     * Returns the provider's success flag, but putObject does not look at it.
     */
    private boolean writeSetting(Context context, String key, int type, Object defaultValue) {
        boolean result = false;
        if (type == STRING_TYPE) {
            result = Settings.System.putString(context.getContentResolver(), key, (String) defaultValue);
        } else if (type == INTEGER_TYPE) {
            result = Settings.System.putInt(context.getContentResolver(), key, (Integer) defaultValue);
        } else if (type == FLOAT_TYPE) {
        	result = Settings.System.putFloat(context.getContentResolver(), key, (Float) defaultValue);
        } else if (type == LONG_TYPE) {
        	result = Settings.System.putLong(context.getContentResolver(), key, (Long) defaultValue);
        }
        return result;
    }

    /**
     * Replaces the file's content with the value's toString bytes. mkdir creates only one level,
     * so the storage root must already exist.
     */
    private void writeSdcard(String key, Object defaultValue) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + PushConstant.ALI_PUSH_CACHE_DIRECTION);
            File file = new File(rootDir, key);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdir();
            }
            // If the file cannot be created, only the file write is abandoned; putObject still
            // goes on to writeSetting.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    PushLog.e(TAG, e);
                    return;
                }
            }

            RandomAccessFile raf = null;
            FileLock lock = null;

            try {
                raf = new RandomAccessFile(file, "rw");
                // Locks the whole range, from position 0 with size Long.MAX_VALUE, for the
                // duration of the truncate and write.
                lock = raf.getChannel().lock(0L, Long.MAX_VALUE,
                        true);
                // Truncating first stops a shorter value from leaving old bytes behind. Writing
                // "7" over "123" without it would leave "723".
                raf.setLength(0);
                raf.write(defaultValue.toString().getBytes());

            } catch (Exception e) {
                PushLog.e(TAG, e);
            } finally {
                // The lock is released before the file is closed.
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
