/*
 * Holds the process-wide environment choice and turns it into a TCMEnv carrying that environment's
 * addresses. The type starts as ONLINE. setEnvType changes it in memory only, while resetEnvType
 * changes it only in the main process and in debug mode, and also saves it. getEnv reads the
 * current type on every call.
 */
package com.alibaba.tcms.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.tcms.utils.ProcessUtil;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;

/**
 * 环境管理的类
 *
 *
 */
public class EnvManager {
    public static final EnvManager instance = new EnvManager();

    public static EnvManager getInstance() {
        return instance;
    }

    private EnvManager() {}

    private TcmsEnvType envType = TcmsEnvType.ONLINE;

    /**
     * 内部使用的接口
     *
     */
    public void setEnvType(TcmsEnvType type) {
        this.envType = type;
    }

    public TcmsEnvType getCurrentEnvType() {
        return envType;
    }

    /**
     * Builds a new settings object on every call; ONLINE maps to OpenIMOnlineEnv, and both DAILY
     * and any unmatched type map to DevEnv.
     */
    public TCMEnv getEnv() {
        TCMEnv tcmEnv;

        if (TcmsEnvType.ONLINE == envType) {
            tcmEnv = new OpenIMOnlineEnv();
        } else if (TcmsEnvType.TEST == envType) {
            tcmEnv = new TestEnv();
        } else if (TcmsEnvType.PRE == envType) {
            tcmEnv = new PreEnv();
        } else if (TcmsEnvType.DAILY == envType) {
            tcmEnv = new DevEnv();
        } else if (TcmsEnvType.SANDBOX == envType) {
            tcmEnv = new SandBoxEnv();
        } else {
            tcmEnv = new DevEnv();
        }

        return tcmEnv;
    }

    /**
     * 重置环境, 仅主进程且调试模式下生效, 并保存到SharedPreferences
     *
     */
    public void resetEnvType(Context context, TcmsEnvType type) {
        String processName = ProcessUtil.getCurProcessName(context);
        // A process name containing a colon belongs to a secondary process, and an empty name
        // cannot be checked, so both cases return without changing anything.
        if(TextUtils.isEmpty(processName) || processName.contains(":")) {
            PushLog.d(EnvManager.class.getSimpleName(), processName +" is not main process, don't init tcms.");
            return;
        }

        if (SDKUtils.isDebug(context)) {
            // 只有调试模式下才提供重置方法. 支持调试模式动态切换环境
            envType = type;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sp.edit();
            // Stored as the ordinal, which equals getValue only while the constants keep their
            // declared order 0 to 4.
            edit.putInt("TCMS_ENV", envType.ordinal());
            edit.commit();
        }
    }
}
