/*
 * Adapts the event-track interface to the LogTrack singleton, so every commit overload ends up in
 * LogTrack.getInstance().commitEvent or commitLowEvent. init must run first: it fills
 * SdkBaseInfoHelper with the app info, network type, app key and (when cached) device id, then
 * initializes LogTrack with debug turned on and obtains the LogFileUploadManager. The high-level
 * and low-level overloads differ only in the level constant from LogOperator that they pass along.
 */
package com.alibaba.tcms.track;

import android.content.Context;

import com.alibaba.tcms.DeviceInfo;
import com.alibaba.tcms.TCMPushIO;
import com.alibaba.tcms.TCMResult;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.track.operator.LogOperator;
import com.alibaba.tcms.utils.SDKUtils;

import java.util.Properties;

/**
 * Log输出的EventTrack
 */

public class TCMLogEventTrack implements EventTrack {
    private LogFileUploadManager logFileUploadManager;

    public TCMLogEventTrack() {
    }

    @Override
    public void init(Context context) {
        // 获取SDKBaseInfo信息，并初始化给SdkBaseInfoHelper
        SdkBaseInfoHelper.getInstance().setAppInfo(context);
        // The network type is read once here, and nothing in this class refreshes it later.
        SdkBaseInfoHelper.getInstance().setNetwork(NetworkManager.getInstance().getLastCommuType());
        String appkey = SDKUtils.getAppMeta(context, "appkey");
        SdkBaseInfoHelper.getInstance().setAppKey(appkey);

        // The device id is set only when the cached lookup succeeds; otherwise it stays unset and
        // LogTrackOperator.zipFile falls back to a random UUID when naming archives.
        TCMResult<DeviceInfo> tcmResult = TCMPushIO.getInstance().getCacheDeviceId(context);
        if (tcmResult.isSuccess()) {
            String deviceId = tcmResult.getData().deviceId;
            SdkBaseInfoHelper.getInstance().setDeviceId(deviceId);
        }

        // LogTrack is initialized only after SdkBaseInfoHelper has been filled in.
        LogTrack.getInstance().init(context);
        LogTrack.getInstance().trunDebug(true);
        logFileUploadManager = LogFileUploadManager.getInstance(context);
    }


    @Override
    public void uninit() {
        LogTrack.getInstance().uninit();
    }

    @Override
    public void commitEvent(String arg, Properties arg0, boolean realTimeUpdate) {
        LogTrack.getInstance().commitEvent(arg, arg0, realTimeUpdate);

    }


    @Override
    public void commitEvent(String arg, Properties arg0) {
        // Defaults realTimeUpdate to false.
        commitEvent(arg, arg0, false);
    }


    @Override
    public void commitEvent(String arg, String page, String operate, String moduleId, String operateId,
        Properties properties, boolean realTimeUpdate, String url) {
        LogTrack.getInstance()
            .commitEvent(LogOperator.CLICK_HIGH_LEVEL, arg, page, operate, moduleId, operateId, properties, null, realTimeUpdate,
                url);
    }

    @Override
    public void commitLowEvent(String arg, Properties arg0) {
        LogTrack.getInstance().commitLowEvent(arg, arg0);
    }

    @Override
    public void commitLowEvent(String arg, Properties arg0, boolean realTimeUpdate) {
        LogTrack.getInstance().commitLowEvent(arg, arg0, realTimeUpdate);
    }

    @Override
    public void commitLowEvent(String arg, String page, String operate, String moduleId, String operateId,
        Properties properties, boolean realTimeUpdate) {
        // Delegates to the level-taking overload with the low-level constant and a null url.
        commitEvent(LogOperator.CLICK_LOW_LEVEL, arg, page, operate, moduleId, operateId, properties,
            realTimeUpdate, null);
    }

    @Override
    public void commitEvent(int level, String arg, String page, String operate, String moduleId, String operateId,
        Properties properties, boolean realTimeUpdate, String url) {
        LogTrack.getInstance()
                .commitEvent(level, arg, page, operate, moduleId, operateId, properties, null, realTimeUpdate,
                        url);
    }


    @Override
    public void commitLowEvent(String arg, String page, String operate, String moduleId, String operateId,
        Properties properties, String url, boolean realTimeUpdate) {
        // Unlike the other detailed overloads, this one passes the given url in the slot before
        // realTimeUpdate and null as the last argument.
        LogTrack.getInstance()
            .commitEvent(LogOperator.CLICK_LOW_LEVEL, arg, page, operate, moduleId, operateId, properties, url,
                realTimeUpdate, null);
    }
}
