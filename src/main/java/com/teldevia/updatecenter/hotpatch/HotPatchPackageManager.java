/*
 * Coordinates hot patches. It asks a server through an injected DataFetcher for patch info,
 * downloads and checks a patch file, and loads it through PatchMain. The patch path, main and
 * patch versions, MD5 and a patchable flag are kept in the default shared preferences, which every
 * method reads and writes. startHotPatch first tries the stored local patch and queries the server
 * only if that does not load, while queryNewHotpatch queries only when the UpdateStrategy allows
 * it; both keep work off the main thread. setDataFetcher must be called first, or every query
 * yields no info.
 */
package com.teldevia.updatecenter.hotpatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teldevia.android.dexposed.XposedBridge;
import com.teldevia.hotpatch.patch.PatchMain;
import com.teldevia.hotpatch.patch.PatchResult;
import com.teldevia.hotpatch.util.HotPatchUtils;
import com.teldevia.updatecenter.util.FileTool;
import com.teldevia.updatecenter.util.UpdateCenterUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class HotPatchPackageManager {

  public static final String TAG                                  = "HotPatchPackageManager";

  /**
   * 补丁文件存储路径
   */
  public static final String IM_HOTPATCH_PACKAGE_PATH            = "im_package_path";
  /**
   * 主版本号
   */
  public static final String IM_HOTPATCH_PACKAGE_MAIN_VERSION    = "im_package_main_version";
  /**
   * 补丁版本号
   */
  public static final String IM_HOTPATCH_PACKAGE_PATCH_VERSION   = "im_package_patch_version";

  /**
   * Records whether the last load succeeded; startLocalHotPatch reads it with default true, and a
   * stored false makes it unhook everything instead of loading.
   */
  public static final String IM_PATCHABLE                         = "openim_use_support";

  public static final String OPENIM_GROUP_NAME                    = "wx_openim_group";

  /**
   * 跟新策略
   */
  private UpdateStrategy     updateStrategy;

  /**
   * 实例
   */
  public static HotPatchPackageManager   instance = new HotPatchPackageManager();

  /**
   * 数据获取的回调接口
   * 用户注入各种网络策略
   */
  private DataFetcher        dataFetcher;

  /**
   * 设置更新策略
   *
   * @param updateStrategy 更新策略
   */
  public void setUpdateStrategy(UpdateStrategy updateStrategy) {
    this.updateStrategy = updateStrategy;
  }

  public static HotPatchPackageManager getInstance() {
    return instance;
  }

  /**
   * 用户实现的
   *
   * @paramdataFetcher : 网络回调
   */
  public void setDataFetcher(DataFetcher dataFetcher) {
    this.dataFetcher = dataFetcher;
  }

  /**
   * 获取补丁信息
   *
   * @param url    补丁信息地址
   * @param params 自带params
   * @return 补丁信息
   */
  public HotPatchInfo fetchHotPatchInfo(String url, Map<String, String> params) {
    // Returns null when no fetcher is set, the reply is empty or parsing fails, so callers treat
    // null as no information at all.
    byte[] data = null;
    if (dataFetcher != null)
      data = dataFetcher.fetchData(url, params);

    HotPatchInfo info = null;

    if (data != null && data.length > 0) {

      HotPatchInfoPacker packer = new HotPatchInfoPacker();
      if (packer.unpackData(data) == 0) {
        info = packer.getHotPatchInfo();
      }

    }

    return info;
  }

  /**
   * 先获取热补丁音像 如果是需要更新的 下载补丁文件并下载
   *
   * @param context
   * @param url
   * @param params
   */
  public void downloadPatchFile(final Context context, String url, final Map<String, String> params, final String mainVersion) {

    HotPatchInfo info = fetchHotPatchInfo(url, params);

    if (info == null) {
      Log.i(TAG, "fetch url:" + url + " is empty! pls check!");
      return;
    }

    // retcode 0 keeps the local patch, 1 offers a new patch, and 2 removes all hooks and the
    // current patch file. Any other value only retries the local patch and records no update time,
    // so the next queryNewHotpatch may query again at once.
    switch (info.retcode) {
      case 0:
        startLocalHotPatchNotInMain(context, mainVersion);
        if (updateStrategy != null)
          updateStrategy.setUpdateTime();
        break;

      case 1:

        String downloadUrl = info.url;
        Log.i(TAG, "begin download apk:" + downloadUrl);

        // The patch file itself is fetched through the same fetcher, with no params.
        byte[] data = dataFetcher.fetchData(downloadUrl, null);

        if (data != null && data.length > 0) {

          // Naming by current milliseconds gives each download a new file, so the stored patch is
          // not overwritten before the new one is checked.
          String name        = String.valueOf(System.currentTimeMillis()) + ".apk";
          String file_path   = context.getFilesDir().getAbsolutePath();

          FileTool.writeFile(file_path, name, data);
          String apkFile = file_path + File.separator + name;
          Log.d(TAG, "onDownloadFinsh+" + apkFile);

          String fileMD5 = info.fileMd5;
          // Checks the file against the md5 from the server reply; on failure the file is deleted
          // and no preference changes.
          if (UpdateCenterUtils.isValidPatch(context, apkFile, fileMD5)) {
            Log.i(TAG, "download and valid package:" + apkFile + " is success!");

            //load hotpatch file
            boolean load_status = loadPatch(context, apkFile);

            // Deleting here removes the old patch, because the stored path still points to it
            // until the editor below writes the new path.
            if (load_status) {
              Log.i(TAG, "delete old file");
              deleteHotPatchFile(context);
            }

            // The new path and versions are stored even when loading failed, with IM_PATCHABLE
            // false, so the next startLocalHotPatch unhooks instead of retrying. The MD5 is stored
            // with the file path itself as its key, which getValidedPatchFile reads back.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(IM_HOTPATCH_PACKAGE_PATH, apkFile);
            editor.putString(IM_HOTPATCH_PACKAGE_MAIN_VERSION, mainVersion);
            editor.putInt(IM_HOTPATCH_PACKAGE_PATCH_VERSION, info.patchVersion);
            editor.putBoolean(IM_PATCHABLE, load_status);
            editor.putString(apkFile, fileMD5);

            editor.commit();
            if (updateStrategy != null)
              updateStrategy.setUpdateTime();
          } else {
            Log.i(TAG, "package valid fails for apk:" + apkFile + " delete file");
            deleteHotPatchFile(context, apkFile);
          }
        }

        break;

      case 2:
        // Server asked to drop patching: hooks go first, then the stored patch file.
        XposedBridge.unhookAllMethods();
        deleteHotPatchFile(context);
        if (updateStrategy != null)
          updateStrategy.setUpdateTime();
        break;
      default:

        startLocalHotPatchNotInMain(context, mainVersion);
        break;
    }

  }

  /**
   * 校验补丁文件 如果不合法则删除返回空
   *
   * @param context
   * @return
   */
  private String getValidedPatchFile(Context context) {

    SharedPreferences pref     = PreferenceManager.getDefaultSharedPreferences(context);
    String            filename = getExistHotPatchFilePath(context);
    // Looks up the MD5 saved under this path when the patch was downloaded.
    String            md5      = pref.getString(filename, "");
    if (UpdateCenterUtils.isValidPatch(context, filename, md5)) {
      return filename;
    } else {
      return null;
    }
  }

  /**
   * 删除当前有效的补丁
   *
   * @param context
   */
  private void deleteHotPatchFile(Context context) {

    String filePath = getExistHotPatchFilePath(context);
    deleteHotPatchFile(context, filePath);
  }

  /**
   * 删除补丁文件
   *
   * @param context
   * @param file
   */
  private void deleteHotPatchFile(Context context, String file) {

    // Ignores empty paths and anything that is not an existing regular file.
    if (!TextUtils.isEmpty(file)) {
      File f = new File(file);
      if (f.isFile() && f.exists()) {
        f.delete();
        Log.d(TAG, "deleteHotPatchFile " + file);
      }
    }

  }

  /**
   * run in thread
   * @param context
   */
  private void startLocalHotPatchNotInMain(final Context context,final String mainVersion) {

    // Loading must not run on the main thread, so there a new thread is started; otherwise the
    // work runs on the calling thread.
    if(Looper.getMainLooper().getThread() == Thread.currentThread()){
      new Thread(new Runnable() {
        @Override
        public void run() {
          startLocalHotPatch(context, mainVersion);
        }
      }).start();
    }else {
      startLocalHotPatch(context, mainVersion);
    }

  }

  /**
   * 启动本地补丁文件
   *
   * @param context this func must run in thread!!!
   *
   */
  private boolean startLocalHotPatch(Context context,String mainVersion) {
    Log.d(TAG, "startLocalHotPatch!");

    // Returns false on unsupported devices, which in startHotPatch leads to a server query.
    if(!HotPatchUtils.isDeviceSupport(context)){
        return false;
    }

    SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
    // Default true lets a first run with no record try to load.
    if(!sp.getBoolean(IM_PATCHABLE,true)){
        XposedBridge.unhookAllMethods();
        return false;
    }
    String version = sp.getString(IM_HOTPATCH_PACKAGE_MAIN_VERSION,"");
    // A patch belongs to one main version; for example stored 1.0 with current 1.1 deletes the
    // patch and returns false, so startHotPatch then queries the server. mainVersion must not be
    // null.
    if(!mainVersion.equals(version)){
        deleteHotPatchFile(context);
        return false;
    }

    String localFile = getValidedPatchFile(context);
    if (!TextUtils.isEmpty(localFile)) {
      // load
      boolean result = loadPatch(context, localFile);
      // Saves the outcome so a patch that fails to load is not loaded again on the next start.
      SharedPreferences.Editor editor = sp.edit();
      editor.putBoolean(IM_PATCHABLE, result);
      editor.commit();
        return result;
    } else {

      Log.d(TAG, "not find LocalHotPatch!");
      return false;
    }

  }

  /**
   * 根据 preference中的文件路径获取补丁文件的路径
   *
   * @param context
   * @return
   */
  private String getExistHotPatchFilePath(Context context) {

    // Empty when no patch has been stored yet.
    SharedPreferences pref     = PreferenceManager.getDefaultSharedPreferences(context);
    String            filename = pref.getString(IM_HOTPATCH_PACKAGE_PATH, "");

    return filename;
  }

  /**
   * 加载patch
   *
   * @param context
   * @param patchfile
   * @return
   */
  public boolean loadPatch(Context context, String patchfile) {
    Log.d(TAG, "loadPatch+" + patchfile);
      // Removes all existing hooks first, so hooks from an earlier patch do not stay active
      // alongside the new one.
      XposedBridge.unhookAllMethods();
    PatchResult result = PatchMain.load(context, patchfile, null);

    if (result.isSuccess()) {
      Log.d(TAG, "patch success!");

      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      String patchVersion = String.valueOf(pref.getInt(IM_HOTPATCH_PACKAGE_PATCH_VERSION, 0));
      String mainVersion = pref.getString(IM_HOTPATCH_PACKAGE_MAIN_VERSION, "");

      Properties properties = new Properties();
      properties.setProperty("mainVersion", mainVersion);
      properties.setProperty("patchVersion", patchVersion);
      properties.setProperty("time", String.valueOf(System.currentTimeMillis()));

    } else {
      Log.d(TAG, "patch error is " + result.getErrorInfo() + "-----" + result.getThrowbale().getMessage());
    }

    return result.isSuccess();
  }

    /**
     * Falls back to a server query whenever no local patch loads, including when the device is
     * unsupported, patching was disabled or the main version changed.
     */
    public void startHotPatch(final Context context, final String url, final Map<String, String> params, final String mainVersion) {

        if(Looper.getMainLooper().getThread() == Thread.currentThread()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isLoaded = startLocalHotPatch(context, mainVersion);
                    if(!isLoaded)
                        downloadPatchFile(context, url, params, mainVersion);
                }
            }).start();
        }else {
            boolean isLoaded = startLocalHotPatch(context, mainVersion);
            if(!isLoaded)
                downloadPatchFile(context, url, params, mainVersion);
        }
    }

    public void queryNewHotpatch(final Context context, final String url, final Map<String, String> params, final String mainVersion){

        // Without a strategy no query is ever made; unlike startHotPatch this always starts a new
        // thread, even off the main thread.
        if(updateStrategy != null && updateStrategy.needUpdate()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadPatchFile(context, url, params, mainVersion);
                }
            }).start();
        }

    }
}
