/*
 * Receives push payloads and, for transmission-type messages, decodes a nested log command and
 * acts on it. Depending on the command, it compresses and uploads log files, raises the log level
 * and starts logcat capture, or zips and uploads tracked logs. The payload is a JSON object with
 * "type" and "data". The "data" string is JSON holding "command", and the command string is JSON
 * holding code, param and option. The eager singleton keeps the Context passed to init, and code 3
 * with param 0 reads it, so init must run before such a push arrives.
 */
package com.alibaba.tcms;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.tcms.track.EventTrackManager;
import com.alibaba.tcms.track.operator.LogClickedOperator;
import com.alibaba.tcms.track.operator.LogTrackOperator;
import com.alibaba.tcms.utils.PushLog;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * push客户端管理
 *
 */
public class DefaultClientManager {

    private static final String TAG = DefaultClientManager.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null, but context stays null
     * until init is called.
     */
    private static DefaultClientManager instance = new DefaultClientManager();
    private Context context;
    private static final String NTF_CMD = "command";

    private static final String NTF_CODE = "code";
    private static final String NTF_OPTIONS = "option";
    private static final String NTF_PARAM = "param";

    public static DefaultClientManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * A payload without "type", or one that is not JSON, is logged and dropped. Payloads of any
     * type other than TRANSMISSION_TYPE, or with a missing or empty "data", are ignored silently.
     */
    public void onPushData(long msgId, String aliId, String data) {
        int type = 0;
        String dataMessage = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            type = dataObj.getInt("type");
            if (dataObj.has("data")) {
                dataMessage = dataObj.getString("data");
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            return;
        }
        // 透传消息
        if (!TextUtils.isEmpty(dataMessage) && type == PushConstant.TRANSMISSION_TYPE) {
            // Example: {"type":0,"data":"{\"command\":\"{\\\"code\\\":1}\"}"} passes the check,
            // decodes to code 1 and param 0, and triggers the type 1 upload.
            NtfCommandVO ntfCommand = convert2NtfVO(dataMessage);
            if (ntfCommand == null) {
                return;
            }
            processNtfCommand(ntfCommand);
        }
    }

    /**
     * Parses in two stages: first the "command" string out of dataMessage, then that string as
     * JSON. Returns null when either stage is malformed or the command is absent or empty. Keys
     * missing from the command leave code and param at 0 and options null.
     */
    public NtfCommandVO convert2NtfVO(String dataMessage) {
        String command = null;
        try {
            JSONObject dataObj = new JSONObject(dataMessage);
            if (dataObj.has(NTF_CMD)) {
                command = dataObj.getString(NTF_CMD);
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            return null;
        }
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        NtfCommandVO commandVO = new NtfCommandVO();
        try {
            JSONObject commandObj = new JSONObject(command);
            if (commandObj.has(NTF_CODE)) {
                commandVO.code = commandObj.getInt(NTF_CODE);
            }
            if (commandObj.has(NTF_PARAM)) {
                commandVO.param = commandObj.getInt(NTF_PARAM);
            }
            if (commandObj.has(NTF_OPTIONS)) {
                commandVO.options = commandObj.getString(NTF_OPTIONS);
            }
        } catch (JSONException e) {
            PushLog.e(TAG, e);
            return null;
        }
        return commandVO;
    }

    /**
     * 处理拉push日志的组件
     *
     * @param ntfCommandVO
     */
    private void processNtfCommand(NtfCommandVO ntfCommandVO) {
        PushLog.d(TAG, "begin pull log with type:" + ntfCommandVO.code);
        final int logType = ntfCommandVO.code;
        // A null options value is concatenated into the tracking event as the text "null".
        final int param = ntfCommandVO.param;

        // 提交一笔埋点数据
        EventTrackManager.getEventTrack().commitEvent("20", null,
                logType + "",
                param + "",
                ntfCommandVO.options + "", null, true, null);

        // The tracking event above is committed for every code. Codes other than 1, 2 and 3,
        // including the default 0, do nothing more.
        if (logType == 1) {
        	File logFile = LogClickedOperator.getInstance().getLogFileDir();
            LogClickedOperator.getInstance().zipFile(logFile,1,true);
            // Keeps only .gz files whose names start with the type digit. For example, "1_a.gz" is
            // uploaded and "2_a.gz" is skipped.
            File[] files = logFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.startsWith("1") && name.endsWith(".gz");
                }
            });
            LogClickedOperator.getInstance().uploadFile(files);
        } else if (logType == 2) {
        	File logFile = LogClickedOperator.getInstance().getLogFileDir();
            LogClickedOperator.getInstance().zipFile(logFile,2,true);
            File[] files = logFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName();
                    return name.startsWith("2") && name.endsWith(".gz");
                }
            });
            LogClickedOperator.getInstance().uploadFile(files);
        } else if (logType == 3) {
            // Param 0 switches logging to Log.DEBUG and starts logcat capture using the stored
            // context. Any other param sets level 255 and zips and uploads the LogTrackOperator
            // directory instead.
            if (param == 0) {
                PushLog.initLogLevel(Log.DEBUG);
                PushLog.runLogcat(context);
            } else {
                PushLog.initLogLevel(255);
            	File logFile = LogTrackOperator.getInstance().getLogFileDir();
                LogTrackOperator.getInstance().zipFile(logFile,3,false);
                LogTrackOperator.getInstance().uploadFile();
            }
        }
    }
}
