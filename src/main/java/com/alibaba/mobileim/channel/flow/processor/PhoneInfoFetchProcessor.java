/*
 * Gathers device facts into phoneInfo.txt under filePath: the OS release, IM version, model,
 * available memory, CPU ABI, login id and one snapshot of top. The lines are CRLF-separated, and
 * the whole text is written as UTF-8 in one call at the end, with success set afterwards.
 */
package com.alibaba.mobileim.channel.flow.processor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.flow.cmd.TopCmdExecutor;
import com.alibaba.mobileim.channel.util.WXFileTools;

import java.io.UnsupportedEncodingException;

public class PhoneInfoFetchProcessor implements TaskProcessor{
    
    private static final String PHONE_INFO_LOG = "phoneInfo.txt";

    private Context context;
    private static final String ENTER = "\r\n";
    private String filePath;
    
    private String loginId;
    
    public PhoneInfoFetchProcessor(Context context,String filePath,String loginId) {
        this.context = context;
        this.filePath = filePath;
        this.loginId = loginId;
    }
    


    public ProcessResult process() {
        ProcessResult result = new ProcessResult(200);
        StringBuilder sb = new StringBuilder();
        sb.append("android version:").append("Android "+ Build.VERSION.RELEASE).append(ENTER);
        sb.append("app version:").append(getAppVersion()).append(ENTER);
        sb.append("phone type:").append(Build.MODEL).append(ENTER);
        String freeMemory = fetchAvailMemory();
        sb.append("free memory:").append(freeMemory).append(ENTER);
        sb.append("cpu ABI:").append(Build.CPU_ABI).append(ENTER);
        sb.append("login id:").append(loginId).append(ENTER);
        sb.append("top info---------").append(ENTER);
        TopCmdExecutor executor = new TopCmdExecutor();
        // A failed or empty top run makes executeCmd return null, which appends the literal text
        // "null".
        sb.append(executor.executeCmd());
        byte[] byteArr = null;
        try {
            // UTF-8 is a standard charset on every Java platform, so the platform-default fallback
            // only satisfies the checked exception.
            byteArr = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            byteArr = sb.toString().getBytes();
        }
        WXFileTools.writeFile(this.filePath, PHONE_INFO_LOG, byteArr);
        result.success = true;
        return result;
    }

    /**
     * Returns IMChannel.getIMVersion(), asking a second time when the first answer is null or
     * blank; the second answer is returned as is.
     */
    public String getAppVersion() {
        String appVersion = IMChannel.getIMVersion();
        if(appVersion == null || appVersion.trim().equals("")) {
            appVersion = IMChannel.getIMVersion();
        }
        return appVersion;
    }

    /**
     * Reads the system's available memory in bytes from ActivityManager and formats it for the
     * context's locale as a short size string such as "512 MB".
     */
    private String fetchAvailMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        ActivityManager.MemoryInfo   outInfo = new ActivityManager.MemoryInfo();  
        am.getMemoryInfo(outInfo);  
        return Formatter.formatFileSize(context, outInfo.availMem);
    }

    public String getTaskDesc() {
        return "手机基本信息获取";
    }

}
