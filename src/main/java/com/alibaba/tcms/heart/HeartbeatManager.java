/*
 * Keeps heartbeat intervals in seconds for each connection type, backed by a packed map string
 * stored through PersistManager under push_heart_freq_key. The first getInstance call builds the
 * singleton and loads the map; later calls return it unchanged and ignore their context.
 * getHeartbeat reads only from memory. saveHeartbeatConfig updates memory and then rewrites the
 * whole stored string.
 */
package com.alibaba.tcms.heart;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.tcms.PersistManager;
import com.alibaba.tcms.network.CommuType;
import com.alibaba.tcms.parser.MapJsonParser;
import com.alibaba.tcms.utils.PushLog;

import java.util.HashMap;
import java.util.Map;

public class HeartbeatManager {
    private static final String TAG = HeartbeatManager.class.getSimpleName();
    public static HeartbeatManager instance = null;
    private Map<Integer, Integer> heartMap = null;
    private Context context;

    private HeartbeatManager() {

    }

    /**
     * initHeartMap reads both instance and its context, so both must be assigned before it runs.
     */
    public static synchronized HeartbeatManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatManager();
            instance.context = context;
            initHeartMap();
        }
        return instance;
    }

    private static void initHeartMap() {
        PushLog.i(TAG, "beagin init heartMap------");
        instance.heartMap = new HashMap<Integer, Integer>();
        // Defaults are two minutes (2 * 60 = 120) for every listed type except WIFI, which gets
        // five minutes (300).
        instance.heartMap.put(CommuType.COMMU_3GWAP.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_CMWAP.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_CTWAP.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_NET.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_UNIWAP.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_WIFI.getTypeCode(), 5 * 60);
        instance.heartMap.put(CommuType.COMMU_3GNET.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_CMNET.getTypeCode(), 2 * 60);
        instance.heartMap.put(CommuType.COMMU_UNINET.getTypeCode(), 2 * 60);

        String heatJson =
                PersistManager.getInstance().getString(instance.context, "push_heart_freq_key", "");
        PushLog.i(TAG, "heatJson is:" + heatJson);

        if (!TextUtils.isEmpty(heatJson) && !heatJson.equals("{}")) {
            // A stored map replaces the defaults entirely, so a type missing from it has no
            // interval. An empty parse result clears the stored string, so this instance keeps an
            // empty map and a later fresh load writes the defaults.
            instance.heartMap = MapJsonParser.getInstance().unPackData(heatJson);
            if (instance.heartMap.isEmpty()) {
                PersistManager.getInstance().putString(instance.context, "push_heart_freq_key", "");
            }
        }
        else {
            // With nothing usable stored, the defaults are persisted so later loads read them
            // back.
            String heartbeat = MapJsonParser.getInstance().packData(instance.heartMap);
            PersistManager.getInstance().putString(instance.context, "push_heart_freq_key", heartbeat);
        }
    }

    public Integer getHeartbeat(CommuType type) {
        int typeCode = type.getTypeCode();
        // Returns null when the type has no entry in the map.
        return heartMap.get(typeCode);
    }

    public void saveHeartbeatConfig(CommuType type, int seconds) {
        heartMap.put(type.getTypeCode(), seconds);
        String heartbeat = MapJsonParser.getInstance().packData(instance.heartMap);
        PersistManager.getInstance().putString(context, "push_heart_freq_key", heartbeat);
    }

}
