/*
 * Each implementation supplies the allot, log-upload and default addresses, and reads and stores
 * the IP list through a Context.
 */
package com.alibaba.tcms.env;

import android.content.Context;

/**
 * Addresses of one push environment.
 */
public interface TCMEnv {

    String getAllotUrl();

    String getDefaultIp();

    String getIpList(Context context);

    String getLogUploadUrl();

    void saveIpList(Context context, String ipStr);
}
