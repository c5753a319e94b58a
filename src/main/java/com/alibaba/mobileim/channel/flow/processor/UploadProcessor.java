/*
 * Zips the whole log directory into zipPath, then posts the zip to the current environment's log
 * upload address and reports the outcome as a ProcessResult carrying a TipInfo. Zipping comes
 * first: if it fails, the upload is never tried and the result holds 206, while a failed post
 * gives 207. On success the error code stays 200 and success becomes true. zipDirectory and
 * addToZip walk the directory tree recursively, writing each file under its path relative to the
 * log directory.
 */
package com.alibaba.mobileim.channel.flow.processor;

import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.http.HttpRequestPost;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.tcms.env.EnvManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *         打包日志目录并上传到日志服务器
 */
public class UploadProcessor implements TaskProcessor {

    private static final String TAG = "UploadProcessor";

    private String zipPath;
    private String logDir;

    public UploadProcessor(String zipPath, String logDir) {
        this.zipPath = zipPath;
        this.logDir = logDir;
    }

    public ProcessResult process() {
        // 200 is only overwritten on failure, so a successful run reports 200.
        ProcessResult result = new ProcessResult(200);
        TipInfo tip = new TipInfo();
        tip.infoTitle = "日志上传";
        // The tip is attached before any step runs, so every outcome, failed or not, carries a
        // title and later a detail.
        result.obj = tip;
        File zipFile = new File(zipPath);
        try {
            zipDirectory(new File(logDir), zipFile);
        } catch (IOException e) {
            WxLog.w(TAG, e);
            result.errorCode = 206;
            result.errorDesc = "日志打包失败";
            tip.infoDetail = "zip fails " + zipPath;
            return result;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The server gets the zip's bare file name as a form field; fileParams names the zip by
        // its full path under the key file.
        params.put("filename", zipFile.getName());
        Map<String, String> fileParams = new HashMap<String, String>();
        fileParams.put("file", zipPath);
        // The address comes from whichever environment EnvManager currently holds.
        String url = EnvManager.getInstance().getEnv().getLogUploadUrl();
        // Without a callback the request hands back the answer's bytes, or null when it failed.
        byte[] response = new HttpRequestPost(params, fileParams, null, url).execute();
        if (response == null) {
            result.errorCode = 207;
            result.errorDesc = "日志上传失败";
            tip.infoDetail = "upload fails " + zipFile.getName();
            return result;
        }
        tip.infoDetail = "upload success " + zipFile.getName();
        result.success = true;
        return result;
    }

    /**
     * Writes every file under dir into the zip, with paths relative to dir.
     */
    private static void zipDirectory(File dir, File zipFile) throws IOException {
        // A missing or non-directory logDir fails here, before any zip file is created, so process
        // reports 206 instead of uploading an empty zip.
        if (!dir.isDirectory()) {
            throw new IOException("not a directory: " + dir);
        }
        File parent = zipFile.getParentFile();
        // The mkdirs result is not checked, so a folder that cannot be made surfaces as the
        // FileOutputStream's IOException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Any file already at zipPath is overwritten.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            addToZip(out, dir, "");
        } finally {
            out.close();
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        // listFiles gives null for an unreadable directory, so that subtree is skipped instead of
        // failing the whole zip.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // One 4096-byte buffer is reused for every file in this directory.
        byte[] buffer = new byte[4096];
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                addToZip(out, file, name + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /**
     * Same text as the tip's title.
     */
    public String getTaskDesc() {
        return "日志上传";
    }
}
