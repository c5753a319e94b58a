/*
 * Public entry for choosing the environment: converts between YWEnvType and TcmsEnvType through
 * their shared integer codes and delegates to EnvManager's singleton.
 */
package com.alibaba.tcms.env;

import android.content.Context;

public class YWEnvManager {

    private YWEnvManager() {}

    public static void prepare(Context context, YWEnvType type) {
        EnvManager.getInstance().resetEnvType(context, TcmsEnvType.valueOf(type.getValue()));
    }

    public static YWEnvType getEnv() {
        return YWEnvType.valueOf(EnvManager.getInstance().getCurrentEnvType().getValue());
    }
}
