/*
 * Builds the IM cache directories on external storage. Each public getter joins a subfolder to the
 * shared root and passes the result to ensureDir, which creates the folder on demand and returns
 * its absolute path.
 */
package com.alibaba.wxlib.config;

import android.os.Environment;

import java.io.File;

/**
 * Storage directories of the IM files, under WXIM_CACHE on external storage. Each getter creates
 * its directory when missing.
 */
public class StorageConstant {

    private static final String ROOT_DIR = "WXIM_CACHE";

    public static String getFilePath() {
        return ensureDir(new File(getRootDir(), "files"));
    }

    public static String getSmileyPath() {
        return ensureDir(new File(getRootDir(), "smiley"));
    }

    private static File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), ROOT_DIR);
    }

    private static String ensureDir(File dir) {
        // mkdirs also creates every missing parent, so the WXIM_CACHE root appears on the first
        // call of either getter.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
