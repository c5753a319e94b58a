/*
 * Throttles how often a patch check runs. needUpdate compares the current time with a timestamp
 * kept in the default shared preferences, and setUpdateTime writes that timestamp once a check has
 * finished.
 */
package com.teldevia.updatecenter.hotpatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DefaultUpdateStrategy implements UpdateStrategy {

  private static final String IM_HOTPATH_UPDATE_TIME = "IM_HOTPATH_UPDATE_TIME";

  /**
   * Minimum gap between checks, in milliseconds; needUpdate is true only when strictly more than
   * this has passed.
   */
  private long during;

  private Context context;

  public DefaultUpdateStrategy(Context context, long during) {
    this.context = context;
    this.during = during;
  }


  /**
   * 是否需要更新补丁文件
   *
   * @return
   */
  @Override
  public boolean needUpdate() {

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // With no stored time the default of 0 makes the gap the whole current epoch time, so a first
    // check runs for any ordinary during value.
    long lastUpdateTime = sharedPreferences.getLong(IM_HOTPATH_UPDATE_TIME, 0);
    long now = System.currentTimeMillis();
    return (now - lastUpdateTime) > during;
  }


  @Override
  public void setUpdateTime() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putLong(IM_HOTPATH_UPDATE_TIME, System.currentTimeMillis());
    editor.commit();
  }
}
