/*
 * Keeps byte arrays in files and offers helpers around them: save writes an array under a
 * directory and file name, read loads a whole file back from one full path, and md5 hashes bytes
 * and hex-encodes the digest through toHexString. One shared instance comes from getInstance and
 * holds no state, so calls need no set order. I/O failures are logged or swallowed rather than
 * thrown, so callers see them only as an absent file or a null result.
 */
package com.alibaba.tcms.image;

import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.tcms.utils.PushLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileCacheManager {
    private static final String TAG = FileCacheManager.class.getSimpleName();
    private static final FileCacheManager instance = new FileCacheManager();

    private FileCacheManager(){

    }
    public static FileCacheManager getInstance(){
        return instance;
    }

    /**
     * Writes nothing for null or empty data. The directory is created on demand and any same-named
     * file is deleted first; a failed write is logged and keeps whatever bytes reached the file.
     */
    public void save(String path,String filename,byte[] data){
        if(data == null || data.length <= 0){
            return;
        }
        File dir = new File(path);
        if(!dir.exists()){
            dir.mkdirs();
        }
        File file = new File(path,filename);
        if(file.exists()){
            file.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            PushLog.w(TAG,e);
            e.printStackTrace();
        } catch (IOException e) {
            PushLog.w(TAG,e);
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after a failed write.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断是否有SD卡。
     *
     * @return 有SD卡返回true，没有返回false。
     */
    public boolean hasSdcard() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Takes the full path, not the directory-and-name pair given to save: save("/a", "b") is read
     * back with read("/a/b"). Returns null for an empty name, a missing file or any read error.
     */
    public byte[] read(String filename){
        if(TextUtils.isEmpty(filename)){
            return null;
        }
        File file = new File(filename);
        if(!file.exists()){
            return null;
        }
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] ret = null;
        try{
            in = new FileInputStream(file);
            out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int c;
            // Copies in 1 KB chunks until end of stream, so a file of any length ends up in one
            // array.
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            ret = out.toByteArray();
        }catch (Exception e){

        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        return ret;
    }

    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Writes each byte as two lowercase hex digits, high nibble first: 0x3C gives "3c". Masking
     * before the shift keeps negative bytes in range, so -1 (0xFF) gives "ff".
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Feeds the array to MD5 in 1 KB blocks and hex-encodes the 16-byte digest into 32 characters;
     * returns null if MD5 is unavailable.
     */
    public String md5(byte[] data){
        InputStream fis = null;
        String ret = null;
        try {
            fis = new ByteArrayInputStream(data);
            byte[] buffer = new byte[1024];
            int numRead = 0;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            while ((numRead = fis.read(buffer)) > 0) {
                md5.update(buffer, 0, numRead);
            }
            ret = toHexString(md5.digest());
        } catch (FileNotFoundException e) {
            PushLog.w(TAG,e);
        } catch (IOException e) {
            PushLog.w(TAG,e);
        } catch (NoSuchAlgorithmException e) {
            PushLog.w(TAG,e);
            e.printStackTrace();
        } finally {
            if(fis != null){
                try{
                    fis.close();
                }catch (IOException e){

                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }


}
