/*
 * Each public request method names a fixed set of permissions and hands it to request. request
 * keeps only those not yet granted, then either reports success or asks the fragment for the rest.
 * The overlay variant checks Settings.canDrawOverlays instead and opens the system settings
 * screen. Whenever a callback is given, every path ends in exactly one callback call; the result
 * of the system dialog is not handled in this class.
 */
package com.alibaba.wxlib.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests of the chat UI. When every permission is already granted the
 * callback gets onSuccess at once; otherwise the missing ones are requested from the fragment and
 * the callback gets onError(PERMISSION_DENIED, ...), so the action can be retried after the user
 * answered.
 */
public class RequestPermissionUtil {

    /**
     * The code passed to onError on every failure path of this class, including a fragment with no
     * activity.
     */
    public static final int PERMISSION_DENIED = -1;

    /**
     * The request code the fragment's permission result will carry for requests made here.
     */
    private static final int REQUEST_CODE = 0x5e;

    public static void requestCameraPermission(Fragment fragment, IWxCallback callback) {
        request(fragment, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
    }

    public static void requestReadSdCardPermission(Fragment fragment, IWxCallback callback) {
        request(fragment, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, callback);
    }

    public static void requestSDCardCameraAndRecordPermission(Fragment fragment, IWxCallback callback) {
        request(fragment, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, callback);
    }

    /**
     * The permissions the chat needs overall: storage, camera and microphone.
     */
    public static void requestPermissions(Fragment fragment, IWxCallback callback) {
        request(fragment, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, callback);
    }

    /**
     * Permission to draw over other apps; when missing, the system settings page for it is opened.
     */
    public static void requestOverlayPermission(Fragment fragment, IWxCallback callback) {
        // getActivity is null before the fragment is attached and after it is detached. Checking
        // first avoids a NullPointerException in the permission and settings calls below.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            notifyDenied(callback, "fragment is not attached");
            return;
        }
        // Before Android M the overlay right is granted at install time and canDrawOverlays does
        // not exist. The version test must come first so the short-circuit keeps older devices
        // from calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // The package: URI opens the settings entry of this very app rather than the list of all
        // apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        fragment.startActivity(intent);
        // The user answers on another screen, so the caller hears "denied" at once, with the
        // settings action as info, and should check again when the user returns.
        notifyDenied(callback, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    private static void request(Fragment fragment, String[] permissions, IWxCallback callback) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            notifyDenied(callback, "fragment is not attached");
            return;
        }
        List<String> missing = new ArrayList<String>();
        // Only missing permissions are requested. For example, for requestCameraPermission with
        // CAMERA granted and storage not, only WRITE_EXTERNAL_STORAGE is asked for.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        // requestPermissions only starts the system dialog and returns at once, which is why the
        // denial is reported right after.
        fragment.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
        // The info is the list's text, for example "[android.permission.CAMERA]", naming exactly
        // what was still missing.
        notifyDenied(callback, missing.toString());
    }

    /**
     * With a null callback, every outcome of this class passes silently.
     */
    private static void notifyDenied(IWxCallback callback, String info) {
        if (callback != null) {
            callback.onError(PERMISSION_DENIED, info);
        }
    }
}
