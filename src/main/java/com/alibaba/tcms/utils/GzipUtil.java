/*
 * Gzips one file into another by streaming fixed-size blocks.
 */
package com.alibaba.tcms.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip helpers.
 */
public class GzipUtil {

    private static final String TAG = GzipUtil.class.getSimpleName();

    /**
     * Writes source gzipped to target, replacing target. A failure is logged and may leave a
     * partial target.
     */
    public static void compress(File source, File target) {
        InputStream in = null;
        GZIPOutputStream out = null;
        try {
            in = new FileInputStream(source);
            // Opening the output stream truncates any existing target before the copy starts.
            out = new GZIPOutputStream(new FileOutputStream(target));
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end; each block writes only the len bytes it actually read.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // finish writes the gzip trailer; without it, the target cannot be read as a complete
            // archive.
            out.finish();
        } catch (IOException e) {
            PushLog.e(TAG, e);
        } finally {
            // Both streams are closed even after a failure; errors on close are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
