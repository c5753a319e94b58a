/*
 * Writes a byte array to a file in a directory, creating the directory and replacing any existing
 * file. Nothing is written for null or empty content, and I/O errors are only logged, so callers
 * cannot tell whether the write succeeded.
 */
package com.teldevia.updatecenter.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTool {


  /**
   * 文件存储到本地
   * @param __filepath
   * @param __filename
   * @param __content  content is empty return;
   */
  public static void writeFile(String __filepath,String __filename,byte[] __content){

    if(__content == null || __content.length <=0 ) return;
    FileOutputStream fos = null;
    File dir = new File(__filepath);
    if(!dir.exists()){
      dir.mkdirs();
    }
    // dir is reused to hold the target file; an old file with the same name is deleted first.
    dir = new File(__filepath,__filename);
    if(dir.exists()){
      dir.delete();
    }
    try {
      fos = new FileOutputStream(dir);
      fos.write(__content);
      fos.flush();
    } catch (FileNotFoundException e) {
      Log.w("WxException",e);
      Log.e("WxException", e.getMessage(),e);
    }catch (IOException e) {
      Log.w("WxException",e);
      Log.e("WxException", e.getMessage(),e);
    } finally{
      // fos stays null when opening failed, so only an opened stream is closed.
      if(fos != null){
        try {
          fos.close();
        } catch (IOException e) {
          Log.e("WxException", e.getMessage(),e);
        }
      }
    }
  }
}
