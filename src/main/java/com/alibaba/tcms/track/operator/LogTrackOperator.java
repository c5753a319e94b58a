/*
 * Singleton operator that manages the log-track directory. getLogFileDir resolves it, preferring
 * external storage. zipFile gzips the newest plain file there into a ".tcms.gz" archive named from
 * a count, a timestamp and a device id. uploadFile sends existing ".gz" archives, up to
 * MAX_ZIP_LENGTH in total, through BaseOperator.uploadFile. Compression and upload both lock on
 * the class object, so they never run at the same time.
 */
package com.alibaba.tcms.track.operator;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.SdkBaseInfoHelper;
import com.alibaba.tcms.utils.GzipUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class LogTrackOperator extends BaseOperator {
    /**
     * Set by init; getLogFileDir reads it when external storage is not mounted, so init must come
     * before that call.
     */
    private Context context;

    private static LogOperator instance;

    protected final static String LOG_TRACK_PREFIX_FORMAT = "%d_%s_%s";

    private LogTrackOperator() {
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized LogOperator getInstance() {
        if (instance == null) {
            instance = new LogTrackOperator();
        }
        return instance;
    }

    @Override
    public boolean uploadFile() {
        final File parentDir = getLogFileDir();
        if (!parentDir.exists()) {
            // A missing directory is reported as a real-time event with code "21" before returning
            // false.
            EventTrackManager.getEventTrack()
                    .commitEvent("21", null, "logFileDirNotExists", parentDir.getAbsolutePath(), null, null, true,
                            null);
            return false;
        }

        // Keeps only ".gz" archives, and only while their combined size stays under
        // MAX_ZIP_LENGTH.
        File[] files = parentDir.listFiles(new ZipFileFilter(LogOperator.MAX_ZIP_LENGTH, new FileFilterCallback() {
            @Override
            public boolean callback(File pathname) {
                return pathname.getName().endsWith(ZIP_POSTFIX);
            }
        }));
        if (files == null || files.length <= 0) {
            EventTrackManager.getEventTrack()
                    .commitEvent("21", null, "uploadLogTrackFileEmpty", null, null, null, true, null);
            return false;
        }
        // Same lock as the compression in zipFile, so an archive is not uploaded while being
        // written.
        synchronized (LogTrackOperator.class) {
            return uploadFile(files);
        }
    }

    @Override
    public boolean zipFile(File file, int count, boolean isResin) {
        final File parentDir = file;
        File[] files = parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.getName().endsWith(ZIP_POSTFIX);
            }
        });
        if (files == null || files.length <= 0) {
            EventTrackManager.getEventTrack()
                    .commitEvent("21", null, "zipLogTrackFileEmpty", count + "", file.getAbsolutePath() + "", null, true, null);
            return false;
        }
        // After the ascending sort, the last element is the most recently modified file; both
        // branches below pick it.
        sort(files);
        File readyToZipFile = null;
        if (files.length > 1) {
            readyToZipFile = files[files.length - 1];
        } else {
            readyToZipFile = files[0];
        }
        // Re-checked because the file may have been removed since the listing.
        if (!readyToZipFile.exists()) {
            EventTrackManager.getEventTrack()
                    .commitEvent("21", null, "zipLogTrackFileNotExists", count + "", file.getAbsolutePath() + "", null,
                            true, null);
            return false;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date(System.currentTimeMillis()));
        String did = SdkBaseInfoHelper.getInstance().getSdkBaseInfo().deviceId;
        if (TextUtils.isEmpty(did)) {
            // Fallback id: a random UUID with hyphens removed (32 hex characters).
            did = UUID.randomUUID().toString().replace("-", "");
        }
        // For count 3, the name takes the form 3_<yyyyMMdd_HHmmss>_<did>.tcms.gz.
        String fileName = String.format(LOG_TRACK_PREFIX_FORMAT, count, timeStamp, did);
        String zipFile = file.getAbsolutePath() + File.separator + fileName + TCMS_ZIP_POSTFIX;
        synchronized (LogTrackOperator.class) {
            GzipUtil.compress(readyToZipFile, new File(zipFile));
        }
        // Returns true once compress returns; its outcome is not checked here.
        return true;
    }

    @Override
    public File getLogFileDir() {
        boolean useSdCard = false;
        String path = null;
        File parentDir = null;
        // Uses <external storage>/ALIPUSH_CACHE/logcat when media is mounted, otherwise <app files
        // dir>/logcat; directories are created on demand on every call, and mkdir results are not
        // checked.
        if (Environment.getExternalStorageState() != null && Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            useSdCard = true;
        }
        if (useSdCard) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ALIPUSH_CACHE";
            File parent = new File(path);
            if (!parent.exists()) {
                parent.mkdir();
            }

            path += File.separator + "logcat";
            parentDir = new File(path);
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
        } else {
            parentDir = context.getFilesDir();
            path = parentDir.getAbsolutePath() + File.separator + "logcat";
            parentDir = new File(path);
            if (!parentDir.exists()) {
                parentDir.mkdir();
            }
        }
        return parentDir;
    }

    @Override
    public void writeLog(String arg0, int level) {
        // 无需实现
    }

    @Override
    public void init(Context ctx) {
        context = ctx;
    }

}
