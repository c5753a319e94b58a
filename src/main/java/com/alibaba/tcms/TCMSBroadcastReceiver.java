/*
 * Receives push broadcasts and package-change broadcasts and routes each one to the matching
 * handler. For the push action, the message type read through XPushManager picks a branch. Notices
 * are parsed from JSON and then handed, on a worker thread, to the custom-data listener, the
 * notification manager or the push-type listener according to their numeric type. Data, URL,
 * clear, status, channel, device and client-id types are handled inline. Most branches first
 * record an event through EventTrackManager with the message id and an ack flag. Package removal
 * and replacement are forwarded to every registered AppInstallListener, and the protected notify
 * and process methods are hooks a subclass can override.
 */
package com.alibaba.tcms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.notice.NoticeVO;
import com.alibaba.tcms.notice.PushNotificationManager;
import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.utils.PushLog;
import com.alibaba.tcms.utils.SDKUtils;
import com.alibaba.tcms.vconn.AppInstallListener;
import com.alibaba.tcms.vconn.ChannelConnectionListener;
import com.alibaba.tcms.vconn.VConnListenerManager;
import com.alibaba.wxlib.store.PersistManager;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides TAG, so each broadcast is handled on its own; listeners come from the
 * listener managers and all other input comes from the intent.
 */
public class TCMSBroadcastReceiver extends BroadcastReceiver {

    protected static final String TAG = TCMSBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // Broadcasts with no action are dropped before any work is done, including the app key
        // lookup.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // The app key is read from the app meta-data once per broadcast and passed to every event
        // commit below, including the one on the worker thread.
        String appkey = SDKUtils.getAppMeta(context, "appkey");

