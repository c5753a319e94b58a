/*
 * Loads native libraries at most once per process. initSo checks a static set of names already
 * loaded, calls System.loadLibrary only for new ones and records each success. The whole
 * check-load-record sequence runs under the class lock, so two threads never load the same name at
 * once.
 */
package com.alibaba.wxlib.jnilib;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the native libraries of the SDK. A library is loaded once per process; a failed load
 * throws UnsatisfiedLinkError to the caller, which may retry.
 */
public class SoInstallMgrSdk {

    private static final String TAG = "SoInstallMgrSdk";

    private static Context sContext;

    private static final Set<String> sLoaded = new HashSet<String>();

    public static void init(Context context) {
        sContext = context;
    }

    /**
     * Loads lib{libName}.so through System.loadLibrary; version is the library build the SDK
     * expects. Returns true once the library is loaded.
     */
    public static synchronized boolean initSo(String libName, int version) {
        if (sLoaded.contains(libName)) {
            return true;
        }
        // When loadLibrary throws, the add below is skipped, so the name stays unrecorded and a
        // later call tries the load again.
        System.loadLibrary(libName);
        sLoaded.add(libName);
        Log.i(TAG, "loaded " + libName + " version:" + version);
        return true;
    }
}
