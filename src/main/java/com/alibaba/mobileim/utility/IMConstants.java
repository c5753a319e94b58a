package com.alibaba.mobileim.utility;

import android.os.Environment;

/**
 * IM常量
 */
public class IMConstants {

    /** Root folder of the IM files on external storage. */
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openim";
}
