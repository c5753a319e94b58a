/*
 * Reads and writes picture files for the IM kit. It names new camera files in a folder and decodes
 * bitmaps from bytes or from files, where a relative path is taken from the IM root folder. It
 * also saves bitmaps in a chosen format. Failures are logged and turned into null or a skipped
 * write, and an out-of-memory error while decoding is caught the same way.
 */
package com.alibaba.mobileim.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files of the IM kit: pictures read from and written to the storage folders.
 */
public class IMFileTools {

    private static final String TAG = "IMFileTools";

    /** A new, not yet existing file in dir for a camera picture; null without a folder. */
    public static File createImageFile(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        File folder = new File(dir);
        // A folder that is missing and cannot be made gives null.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        File file;
        long time = System.currentTimeMillis();
        do {
            // The name uses the current time and then counts on, so if IMG_1000.jpg exists the
            // next try is IMG_1001.jpg; the file is only named, not created.
            file = new File(folder, "IMG_" + time++ + ".jpg");
        } while (file.exists());
        return file;
    }

    public static Bitmap decodeBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            // Out of memory while decoding gives null instead of a crash.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            WxLog.w(TAG, e);
            return null;
        }
    }

    /** Decodes a picture file; a bare name is a file of the IM root folder. */
    public static Bitmap decodeBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            // For example, "a/b.png" becomes the file "a/b.png" under the IM root folder.
            file = new File(IMConstants.rootPath, path);
        }
        return readBitmap(file.getAbsolutePath());
    }

    /** The picture stored at path, or null when there is none. */
    public static Bitmap readBitmap(String path) {
        // A folder or a missing file gives null without trying to decode it.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            WxLog.w(TAG, e);
            return null;
        }
    }

    /** Stores bitmap as dir/fileName in format ("PNG", "JPEG"/"JPG" or "WEBP"; PNG otherwise). */
    public static void writeBitmap(String dir, String fileName, Bitmap bitmap, String format) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName) || bitmap == null) {
            return;
        }
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        // A null or unknown format leaves PNG, since equalsIgnoreCase with null is false.
        if ("JPEG".equalsIgnoreCase(format) || "JPG".equalsIgnoreCase(format)) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        } else if ("WEBP".equalsIgnoreCase(format)) {
            compressFormat = Bitmap.CompressFormat.WEBP;
        }
        File folder = new File(dir);
        if (!folder.exists()) {
            // The result is not checked; if the folder still is missing, opening the stream throws
            // and the error is logged.
            folder.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, fileName));
            // Quality 100; PNG is lossless and does not use this value.
            bitmap.compress(compressFormat, 100, out);
        } catch (IOException e) {
            WxLog.w(TAG, e);
        } finally {
            if (out != null) {
                try {
                    // Closed even after a failed compress; an error while closing is only logged.
                    out.close();
                } catch (IOException e) {
                    WxLog.w(TAG, e);
                }
            }
        }
    }
}
