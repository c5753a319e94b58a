/*
 * Wraps java.io work for the channel: raw byte files, serialized-object files, recursive delete
 * and recursive copy. Every stream opened here is closed through close in a finally block, except
 * the one readFile returns, which the caller owns.
 */
package com.alibaba.mobileim.channel.util;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File helpers; failures are logged and reported as null or no-ops, never thrown.
 */
public class WXFileTools {

    private static final String TAG = "WXFileTools";

    private WXFileTools() {
    }

    /**
     * The application's private files directory.
     */
    public static String getAppPath(Application app) {
        // getFilesDir lies in the app's internal storage, so the path is private to this app.
        return app.getFilesDir().getAbsolutePath();
    }

    /**
     * Writes data to dir/fileName, creating dir first and replacing any old file.
     */
    public static void writeFile(String dir, String fileName, byte[] data) {
        if (dir == null || fileName == null || data == null) {
            return;
        }
        // The result of mkdirs is not checked. A directory that could not be made shows up as an
        // IOException from the stream, which is logged.
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream without append truncates an existing file, so the old content is
            // replaced entirely.
            out = new FileOutputStream(new File(folder, fileName));
            out.write(data);
        } catch (IOException e) {
            WxLog.w(TAG, e);
        } finally {
            close(out);
        }
    }

    /**
     * Opens the file for reading; null if it cannot be opened.
     */
    public static InputStream readFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            // The caller must close the returned stream. A missing file, a directory or an
            // unreadable path all give null after a log entry.
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            WxLog.w(TAG, e);
            return null;
        }
    }

    /**
     * Serialises obj to the file dir + fileName, joined as written (callers read it back with
     * readObject(dir + fileName)); missing parent directories are created.
     */
    public static void writeObject(String dir, String fileName, Object obj) {
        if (dir == null || fileName == null || obj == null) {
            return;
        }
        // The two strings are joined with no separator, so dir must end with one. "/files/" +
        // "a.obj" writes /files/a.obj, while "/files" + "a.obj" writes /filesa.obj.
        File file = new File(dir + fileName);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(obj);
        } catch (IOException e) {
            WxLog.w(TAG, e);
        } finally {
            close(out);
        }
    }

    /**
     * Reads back an object written by writeObject; null if the file is missing or unreadable.
     */
    public static Object readObject(String path) {
        // The isFile test makes a missing path or a directory return null without logging an
        // exception.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            return in.readObject();
        } catch (Exception e) {
            WxLog.w(TAG, e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // Children go first because File.delete cannot remove a directory that still has
            // entries. listFiles is null when the directory cannot be read, and the final delete
            // then fails without notice.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Copies the content of srcDir into destDir, sub-directories included.
     */
    public static void copyDirectory(File srcDir, File destDir) {
        if (srcDir == null || destDir == null || !srcDir.isDirectory()) {
            return;
        }
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File[] children = srcDir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(destDir, child.getName());
            if (child.isDirectory()) {
                // The recursion rebuilds the tree under destDir, e.g. srcDir/a/b.txt goes to
                // destDir/a/b.txt.
                copyDirectory(child, target);
            } else {
                FileUtils.copyFile(child, target);
            }
        }
    }

    /**
     * Close failures are logged, not thrown, so a finally block never replaces the outcome of the
     * work before it.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                WxLog.w(TAG, e);
            }
        }
    }
}
