/*
 * Holds one shared SdkBaseInfo that the setters fill in from any thread and that LogTrack reads
 * when it formats each event. Fields stay null until their setter has run, and LogTrack then
 * leaves them out of the line.
 */
package com.alibaba.tcms.track;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.tcms.PushVersion;
import com.alibaba.tcms.network.CommuType;

/**
 * Base information written with every tracked event: app, device and network.
 */
public class SdkBaseInfoHelper {

    private static final SdkBaseInfoHelper instance = new SdkBaseInfoHelper();

    /**
     * One object, shared and changed in place; getSdkBaseInfo hands out this same object, not a
     * copy.
     */
    private final SdkBaseInfo sdkBaseInfo = new SdkBaseInfo();

    public static class SdkBaseInfo {

        /**
         * Each field is volatile and set on its own, so a reader may see some fields updated and
         * others not yet.
         */
        public volatile String appName;

        public volatile String appVersion;

        public volatile String appKey;

        public volatile String deviceId;

        public volatile String network;

        /**
         * Fixed when compiled; every event carries the same SDK version.
         */
        public final int sdkVersion = PushVersion.XPUSH_SDK_VERSION;
    }

    private SdkBaseInfoHelper() {
    }

    public static SdkBaseInfoHelper getInstance() {
        return instance;
    }

    public SdkBaseInfo getSdkBaseInfo() {
        return sdkBaseInfo;
    }

    /**
     * Takes the package name and version name of the app.
     */
    public void setAppInfo(Context context) {
        // The package name stands in for the app name, not the label the user sees.
        sdkBaseInfo.appName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sdkBaseInfo.appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Cleared so that an earlier version is never reported for a package that cannot be
            // found.
            sdkBaseInfo.appVersion = null;
        }
    }

    public void setAppKey(String appKey) {
        sdkBaseInfo.appKey = appKey;
    }

    public void setDeviceId(String deviceId) {
        sdkBaseInfo.deviceId = deviceId;
    }

    public void setNetwork(CommuType commuType) {
        // Null clears the network field; otherwise the type's string form is stored.
        sdkBaseInfo.network = commuType == null ? null : commuType.getType();
    }
}
