/*
 * Checks that the host app declares the push service correctly, registers the app in SDKHelper's
 * registry, and starts or stops the TCMSService of whichever package SDKHelper.chooseService
 * selects. Commands reach the service as a command URI extra on an explicit intent sent through
 * startService, so start and stop use the same delivery path. The target component may belong to
 * another app, while the extras always name the caller.
 */
package com.alibaba.tcms.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.PushLog;

public class ServiceChooseHelper {

    public static final String TAG = "ServiceChooseHelper";

    /**
     * Throws RuntimeException when the app has no icon, the service is not exported, or it runs in
     * the app's default process (no process name, or one equal to the package name). If the
     * service is not declared, the lookup's NameNotFoundException is only logged.
     */
    public static void checkManifast(Context context) {
        if (context.getApplicationInfo().icon == 0) {
            throw new RuntimeException("plesase set application icon!!!");
        }
        ComponentName cmp = new ComponentName(context, TCMSService.class);
        try {
            ServiceInfo info = context.getPackageManager().getServiceInfo(cmp,
                    PackageManager.GET_META_DATA);
            if (info == null) {
                throw new RuntimeException("please set service for push!");
            }
            if (info.exported == false) {
                throw new RuntimeException("push service need export=true!");
            }
            String processName = info.processName;
            String packageName = info.packageName;
            if (TextUtils.isEmpty(processName) || packageName.equals(processName)) {
                throw new RuntimeException("push service need set process name!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            String classinfo = "packageName=" + context.getPackageName() + " class="
                    + TCMSService.class.getName();
            Log.e(TAG, "------------error:" + classinfo + "----" + e.getMessage());
        }
    }

    public static ClientRegInfo chooseService(Context context, boolean stop) {
        return SDKHelper.chooseService(context, stop);
    }

    /**
     * 注册来获取优先级
     * @param context
     * @param appKey
     */
    public static void checkServiceAndReg(Context context, String appKey) {
        checkManifast(context);
        ClientRegInfo clientRegInfo = new ClientRegInfo();
        // Fixed priority: regClient replaces a stored record only for a strictly higher value, so
        // repeat calls rewrite it only when the app key changes.
        clientRegInfo.clientPriority = 14403237;
        clientRegInfo.appKey = appKey;
        SDKHelper.regClient(context, clientRegInfo);
    }


    public static void startService(Context context, String pushChannelKey) {
        // With stop set to true, chooseService also tells every other running push service to stop
        // before the chosen one is started.
        ClientRegInfo chooseService = ServiceChooseHelper.chooseService(context, true);
        PushLog.i(TAG, "ClientRegInfo, " + chooseService.appKey + " " + chooseService.appname);
        startService(context, chooseService.appname, 0, pushChannelKey);
    }

    public static void startServiceWithLogin(Context context, String pushChannelKey) {
        ClientRegInfo chooseService = ServiceChooseHelper.chooseService(context, true);
        // Same as startService except that withLogin is sent as 1 instead of 0.
        startService(context, chooseService.appname, 1, pushChannelKey);
    }

    /**
     * 启动服务
     * @param context
     * @param appname
     * @param code
     * @param pushChannelKey
     */
    private static void startService(Context context, String appname, int code,
            String pushChannelKey) {
        Intent startServiceIntent = new Intent();
        startServiceIntent.putExtra("command",
                "xpushnative://xpush/serviceStart");
        startServiceIntent.putExtra("withLogin", code);
        // The extras carry the caller's package and the login code, while the component names the
        // chosen package, which may be a different app.
        startServiceIntent.putExtra("appName", context.getPackageName());
        if (!TextUtils.isEmpty(pushChannelKey)) {
            startServiceIntent.putExtra("push_channel_key", pushChannelKey);
        }

        PushLog.i(TAG, "startService, " + "xpushnative://xpush/serviceStart" + " code:" + code
                + " conetxt.getPackageAppName:" + context.getPackageName()
                + " appname:" + appname
                + " tcmsservicename:" + TCMSService.class.getName());
        startServiceIntent.setComponent(new ComponentName(appname,
                TCMSService.class.getName()));
        try {
            // A non-null result means the system resolved the component; null means no such
            // service was found. Errors such as a refused start are caught and logged.
            ComponentName startService = context.startService(startServiceIntent);
            if (startService != null) {
                PushLog.i(TAG, "TcmsService alread started by " + startService.getPackageName()
                        + " I'm " + appname);
            } else {
                PushLog.i(TAG, "TcmsService not started before. I'm " + appname);
            }
        } catch (Exception e) {
            PushLog.e(TAG, "start TcmsService exception from " + appname, e);
        }
    }

    public static void startService(Context context, String appname, String pushChannelKey) {
        startService(context, appname, 0, pushChannelKey);
    }

    /**
     * Picks the target without stop, so no other package's service is contacted, and sends the
     * stop command only to the chosen one.
     */
    public static void stopService(Context context) {
        ClientRegInfo chooseService = ServiceChooseHelper.chooseService(context, false);
        stopService(context, chooseService.appname);
    }

    /**
     * Stop goes through startService with a command extra, so the target service is started if it
     * is not running and must act on the command itself.
     */
    public static void stopService(Context context, String serviceClientname) {
        Intent startServiceIntent = new Intent();
        startServiceIntent.putExtra("command",
                "xpushnative://xpush/serviceStop");
        startServiceIntent.setComponent(new ComponentName(serviceClientname,
                TCMSService.class.getName()));
        context.startService(startServiceIntent);
    }
}
