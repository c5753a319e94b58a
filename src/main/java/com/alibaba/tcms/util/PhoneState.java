/*
 * Holds the process's Application object for later use.
 */
package com.alibaba.tcms.util;

import android.app.Application;

/**
 * Holds the application of the push process.
 */
public class PhoneState {

    private static final PhoneState instance = new PhoneState();

    /**
     * Null until setApplication is called.
     */
    private Application application;

    private PhoneState() {
    }

    public static PhoneState getInstance() {
        return instance;
    }

    public void setApplication(Application application) {
        this.application = application;
    }
}
