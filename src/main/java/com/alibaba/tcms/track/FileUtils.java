/*
 * Deletes a file or a whole directory tree, depth first.
 */
package com.alibaba.tcms.track;

import java.io.File;

/**
 * File helpers of the log tracking.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error, and the directory is then left in place.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first, because File.delete fails on a directory that is not
                    // empty.
                    deleteFile(child);
                }
            }
        }
        // The result is ignored, so a file that cannot be deleted is left behind without notice.
        file.delete();
    }
}
