/*
 * Shared constants for the push code: intent extra names, numeric message types, persisted-key
 * names, broadcast actions and manifest meta-data names. Extending PushVersion makes
 * XPUSH_SDK_VERSION reachable through PushConstant as well. DefaultClientManager compares a
 * payload's "type" with TRANSMISSION_TYPE, and PersistManager appends ALI_PUSH_CACHE_DIRECTION to
 * the external storage path.
 */
package com.alibaba.tcms;

public class PushConstant extends PushVersion {

    public static final String XPUSH_DATA = "xpush_data";

    /**
     * xpush_type - xpush消息类型(String类型)
     */
    public static final String XPUSH_TYPE = "xpush_type";

    public static final String XPUSH_MSG_ID = "xpush_msg_id";

    public static final String XPUSH_EVENT_ID = "xpush_event_id";

    public static final String XPUSH_ACK = "xpush_ack";
    /**
     * 透传消息类型
     */
    public static final int TRANSMISSION_TYPE = 0;
    /**
     * 通知类型消息
     */
    public static final int NOTICE_TYPE = 1;
    /**
     * 回声信号
     */
    public static final int ECHO_TYPE = 9;

    /**
     * This shares the value 0 with TRANSMISSION_TYPE, so compare each only against the field it
     * belongs to.
     */
    public static final int STATUS_OFFLINE = 0;

    /**
     * XPUSH SDK 信息存储的键
     */
    public static final String XPUSH_SDK_INFO = "XPUSH_SDK_INFO_V1";
    /**
     * 支付宝钱包接收XPush透传数据的键值
     */
    public static final String XPUSH_RECEIVER_DATA = "data";

    /**
     * DeviceId存储的键名
     */
    public static final String PUSH_DEVICE_ID_KEY = "push_device_id_key_v1";
    /**
     * ClientId存储的键名
     */
    public static final String PUSH_CLIENT_ID_KEY = "push_client_id_key";
    /**
     * This is a key distinct from PUSH_CLIENT_ID_KEY, so a value stored under one is not found
     * under the other.
     */
    public static final String PUSH_TCMS_CLIENT_ID_KEY = "push_tcms_client_id_key";
    /**
     * TCMS的Broad Action，转发给Client的
     */
    public static final String PUSH_BROADCAST_ACTION = "com.alibaba.tcms.TCMSRECEIVER";
    /**
     * This heartbeat action differs from PUSH_BROADCAST_ACTION, so a receiver registered for one
     * does not receive the other.
     */
    public static final String TCMS_SERVICE_BROADCAST_ACTION = "com.alibaba.tcms.TCMSHEARTBEATACTION";
    /**
     * TCMS的空Broad Action（Broad Action不能是new Intent或者null）
     */
    public static final String PUSH_BROADCAST_EMPTY_ACTION = "com.alibaba.tcms.empty.TCMSRECEIVER";
    /**
     * This is a storage key name like the device and client id keys above, not a broadcast action.
     */
    public static final String PUSH_CHANNEL_KEY = "push_channel_key";

    /**
     * 日志监听广播Action
     */
    public static final String PUSH_LOG_MONTIOR_ACTION = "com.alibaba.mobileim.LOGMONITOR";
    
    /**
     * This broadcast action string is separate from the service path "userTrackEvent" in
     * PushActionConstants.
     */
    public static final String PUSH_USER_TRACK_ACTION = "com.alibaba.tcms.USER_TRACK_EVENT";
    
    /**
     * 发送给cps的透传类型
     */
    public static final String XPUSH_TYPE_DATA = "DATA_TYPE";
    /**
     * 发送给cps的通知类型
     */
    public static final String XPUSH_TYPE_NOTICE = "NOTICE_TYPE";
    
    /**
     * 发送给cps的Url in webView类型
     */
    public static final String XPUSH_TYPE_URL_VIEW = "URL_VIEW_TYPE";
    
    /**
     * This value is the same text as its constant name.
     */
    public static final String XPUSH_NOTICE_CLEAR = "XPUSH_NOTICE_CLEAR";

    /**
     * 存储心跳频率的key
     */
    public static final String PUSH_HEART_FREQ_KEY = "push_heart_freq_key";
    /**
     * The cache directory constant below is concatenated directly after the storage path, so its
     * leading slash supplies the separator, and each persisted key becomes a file name inside that
     * directory.
     */
    public static final String PUSH_HEART_SYNC_DATE_KEY = "push_heart_sync_date_key";
    
    /**
     * 存储推送服务器ip的lsit、bolean值的键名
     */
    public static final String PUSH_IP_LIST_KEY = "push_ip_list_key";
    /**
     * push缓存文件保存的文件名
     */
    public static final String ALI_PUSH_CACHE_DIRECTION = "/ALIPUSH_CACHE";
    
    /**
     * 通道已经连接成功
     */
    public static final String TCMS_CHANNEL_CONNECTION_SUCCESS = "com.alibaba.tcms.channel.CONNECTIONED";
    
    /**
     * This is the counterpart of the connection-success action above; receivers tell the two apart
     * only by the full action string.
     */
    public static final String TCMS_CHANNEL_CONNECTION_FAILS = "com.alibaba.tcms.channel.CONNECTIONFAILS";
    /**
     * 通道停地的广播Action
     */
    public static final String PUSH_STATUS_ENABLE_BROADCAST_ACTION = "com.alibaba.tcms.status.ENABLE";
    /**
     * This pairs with the enable action above, and the two differ only in their last segment.
     */
    public static final String PUSH_STATUS_DISABLE_BROADCAST_ACTION = "com.alibaba.tcms.status.DISABLE";
    
    /**
     * This is another distinct broadcast action under the same "com.alibaba.tcms" prefix as the
     * others.
     */
    public static final String PUSH_DEVICE_ID_INVALID_ACTION = "com.alibaba.tcms.DEVICE_INVALID";
    /**
     * This pairs with the device-invalid action above, and receivers must match each full string
     * separately.
     */
    public static final String PUSH_CLIENT_ID_UPDATE_ACTION = "com.alibaba.tcms.CLIENTID_UPDATE";
    /**
     * 默认的唤醒策略
     */
    public static final String COMMON_WAKEUP_TACTICS = "COMMON_WAKEUP_TACTICS";

    /**
     * TCMS ENV 环境标示
     */
    public static final String TCMS_ENV = "TCMS_ENV";

    /**
     * XPUSH_APP_NAME
     */
    public static final String XPUSH_APP_NAME = "xpush_app_name";

    /**
     * TCMS的默认Sign
     */
    public static final String TCMS_DEFAULT_SIGN = "YOUR_TCMS_SIGN";
    /**
     * TCMS的默认APPKEY
     */
    public static final String TCMS_DEFAULT_APPKEY = "1";
    /**
     * xpush在Manifest 文件中appkey key的别名
     */
    public static final String TCMS_META_APP_KEY = "appkey";
    /**
     * xpush在Manifest 文件中sign Key的别名
     */
    public static final String TCMS_META_CLIENT_SECRET = "clientsecret";
}
