/*
 * Writes files and directory trees into one ZIP archive at the path given to the constructor. Each
 * public compress overload opens a new output stream on that path, which truncates any earlier
 * archive. It wraps that stream in a ZipOutputStream and hands every source to the private
 * compress, which recurses through compressDirectory and compressFile. The basedir string carries
 * the entry prefix down the recursion. A top-level file therefore lands at the archive root, while
 * files inside a directory get that directory's name as a path prefix.
 */
package com.alibaba.tcms.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZIP文件压缩工具类
 */
public class ZipCompressor {
    /**
     * Target archive; every compress call overwrites it rather than appending to it.
     */
    private File zipFile;
    private final static int BUFFER = 8192;


    public ZipCompressor(String pathName) {
        zipFile = new File(pathName);
    }

    /**
     * Any exception is caught and printed, including the RuntimeException that compressFile throws
     * on a read failure, so the caller gets no signal that the archive is incomplete.
     */
    public void compress(String srcPathName) {
        File file = new File(srcPathName);
        if (!file.exists())
            return;

        try {
            FileOutputStream fo = new FileOutputStream(zipFile);
            CheckedOutputStream cos = new CheckedOutputStream(fo, new CRC32());
            ZipOutputStream out = new ZipOutputStream(cos);
            String basedir = "";
            compress(file, out, basedir);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failure on one entry silently ends the loop, so the archive keeps only the entries written
     * before it; the finally block closes the stream either way.
     */
    public void compress(File[] srcFiles) {
        if (srcFiles == null || srcFiles.length <= 0)
            return;
        ZipOutputStream out = null;
        try {
            FileOutputStream fo = new FileOutputStream(zipFile);
            CheckedOutputStream cos = new CheckedOutputStream(fo, new CRC32());
            out = new ZipOutputStream(cos);
            String basedir = "";
            for (File singleFile : srcFiles) {
                compress(singleFile, out, basedir);
            }
        } catch (Exception e) {
        //do noting
        } finally {
            try {
                if(out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Null or empty path strings in the array are skipped, and any failure is swallowed without
     * logging.
     */
    void compress(String[] zipedFiles) {
        if (null == zipedFiles || zipedFiles.length == 0)
            return;
        try {
            FileOutputStream out = new FileOutputStream(zipFile);
            CheckedOutputStream cos = new CheckedOutputStream(out, new CRC32());
            ZipOutputStream zos = new ZipOutputStream(cos);
            String basedir = "";
            for (String filePath : zipedFiles) {
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    compress(file, zos, basedir);
                }
            }
            zos.close();
        } catch (Exception e) {
        }
    }

    private void compress(File file, ZipOutputStream out, String basedir) {
        /* 判断是目录还是文件 */
        if (file.isDirectory()) {
            compressDirectory((File) file, out, basedir);
        } else {
            compressFile((File) file, out, basedir);
        }
    }

    /**
     * 压缩一个目录
     */
    private void compressDirectory(File dir, ZipOutputStream out, String basedir) {
        if (!dir.exists())
            return;

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // Each directory level appends its own name to the prefix. For example, compressing
            // dir logs holding a.txt and sub/b.txt gives entries logs/a.txt and logs/sub/b.txt,
            // and an empty directory adds no entry.
            compress(files[i], out, basedir + dir.getName() + "/");
        }
    }

    /**
     * 压缩一个文件
     */
    private void compressFile(File file, ZipOutputStream out, String basedir) {
        if (!file.exists()) {
            return;
        }
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            ZipEntry entry = new ZipEntry(basedir + file.getName());
            // putNextEntry closes any previously open entry, so no explicit closeEntry is needed
            // between files.
            out.putNextEntry(entry);
            int count;
            byte data[] = new byte[BUFFER];
            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            bis.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
