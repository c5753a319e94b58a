/*
 * Copies one file's bytes into another in 1024-byte chunks and reports success as a boolean
 * instead of throwing; any IOException is logged and yields false.
 */
package com.alibaba.mobileim.channel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static boolean copyFile(File oldFile, File newFile) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean result = false;

        try {
            // createNewFile makes an empty target if none exists; the output stream opened below
            // truncates an existing one either way.
            newFile.createNewFile();
            inputStream = new FileInputStream(oldFile);
            if (inputStream != null) {
                outputStream = new FileOutputStream(newFile);
                byte[] buf = new byte[1024];
                int len;
                // Only the len bytes actually read are written, so a short final chunk is copied
                // exactly.
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
                result = true;
            }
        } catch (IOException e) {
            WxLog.e("WxException", e.getMessage(), e);
            result = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    WxLog.e("WxException", e.getMessage(), e);
                }
            }
        }
        return result;
    }
}
