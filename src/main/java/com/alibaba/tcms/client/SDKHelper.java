/*
 * Keeps a registry, keyed by package name, of the apps that host the push service, stored as one
 * packed string through PersistManager and re-read on every call. Each mutator loads the whole map
 * with getSdkMap, changes one entry, and writes the whole map back with save, so nothing is cached
 * between calls. chooseService picks which package's TCMSService should run, prunes entries whose
 * service cannot be found, and can tell the others to stop. getAppName and getAppkey map between
 * app keys and packages.
 */
package com.alibaba.tcms.client;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.tcms.PersistManager;
import com.alibaba.tcms.parser.ClientRegInfoParser;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.tcms.utils.AppCheckUtil;
import com.alibaba.tcms.utils.PushLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SDKHelper {

    private static final String TAG = SDKHelper.class.getSimpleName();

    /**
     * Only the caller's own package entry is flagged; nothing is written when that package is not
     * registered.
     */
    public static void disableClient(Context context) {
        Map<String, ClientRegInfo> map = getSdkMap(context);
        ClientRegInfo clientRegInfo = map.get(context.getPackageName());
        if (clientRegInfo != null) {
            clientRegInfo.disable = true;
            save(context, map);
        }
    }

    /**
     * An existing entry is replaced only by a strictly higher clientPriority or by a non-empty
     * appKey different from the stored one. E.g. stored priority 5 with key "a" and new priority 3
     * with key "b": the record is replaced, and because the whole new record goes in, its lower
     * priority goes in too. The same priority and key leave storage untouched.
     */
    public static void regClient(Context context, ClientRegInfo clientRegInfo) {
        Map<String, ClientRegInfo> map = getSdkMap(context);
        String packageName = context.getPackageName();
        ClientRegInfo old = map.get(packageName);
        if (old != null) {
            boolean change = false;
            if (clientRegInfo.clientPriority > old.clientPriority) {
                change = true;
                map.put(packageName, clientRegInfo);
            }
            // 对比appKey是否发生变化
            String oldKey = old.appKey;
            String curKey = clientRegInfo.appKey;
            if (!TextUtils.isEmpty(curKey) && !curKey.equals(oldKey)) {
                change = true;
                map.put(packageName, clientRegInfo);
            }
            if (change) {
                save(context, map);
            }
        } else {
            map.put(packageName, clientRegInfo);
            save(context, map);
        }
    }

    public static void enableClient(Context context) {
        Map<String, ClientRegInfo> map = getSdkMap(context);
        ClientRegInfo clientRegInfo = map.get(context.getPackageName());
        if (clientRegInfo != null) {
            clientRegInfo.disable = false;
            save(context, map);
        }
    }

    /**
     * Unlike disable and enable, this takes any package name, and it writes only when that entry
     * exists.
     */
    public static void unRegClient(Context context, String packageName) {
        Map<String, ClientRegInfo> map = getSdkMap(context);
        if (map.containsKey(packageName)) {
            map.remove(packageName);
            save(context, map);
        }
    }

    public static ClientRegInfo getClient(Context context, String packageName) {
        Map<String, ClientRegInfo> map = getSdkMap(context);
        return map.get(packageName);
    }

    /**
     * Starts from the caller's package at priority 0 and keeps the highest-priority enabled entry
     * whose TCMSService exists; ties go to the earlier regTime. E.g. A at 10 seen first, then B at
     * 10 registered earlier, gives B. Returns the chosen record, or a blank one, with appname set
     * to the chosen package.
     */
    public static ClientRegInfo chooseService(Context context, boolean stop) {
        String curPack = context.getPackageName();
        String choosePkg = curPack;
        int curPriority = 0;
        Map<String, ClientRegInfo> map = getSdkMap(context);
        boolean hasActive = false;
        String disabledPackageName = null;
        Set<String> disabledClient = new HashSet<String>();
        for (Entry<String, ClientRegInfo> en : map.entrySet()) {
            String pack = en.getKey();
            ClientRegInfo info = en.getValue();

            if (info == null) {
                continue;
            }
            // Disabled entries never compete; the last one seen in HashMap order is kept as a
            // fallback for when no entry is enabled.
            if (info.isDisable()) {
                disabledPackageName = pack;
                continue;
            }
            hasActive = true;
            int newPriority = info.getPriority();
            if (newPriority >= curPriority) {
                // Existence is checked only for entries that could win, so a lower-priority entry
                // with no service stays in storage.
                if (!AppCheckUtil.isTCMServiceExists(context, pack)) {
                    disabledClient.add(pack);
                    continue;
                }
                // If the current choice is the caller's own unregistered package, oldInfo is null
                // and an equal-priority entry does not replace it.
                if (newPriority == curPriority && !choosePkg.equals(pack)) {
                    // 优先级相同,但不是当前选中的包名
                    // 注册时间更早的优先
                    ClientRegInfo oldInfo = map.get(choosePkg);
                    ClientRegInfo survInfo = map.get(pack);
                    if(oldInfo != null && survInfo != null
                            && oldInfo.regTime > survInfo.regTime){
                        curPriority = newPriority;
                        choosePkg = pack;
                    }
                    continue;
                }
                curPriority = newPriority;
                choosePkg = pack;
            }
        }

        // Entries whose service class was not found are dropped from the stored registry.
        if (!disabledClient.isEmpty()) {
            for (String pkgName : disabledClient) {
                map.remove(pkgName);
            }
            save(context, map);
        }

        // With stop set, every other registered package found running a TCMSService is sent the
        // stop command, so only the chosen package keeps its service.
        if (stop) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            Set<String> servicePack = new HashSet<String>();
            if (serviceList != null) {
                for (RunningServiceInfo info : serviceList) {
                    ComponentName cn = info.service;
                    if (cn.getClassName().equals(TCMSService.class.getName())) {
                        servicePack.add(cn.getPackageName());
                    }
                }
            }
            // Iterates the pruned map, so packages just removed are not contacted.
            Set<String> stopService = map.keySet();
            for (String pkg : stopService) {
                if (pkg.equals(choosePkg)) {
                    continue;
                }
                if (servicePack.contains(pkg)) {
                    Intent startServiceIntent = new Intent();
                    startServiceIntent.putExtra("command", "xpushnative://xpush/serviceStop");
                    startServiceIntent.setComponent(new ComponentName(pkg,
                            TCMSService.class.getName()));
                    context.startService(startServiceIntent);
                }
            }
        }

        // If every record is disabled, the fallback disabled package is returned instead of the
        // caller's own.
        if (!hasActive && disabledPackageName != null) {
            choosePkg = disabledPackageName;
        }

        // choosePkg may have no record, e.g. the caller's own package when it is unregistered or
        // was just pruned, so a default record is built to carry the name.
        ClientRegInfo retInfo = map.get(choosePkg);
        if (retInfo == null) {
            retInfo = new ClientRegInfo();
        }
        retInfo.appname = choosePkg;
        return retInfo;
    }

    private static void save(Context context, Map<String, ClientRegInfo> map) {
        String data = ClientRegInfoParser.getInstance().packData(map);
        PersistManager.getInstance().putString(context, "XPUSH_SDK_INFO_V1", data);
    }

    /**
     * Parses the stored string afresh each time and returns a new map, so changes reach storage
     * only through save.
     */
    public static synchronized Map<String, ClientRegInfo> getSdkMap(Context context) {
        String strMap = PersistManager.getInstance().getString(context, "XPUSH_SDK_INFO_V1", "");
        return convertSdkInfos(strMap);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ClientRegInfo> convertSdkInfos(String inputData) {
        Map<String, ClientRegInfo> map = new HashMap<String, ClientRegInfo>();
        // Nothing stored, an empty object, a parse failure or a null parser result all yield an
        // empty map, so callers never get null.
        if (TextUtils.isEmpty(inputData) || inputData.equals("{}")) {
            return map;
        }
        try {
            map = ClientRegInfoParser.getInstance().unPackData(inputData);
        } catch (Exception e) {
            PushLog.e(TAG, e);
        }
        if (map == null) {
            map = new HashMap<String, ClientRegInfo>();
        }
        return map;
    }

    /**
     * 由appkey判断出所属的包名,来获取正确的注册服务
     * @param context
     * @param appKey
     * @return
     */
    public static String getAppName(Context context, String appKey) {
        String ret = "";
        if (TextUtils.isEmpty(appKey)) {
            return ret;
        }
        Map<String, ClientRegInfo> clientMap = getSdkMap(context);
        if (clientMap == null || clientMap.isEmpty()) {
            return ret;
        }
        // Returns the first package whose record has this appKey; if several match, HashMap
        // iteration order decides. The result is an empty string when none matches.
        for (Entry<String, ClientRegInfo> item : clientMap.entrySet()) {
            String pkg = item.getKey();
            ClientRegInfo client = item.getValue();
            if (client == null) {
                continue;
            }
            if (appKey.equals(client.appKey)) {
                ret = pkg;
                break;
            }
        }
        return ret;
    }

    /**
     * 得到注册服务的appkey
     * @param context
     * @param pkgName
     * @return
     */
    public static String getAppkey(Context context, String pkgName) {
        // Null for an empty name, an unregistered package, or a record with no appKey.
        String ret = null;
        if (TextUtils.isEmpty(pkgName)) {
            return ret;
        }
        ClientRegInfo info = getClient(context, pkgName);
        if (info == null) {
            return ret;
        }
        return info.appKey;
    }
}
