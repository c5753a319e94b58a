package com.alibaba.tcms.track.operator;

import android.content.Context;
import android.os.Environment;

import com.alibaba.tcms.utils.GzipUtil;
import com.alibaba.tcms.utils.PushLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the tracked events: each level is appended to its own "<level>.log" file, which zipFile
 * packs into "<level>_<time>.gz" for upload.
 */
public class LogClickedOperator extends BaseOperator {

    private static final String TAG = LogClickedOperator.class.getSimpleName();

    private static final String LOG_POSTFIX = ".log";

    // created with the class: the upload holds the class lock while it records its own event
    private static final LogClickedOperator instance = new LogClickedOperator();

    private Context context;

    private LogClickedOperator() {
    }

    public static LogClickedOperator getInstance() {
        return instance;
    }

    @Override
    public void init(Context ctx) {
        context = ctx;
    }

    @Override
    public File getLogFileDir() {
        File parentDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            parentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/ALIPUSH_CACHE" + File.separator + "track");
        } else {
            parentDir = new File(context.getFilesDir(), "track");
        }
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        return parentDir;
    }

    @Override
    public void writeLog(String line, int level) {
        synchronized (LogClickedOperator.class) {
            Writer writer = null;
            try {
                File file = new File(getLogFileDir(), level + LOG_POSTFIX);
                writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                writer.write(line);
                writer.write('\n');
                writer.flush();
            } catch (Exception e) {
                PushLog.e(TAG, e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Packs the "<count>.log" file of dir into a new file; with isDelete the packed file is removed.
     */
    @Override
    public boolean zipFile(File dir, int count, boolean isDelete) {
        synchronized (LogClickedOperator.class) {
            File source = new File(dir, count + LOG_POSTFIX);
            if (!source.exists() || source.length() <= 0) {
                return false;
            }
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
            File target = new File(dir, String.format(Locale.US, LOG_PREFIX_FORMAT, count, timeStamp) + ZIP_POSTFIX);
            // a second pack of the level within the same millisecond keeps the first one
            for (int i = 1; target.exists(); i++) {
                target = new File(dir, String.format(Locale.US, LOG_PREFIX_FORMAT, count, timeStamp + "_" + i) + ZIP_POSTFIX);
            }
            GzipUtil.compress(source, target);
            if (isDelete) {
                source.delete();
            }
            return true;
        }
    }

    /**
     * Uploads the packed files, as many as fit in MAX_ZIP_LENGTH.
     */
    @Override
    public boolean uploadFile() {
        File[] files = getLogFileDir().listFiles(new ZipFileFilter(LogOperator.MAX_ZIP_LENGTH,
                new FileFilterCallback() {
                    @Override
                    public boolean callback(File pathname) {
                        return pathname.getName().endsWith(ZIP_POSTFIX);
                    }
                }));
        if (files == null || files.length <= 0) {
            return false;
        }
        synchronized (LogClickedOperator.class) {
            return uploadFile(files);
        }
    }
}
