/*
 * Shared upload and file-ordering logic for log operators. uploadFile posts a batch of files as
 * one multipart POST to the environment's log upload URL. It reports the result code and duration
 * as a low-level tracking event, and deletes the files only on success. ZipFileFilter selects
 * files under a byte budget, and sort orders them oldest first.
 */
package com.alibaba.tcms.track.operator;

import android.text.TextUtils;

import com.alibaba.tcms.env.EnvManager;
import com.alibaba.tcms.request.BaseRequest;
import com.alibaba.tcms.request.FileItem;
import com.alibaba.tcms.request.HttpMethod;
import com.alibaba.tcms.request.Response;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class BaseOperator implements LogOperator {
    public final static String ZIP_POSTFIX = ".gz";

    /**
     * Ends with ZIP_POSTFIX, so archives named with it are picked up by the ".gz" upload filter
     * and skipped by the zip filter.
     */
    public final static String TCMS_ZIP_POSTFIX = ".tcms.gz";
    public final static String LOG_PREFIX_FORMAT = "%d_%s";

    public boolean uploadFile(File[] files) {
        // A null or empty array returns false without sending any request.
        if (files != null && files.length > 0) {
            Map<String, FileItem> fileItemMap = new HashMap<String, FileItem>();
            Properties properties = new Properties();
            int index = 0;
            for (File file : files) {
                FileItem fileItem = new FileItem(file);
                // Entries are keyed by file name, so a second file with the same name would
                // replace the first.
                fileItemMap.put(file.getName(), fileItem);
                // Records the names as file0, file1, … for the tracking event sent after the
                // request.
                properties.put("file" + index++, file.getName());
            }
            String url = EnvManager.getInstance().getEnv().getLogUploadUrl();


            BaseRequest baseRequest = new BaseRequest(url, new HashMap<String, String>(), fileItemMap, HttpMethod.POST);


            long beginTime = System.currentTimeMillis();

            Response response = baseRequest.execute();

            long endTime = System.currentTimeMillis();
            // The event uses code "10": the operate field carries the response error code and
            // moduleId carries the elapsed milliseconds.
            EventTrackManager.getEventTrack()
                    .commitLowEvent("10", null, "fileUpload", response.getErrorCode() + "",
                            (endTime - beginTime) + "", properties, false);
            boolean result = response.isSuccess();

            // Files are kept after a failed upload, so a later call can send them again.
            if (result) {
                for (File tmp : files) {
                    FileUtils.deleteFile(tmp);
                }
            }
            return result;
        }
        return false;
    }

    /**
     * 按修改时间升序排列
     */
    protected void sort(File[] files) {
        File tmp = null;
        for (int i = 0; i < files.length; i++) {
            for (int j = files.length - 1; j > i; j--) {
                if (files[j] != null && files[j - 1] != null &&
                        files[j].lastModified() < files[j - 1].lastModified()) {
                    tmp = files[j];
                    files[j] = files[j - 1];
                    files[j - 1] = tmp;
                }
            }
        }
    }


    /**
     * 接受符合回调条件的文件，直到累计长度用尽maxZipLength
     */
    static class ZipFileFilter implements FileFilter {

        private long maxZipLength;

        private FileFilterCallback callback;

        public ZipFileFilter(long maxZipLength,
                FileFilterCallback callback) {
            this.maxZipLength = maxZipLength;
            this.callback = callback;
        }

        @Override
        public boolean accept(File pathname) {
            long eachLength;
            if (TextUtils.isEmpty(pathname.getName())) {
                return false;
            }
            if (callback.callback(pathname)) {
                // Strict comparison: a file exactly equal to the remaining budget is rejected, and
                // so is any empty-named file (checked earlier).
                if (maxZipLength > (eachLength = pathname.length())) {
                    maxZipLength -= eachLength;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }


        public long getMaxZipLength() {
            return maxZipLength;
        }

    }
}
