/*
 * Base for background tasks that turn one URL into a decoded result, trying a local file before
 * downloading. Subclasses supply two decode methods, one taking a local file name and one taking
 * downloaded bytes. A static set of URLs shared by all tasks lets callers use isPathInLoading to
 * avoid starting a second load of the same URL, and each task removes its URL when it finishes.
 * Download progress arrives through the IWxCallback methods and is republished through
 * publishProgress.
 */
package com.alibaba.mobileim.ui.common;

import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.URLUtil;

import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.utility.IMConstants;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 异步加载文件工具类
 * 
 * @param <T>
 */
public abstract class AsyncLoadFileTask<T> extends AsyncTask<String, Integer, T>
    implements IWxCallback {
  private static final String TAG = AsyncLoadFileTask.class.getSimpleName();
  protected static Set<String> inLoadPaths = new HashSet<String>(8);
  protected String id;
  private String url;
  protected String md5Name;
  protected static int progressStep = 10;
  protected int preProgress;

  public AsyncLoadFileTask(String id) {
    this.id = id;
  }

  @Override
    protected T doInBackground(String... urls) {
      // Exactly one URL is accepted; anything else yields null.
      if (urls == null || urls.length != 1) {
          return null;
      }
    url = urls[0];
    // 从文件目录查找文件
    String fileName = WXUtil.getFileName(url);
    md5Name = WXUtil.getMD5FileName(url);

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      
        // The plain file name is used if such a file exists under the root path, otherwise the
        // MD5-derived name is used.
        String name = fileName;
      if (!new File(IMConstants.rootPath, fileName).exists()) {
          name = md5Name;
      }
      T decode = decode(url, name);
      // A null or Boolean.FALSE result means the local copy was unusable, so the task goes on to
      // the network.
      if (decode != null && !decode.equals(Boolean.FALSE)) {
          return decode;
      }
    }

    if (!URLUtil.isValidUrl(url)) {
        return null;
    }
    // 从网络连接获取
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        // This task is the download callback, so its onProgress receives progress during the
        // transfer.
        byte[] data = HttpChannel.getInstance().downloadFile(null, url, this);
      if (data == null || data.length <= 0) {
          return null;
      }
      T decode = decode(url, data);
      if (decode != null) {
          return decode;
      }
    }
    return null;
  }

  abstract protected T decode(String url, String localPath);

  abstract protected T decode(String url, byte[] result);

  @Override
  protected void onPostExecute(T result) {
    super.onPostExecute(result);
    // Frees the URL for isPathInLoading; it only matches if the caller passed the same string to
    // isPathInLoading and to execute.
    inLoadPaths.remove(this.url);
  }

  /**
   * 此路径的文件是否正在下载，如果没有则会加入到下载集合中
   * 
   * @param path
   * @return 如果正在下载，则返回true，否则返回false
   */
  public static boolean isPathInLoading(String path) {
    // Checks and inserts in one call: the first caller for a path gets false and starts the load,
    // and later callers get true until onPostExecute removes the path.
    if (inLoadPaths.contains(path)) {
      return true;
    }
    inLoadPaths.add(path);
    return false;
  }

  @Override
  public void onProgress(int progress) {
    publishProgress(progress);
  }

  @Override
  public void onSuccess(Object... result) {
  }

  @Override
  public void onError(int code, String info) {
  }

}
