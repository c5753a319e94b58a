package com.alibaba.tcms;

public class PushActionConstants {

    /**
     * push service 内部交互的path
     */
    public static final String SERVICE_PATH_START = "serviceStart";
    /**
     * Each path is also the suffix of its matching action below, so renaming a path changes the
     * action string as well.
     */
    public static final String SERVICE_PATH_STOP = "serviceStop";
    public static final String SERVICE_PATH_GETCLIENTID = "getClientId";
    public static final String SERVICE_PATH_SETTAGS = "setTags";
    public static final String SERVICE_PATH_SETAPPSTAUTS = "setAppStauts";
    public static final String SERVICE_PATH_UNREGCLIENTID = "unregClientId";
    public static final String SERVICE_PATH_UNSETTAG = "unsetTag";

    public static final String SERVICE_PATH_SERVICE_TIME = "getServiceTime";
    public static final String SERVICE_PATH_CONNECT_STATUS = "getConnectStatus";
    public static final String SERVICE_PATH_PERIOD_ALARM = "startPeriodAlarm";
    public static final String SERVICE_PATH_SWITCH_ENV = "switchEnv";
    public static final String SERVICE_PATH_USER_TRACK = "userTrackEvent";
    public static final String SERVICE_PATH_BINDALIAS_TRACK = "bindAlias";
    public static final String SERVICE_PATH_UNBINDALIAS_TRACK = "unbindAlias";
    public static final String SERVICE_SETDEBUG_ENV = "setDebug";
    public static final String SERVICE_FILE_LOG_UPLOAD = "fileLogUpload";

    /**
     * intent action
     */
    public static final String SERVICE_START_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_START;
    public static final String SERVICE_STOP_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_STOP;

    public static final String GET_CLIENT_ID_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_GETCLIENTID;

    public static final String SET_TAG_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_SETTAGS;

    public static final String SET_APP_STATUS_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_SETAPPSTAUTS;

    public static final String UNREG_CLIENT_ID_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_UNREGCLIENTID;

    public static final String UNSET_TAG_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_UNSETTAG;

    public static final String GET_SERVICE_TIME_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_SERVICE_TIME;

    public static final String GET_CONNECT_STATUS_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_CONNECT_STATUS;

    public static final String START_PERIOD_ALARM_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_PERIOD_ALARM;

    public static final String SWITCH_ENV_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_SWITCH_ENV;

    public static final String SERVICE_USER_TRACK_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_USER_TRACK;

    /**
     * Unlike its neighbours, this action keeps the SERVICE_PATH_ prefix in its name, yet it holds
     * a full action string built from the _TRACK path.
     */
    public static final String SERVICE_PATH_BINDALIAS_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_BINDALIAS_TRACK;

    public static final String SERVICE_PATH_UNBINDALIAS_ACTION = "xpushnative://xpush/"
            + SERVICE_PATH_UNBINDALIAS_TRACK;
    
    public static final String SETDEBUG_ACTION = "xpushnative://xpush/"
            + SERVICE_SETDEBUG_ENV;
    
    public static final String FILE_LOG_UPLOAD_ACTION = "xpushnative://xpush/" +
                        SERVICE_FILE_LOG_UPLOAD;
}
