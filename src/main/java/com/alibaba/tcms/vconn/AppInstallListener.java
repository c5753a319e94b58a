/*
 * Callback contract for package changes: each method receives a Context and the package name
 * concerned.
 */
package com.alibaba.tcms.vconn;

import android.content.Context;

/**
 * Told when an app is replaced or removed.
 */
public interface AppInstallListener {

    void removeApp(Context context, String packageName);

    void replaceApp(Context context, String packageName);
}