        // One Properties instance is reused by the inline branches; each branch clears it before
        // setting the app name, so no key from an earlier use leaks into an event.
        final Properties prop = new Properties();
        if (action.equals("com.alibaba.tcms.TCMSRECEIVER")) {
            String msg = XPushManager.getInstance().getMessage(intent);

            final String type = XPushManager.getInstance().getMessageType(intent);
            final long msgId = XPushManager.getInstance().getMessageId(intent);
            // Without a message type no branch can be chosen, so the broadcast is logged and
            // ignored.
            if (TextUtils.isEmpty(type)) {
                PushLog.i(TAG, "receive type is empty!");
                return;
            }

            if (type.equals("NOTICE_TYPE")) {
                PushLog.d(TAG, "begin---NOTICE_TYPE---data:" + msg);
                if (TextUtils.isEmpty(msg)) {
                    PushLog.i(TAG, "data is empty!");
                    return;
                }

                String jsonStr = msg;

                final int pushType;
                final String pushData;
                final Integer ack;
                final String tteventid;
                try {
                    // The notice payload must be a JSON object. 'type' is required and selects the
                    // dispatch below, while 'data', 'ack' and 'eventid' are optional and become
                    // null when absent. For example, {type:1, data:...} gives pushType 1 with ack
                    // and tteventid both null.
                    JSONObject jobj = new JSONObject(jsonStr);
                    pushType = jobj.getInt("type");
                    if(jobj.has("data"))
                        pushData = jobj.getString("data");
                    else
                        pushData = null;
                    if(jobj.has("ack"))
                        ack = Integer.valueOf(jobj.getInt("ack"));
                    else
                        ack = null;
                    if(jobj.has("eventid"))
                        tteventid = jobj.getString("eventid");
                    else
                        tteventid = null;

                } catch (JSONException e) {
                    // A payload that is not JSON, or that lacks an integer 'type', ends processing
                    // here, before any event is recorded.
                    PushLog.e(TAG, e);
                    return;
                }

                prop.clear();
                prop.setProperty("appname", context.getPackageName());
                // The ack flag is true only when 'ack' is present and greater than zero, so a
                // missing ack or an ack of 0 both commit false.
                EventTrackManager.getEventTrack().commitEvent("3", null, msgId + "", tteventid, null, prop, ack != null && ack.intValue() > 0, appkey);

                // Dispatch runs on a new thread, so listener callbacks, payload parsing and
                // building the notification happen off the thread that called onReceive.
                // Everything the thread reads is captured as a final local.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 0 passes the raw data string to the custom push listener, type 1
                        // builds and shows a notification, type 9 only records an event, and every
                        // other value, including negatives, goes to processPushTypeMessage.
                        switch (pushType) {
                            case 0: //自定义推送消息
                                EventTrackManager.getEventTrack().commitEvent("13", null, msgId + "", tteventid, null, null, ack != null && ack.intValue() > 0, appkey);
                                processPushData(context, pushData);
                                break;
                            case 1: //通知
                                // A fresh Properties is created because this code runs on another
                                // thread, while the outer instance belongs to onReceive.
                                Properties prop = new Properties();
                                prop.setProperty("appname", context.getPackageName());
                                EventTrackManager.getEventTrack().commitEvent("14", null, msgId + "", tteventid, null, prop, ack != null && ack.intValue() > 0, appkey);
                                NoticeVO vo = convert2Obj(pushData);
                                // convert2Obj returns null for missing data or malformed JSON, so
                                // the notice is skipped after its event has already been
                                // committed.
                                if (vo == null) {
                                    return;
                                }
                                vo.appId = context.getPackageName();
                                vo.msgId = msgId;
                                // The ack and the event id are copied only when present; otherwise
                                // NoticeVO keeps whatever values it already holds.
                                if (ack != null) {
                                    vo.ack = ack;
                                }
                                if (tteventid != null) {
                                    vo.eventId = tteventid;
                                }
                                PushNotificationManager.getInstance(context).showNotification(vo);
                                break;
                            case 9: //echo
                                // Echo always commits with the ack flag true and no event id,
                                // whatever the payload contained.
                                EventTrackManager.getEventTrack().commitEvent("15", null, msgId + "", null, null, null, true, appkey);
                                Log.i(TAG, "echo msg------");
                                break;
                            default:
                                Log.i(TAG, "processPush msg:" + pushType);
                                processPushTypeMessage(context, pushType, pushData);
                                break;
                        }
                    }
                }).start();
            } else if (type.equals("DATA_TYPE")) {
                PushLog.d(TAG, "begin---DATA_TYPE---data:" + msg);
                // 透传消息
                if (TextUtils.isEmpty(msg)) {
                    PushLog.i(TAG, "data is empty!");
                    return;
                }
                // Unlike notices, this type carries its event id and ack as intent extras. A
                // missing ack extra defaults to 0, which commits with the flag false.
                String teventid = intent.getStringExtra("xpush_event_id");
                int tack = intent.getIntExtra("xpush_ack", 0);
                prop.clear();
                prop.setProperty("appname", context.getPackageName());
                EventTrackManager.getEventTrack().commitEvent("4", null, msgId + "", teventid, null, prop, tack > 0, appkey);

                // The whole message is handed to the listener unparsed.
                processPushData(context, msg);
            } else if(type.equals("URL_VIEW_TYPE")) {
                PushLog.d(TAG, "begin---URL_VIEW_TYPE---data:" + msg);
                if (TextUtils.isEmpty(msg)) {
                    PushLog.i(TAG, "data is empty!");
                    return;
                }
                String teventid = intent.getStringExtra("xpush_event_id");
                int tack = intent.getIntExtra("xpush_ack", 0);
                // Uses the same event code as the data branch but commits without the app name
                // property.
                EventTrackManager.getEventTrack().commitEvent("4", null, msgId + "", teventid, null, null, tack > 0, appkey);
                //打开链接
                Intent brIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
                // A receiver's context is not an Activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                brIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(brIntent);
            }
            else if (type.equals("XPUSH_NOTICE_CLEAR")) {
                PushLog.d(TAG, "begin---XPUSH_NOTICE_CLEAR");
                String appname = intent.getStringExtra("xpush_app_name");

                // Clear broadcasts name a target app. Only the app whose own package matches
                // records the event, and an empty name is ignored.
                if (TextUtils.isEmpty(appname) || !context.getPackageName().equals(appname)) {
                    return;
                }

                String teventid = intent.getStringExtra("xpush_event_id");
                int tack = intent.getIntExtra("xpush_ack", 0);

                EventTrackManager.getEventTrack().commitEvent("18", null, msgId + "", teventid, null, null, tack > 0, appkey);
            } else if (type.equals("com.alibaba.tcms.status.DISABLE")) {
                PushLog.d(TAG, "begin---com.alibaba.tcms.status.DISABLE");
                // The status types only delegate to the overridable hooks and record no event.
                notifyServiceDisable();
            } else if (type.equals("com.alibaba.tcms.status.ENABLE")) {
                PushLog.d(TAG, "begin---com.alibaba.tcms.status.ENABLE");
                notifyServiceEnable();
            } else if (type.equals("com.alibaba.tcms.channel.CONNECTIONED")) {
                // 服务已连接到服务端
                String channel = intent.getStringExtra("push_channel_key");
                PushLog.d(TAG, "begin---com.alibaba.tcms.channel.CONNECTIONED---with channel key:" + channel);
                // An empty channel key cannot address any listener, so the broadcast is ignored.
                if (!TextUtils.isEmpty(channel)) {
                    Map<String, ChannelConnectionListener> listeners = VConnListenerManager.getInstance().getTcmConnectedListeners();
                    // The key "ALL" notifies every registered listener and skips null entries; any
                    // other key notifies only the listener mapped to it, if there is one.
                    if ("ALL".equals(channel)) {
                        Collection<ChannelConnectionListener> tmplist = listeners.values();
                        if (tmplist != null && !tmplist.isEmpty()) {
                            for (ChannelConnectionListener listener : tmplist) {
                                if (listener == null) {
                                    continue;
                                }
                                listener.channelConnectSuccess();
                            }
                        }
                    } else {
                        ChannelConnectionListener listener = listeners.get(channel);
                        if (listener != null) {
                            listener.channelConnectSuccess();
                        }
                    }
                }
            } else if (type.equals("com.alibaba.tcms.channel.CONNECTIONFAILS")) {
                // 连接服务失败
                String channel = intent.getStringExtra("push_channel_key");
                PushLog.d(TAG, "begin---com.alibaba.tcms.channel.CONNECTIONFAILS---with channel key:" + channel);
                // Mirrors the connected branch, with the same key rules, but calls
                // channelConnectFails.
                if (!TextUtils.isEmpty(channel)) {
                    Map<String, ChannelConnectionListener> listeners = VConnListenerManager.getInstance().getTcmConnectedListeners();
                    if ("ALL".equals(channel)) {
                        Collection<ChannelConnectionListener> tmplist = listeners.values();
                        if (tmplist != null && !tmplist.isEmpty()) {
                            for (ChannelConnectionListener listener : tmplist) {
                                if (listener == null) {
                                    continue;
                                }
                                listener.channelConnectFails();
                            }
                        }
                    } else {
                        ChannelConnectionListener listener = listeners.get(channel);
                        if (listener != null) {
                            listener.channelConnectFails();
                        }
                    }
                }
            } else if (type.equals("com.alibaba.tcms.DEVICE_INVALID")) {
                // 设备ID无效
                PushLog.d(TAG, "begin---com.alibaba.tcms.DEVICE_INVALID");
                // The persisted device id and the cached client id are both overwritten with an
                // empty string, so later reads do not return the stale ids.
                PersistManager.getInstance().putString(context.getApplicationContext(), "push_device_id_key_v1", "");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("push_client_id_key", "");
                // commit writes synchronously, so the cleared id is stored before the hook below
                // runs.
                edit.commit();

                // Runs after both ids are cleared, so an override sees the blanked values.
                notifyDeviceIdInvalid();
            } else if (type.equals("com.alibaba.tcms.CLIENTID_UPDATE")) {
                // clientID已更新
                PushLog.d(TAG, "begin---com.alibaba.tcms.CLIENTID_UPDATE---clientID:" + msg);
                if (TextUtils.isEmpty(msg)) {
                    PushLog.i(TAG, "data is empty!");
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor edit = prefs.edit();
                // The new id is stored here and, when a listener exists, again inside
                // notifyClientIdUpdate under the same key.
                edit.putString("push_client_id_key", msg);
                edit.commit();
                EventTrackManager.getEventTrack().commitEvent("19", null, msgId + "", null, null, null, true, appkey);
                notifyClientIdUpdate(context, msg);
            } else if (type.equals("com.alibaba.mobileim.LOGMONITOR")) {
                // 日志监控
                int level = intent.getIntExtra("level", 0);
                String tag = intent.getStringExtra("tag");

                String msgpromt = intent.getStringExtra("msg");

                // The level defaults to 0, and tag or msg are null when those extras are missing;
                // all three are forwarded unchecked.
                LogMonitorManager.getInstance().pushLog(level, tag, msgpromt);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            //应用被卸载，通知监听器
            String appPaths = intent.getDataString();
            PushLog.i(TAG, "remove app:" + appPaths);

            if (TextUtils.isEmpty(appPaths)) {
                return;
            }

            // The data string has the form package:com.example.app, so stripping the scheme prefix
            // leaves the package name.
            String appName = appPaths.replace("package:", "");
            // A bare "package:" leaves an empty name, which is ignored.
            if (TextUtils.isEmpty(appName)) {
                return;
            }

            Collection<AppInstallListener> appInstallListeners = VConnListenerManager.getInstance().getAppInstallListeners();
            if (appInstallListeners == null || appInstallListeners.isEmpty()) {
                return;
            }
            // Every listener is called in turn with the same context and package name.
            for (AppInstallListener tmp : appInstallListeners) {
                tmp.removeApp(context, appName);
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            //应用更新，通知监听器
            String appPaths = intent.getDataString();
            PushLog.i(TAG, "replaced app:" + appPaths);

            if (TextUtils.isEmpty(appPaths)) {
                return;
            }

            // The same prefix stripping produces the package name passed to replaceApp.
            String appName = appPaths.replace("package:", "");

            Collection<AppInstallListener> appInstallListeners = VConnListenerManager.getInstance().getAppInstallListeners();
            if (appInstallListeners == null || appInstallListeners.isEmpty()) {
                return;
            }
            for (AppInstallListener tmp : appInstallListeners) {
                tmp.replaceApp(context, appName);
            }
        }
    }

    /**
     * Builds a NoticeVO from a notice payload. 'content' is required; title, action, icon,
     * notifyTime, vibrate and tong are copied only when present. vibrate and tong are read as
     * integers and become true when non-zero, so 2 gives true and 0 gives false. Any JSON error,
     * including a missing content field, returns null rather than a partly filled object.
     */
    private NoticeVO convert2Obj(String pushData){
        NoticeVO notice = null;
        if (pushData == null) {
            return null;
        }
        try {
            JSONObject jobj = new JSONObject(pushData);
            notice = new NoticeVO();
            notice.content = jobj.getString("content");

            if(jobj.has("title"))
                notice.title = jobj.getString("title");

            if(jobj.has("action"))
                notice.action = jobj.getString("action");

            if(jobj.has("icon"))
                notice.iconUrl = jobj.getString("icon");

            if(jobj.has("notifyTime"))
                notice.notifyTime = jobj.getLong("notifyTime");

            if(jobj.has("vibrate"))
                notice.vibrate = jobj.getInt("vibrate") !=0 ;

            if(jobj.has("tong"))
                notice.tip = jobj.getInt("tong") != 0;
        } catch (JSONException e) {
            notice = null;
        }
        return notice;
    }

    /**
     * Forwards the raw string to the single push listener held by TCMListenerManager. When none is
     * registered, the data is dropped after a log line.
     */
    protected void processPushData(Context context, String msg) {
        Log.i(TAG, "begin---onCustomPushData---");
        PushListener listener = TCMListenerManager.getInstance().getTcmListener();
        if (listener != null) {
            listener.onCustomPushData(context, msg);
        } else {
            Log.i(TAG, "push listener is empty. pls check!");
        }
    }

    /**
     * 服务进行工作
     */
    protected void notifyServiceEnable() {
        PushLog.d(TAG, "notifyServiceEnable------");
        final PushListener listener = TCMListenerManager.getInstance().getTcmListener();
        if (listener != null) {
            // The status callback fires at once. The client id lookup then runs on its own thread
            // so the caller does not wait on it, and only a successful, non-empty id reaches
            // onClientIdUpdate.
            listener.onServiceStatus(true);
            //1，尝试去一个ClientID
            new Thread(new Runnable() {

                @Override
                public void run() {
                    TCMResult<String> result = XPushManager.getInstance().getClientId();
                    if (result.isSuccess()) {
                        String clientID = result.getData();
                        if (!TextUtils.isEmpty(clientID))
                            listener.onClientIdUpdate(clientID);
                    }

                }
            }).start();
        } else {
            PushLog.d(TAG, "notifyServiceDisable listener is empty");
        }
    }

    /**
     * 服务停止工作
     */
    protected void notifyServiceDisable() {
        PushLog.d(TAG, "notifyServiceDisable------");
        PushListener listener = TCMListenerManager.getInstance().getTcmListener();
        // With no listener registered, the disable status is only logged.
        if (listener != null)
            listener.onServiceStatus(false);
        else {
            PushLog.d(TAG, "notifyServiceDisable listener is empty");
        }
    }

    /**
     * DeviceID无效时操作
     */
    protected void notifyDeviceIdInvalid() {

    }

    /**
     * ClientId发生变化
     *
     * @param context
     * @param clientId
     */
    protected void notifyClientIdUpdate(Context context, String clientId) {
        PushListener listener = TCMListenerManager.getInstance().getTcmListener();
        // When no listener is registered or the id is empty, nothing happens, not even the
        // preference write.
        if (listener != null && !TextUtils.isEmpty(clientId)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("push_client_id_key", clientId);
            edit.commit();
            listener.onClientIdUpdate(clientId);
        }
    }

    /**
     * 抽象出来进行处理相关内容
     *
     * @param context
     * @param pushType
     * @param msg
     */
    protected void processPushTypeMessage(Context context, int pushType, String msg) {
        // Receives the notice types other than 0, 1 and 9 from the worker thread; without a
        // registered listener they are dropped.
        PushTypeMessageListener pushTypeMessageListener = PushTypeMessageListenerManager.getInstance().getPushTypeMessageListener();
        if (pushTypeMessageListener != null) {
            pushTypeMessageListener.processPushMessage(context, pushType, msg);
        }
    }

}
