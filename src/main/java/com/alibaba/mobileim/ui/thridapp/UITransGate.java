/*
 * Opens an item page or a web page of the chat in another app through view intents. Both item
 * calls build the same item link and share one helper, differing only in whether they may fall
 * back to any app. The package of the app an item page went to is kept in one static field, which
 * getToAppTag reads back.
 */
package com.alibaba.mobileim.ui.thridapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.mobileim.ui.chat.task.TaobaoItemUrlMatch;

import java.util.List;

/**
 * Opens goods of the chat in another app: the item page of an item id, in the app of the given
 * package when it is installed. getToAppTag names the app the last opened page went to.
 */
public class UITransGate {

    /**
     * Shared by all callers and empty until an item page has been opened; a failed open leaves it
     * unchanged.
     */
    private static String sLastTarget = "";

    /** The item page, in the given app if it can show it, else in any app that can; false when none can. */
    public static boolean ToGoodsInfo(Activity activity, String packageName, String itemId) {
        return open(activity, packageName, itemId, true);
    }

    /** The item page with its choice of SKU, which only the given app offers; false when it is not there. */
    public static boolean ToTmallSKU(Activity activity, String packageName, String itemId) {
        return open(activity, packageName, itemId, false);
    }

    public static String getToAppTag(Activity activity) {
        return sLastTarget;
    }

    /** Opens a web page of the chat. */
    public static void ToWebview(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The intent is started without asking first whether any app can handle it, so this catch
        // covers the case where none can.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app shows web pages
        }
    }

    private static boolean open(Activity activity, String packageName, String itemId, boolean anyApp) {
        if (activity == null || TextUtils.isEmpty(itemId)) {
            return false;
        }
        // The item id is appended as it is to the fixed item link prefix.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TaobaoItemUrlMatch.DUMY_ITEM_URL + itemId));
        // With no package, any app that handles the link may open it.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(intent, 0);
        if (handlers.isEmpty()) {
            // Only ToGoodsInfo with a package retries without one; for example, when the named app
            // is not installed, the link goes to whichever app can view it.
            if (!anyApp || TextUtils.isEmpty(packageName)) {
                return false;
            }
            intent.setPackage(null);
            handlers = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (handlers.isEmpty()) {
                return false;
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        // Set only after a successful start, to the package of the first matching handler, or ""
        // when it has no activity info.
        sLastTarget = handlers.get(0).activityInfo == null ? "" : handlers.get(0).activityInfo.packageName;
        return true;
    }
}
