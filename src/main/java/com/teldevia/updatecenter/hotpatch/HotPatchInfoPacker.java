/*
 * Parses the JSON reply of a patch query into a HotPatchInfo and returns 0 on success or -1 on
 * null, empty or malformed input. Callers read the result through getHotPatchInfo only after a 0
 * result. packData always returns an empty array.
 */
package com.teldevia.updatecenter.hotpatch;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HotPatchInfoPacker {
  private static final String TAG = HotPatchInfoPacker.class.getSimpleName();

  private HotPatchInfo       info;


  public byte[] packData() {

    return new byte[0];
  }

  public HotPatchInfo getHotPatchInfo() {
    return info;
  }

  public int unpackData(byte[] data) {

    if (data == null || data.length <= 0){
      return -1;
    }

    // Decodes the bytes with the platform default charset.
    String dataJsonString = new  String(data);
    if (TextUtils.isEmpty(dataJsonString)) {
      return -1;
    }
    
    try {
      JSONObject json = new JSONObject(dataJsonString);
      if (json == null) {
        Log.e(TAG, "json is empty for parser text:" + dataJsonString);
        return -1;
      }

      // info is replaced before the fields are read, so after a JSONException it may hold a new,
      // partly filled object; this is why only a 0 result makes it meaningful.
      info = new HotPatchInfo();
      // A missing or non-integer retcode throws JSONException, which ends in -1.
      info.retcode = json.getInt("retcode");

      // retcode 1: a new patch is available for download
      if(info.retcode == 1){
        // url, md5 and patchver are required only when retcode is 1; for other codes they keep
        // their defaults.
        info.url = json.getString("url");
        info.fileMd5 = json.getString("md5");
        info.patchVersion = json.getInt("patchver");
      }

    } catch (JSONException e) {
      Log.e(TAG, "parser json text:" + dataJsonString + " ----cause error:" + e.getMessage());
      return -1;
    }


    return 0;
  }


}
