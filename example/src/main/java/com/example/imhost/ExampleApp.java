/*
 * The app's Application subclass: its onCreate, which Android runs once per process, initialises
 * the SDK with the app key.
 */
package com.example.imhost;

import android.app.Application;

import com.alibaba.mobileim.YWAPI;

/** The host app: it starts the SDK once, when its process starts. */
public class ExampleApp extends Application {
    /** The app key the app was given (its manifest names it too, for the push channel). */
    public static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        YWAPI.init(this, APP_KEY);
    }
}
