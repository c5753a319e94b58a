/*
 * Writes a network report to network.txt under filePath: a header, the network type when a
 * PhoneInfoStatus is given, and the raw netstat output. It stops early when the status reports no
 * network; otherwise it marks success.
 */
package com.alibaba.mobileim.channel.flow.processor;

import com.alibaba.mobileim.channel.flow.PhoneInfoStatus;
import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.flow.cmd.NetstatCmdExecutor;
import com.alibaba.mobileim.channel.util.WXFileTools;

import java.io.File;

public class NetworkInfoProcessor implements TaskProcessor{

    private static final String NETWORK_LOG = "network.txt";

    private static final String ENTER = "\r\n";

    private PhoneInfoStatus phoneInfoStatus;
    
    private String filePath;

    
    public NetworkInfoProcessor(PhoneInfoStatus phoneInfoStatus, String filePath) {
        this.phoneInfoStatus = phoneInfoStatus;
        this.filePath = filePath;
    }
    
    public ProcessResult process() {
        ProcessResult result = new ProcessResult(200);
        // Same early exit as the other network tasks: what is at filePath is deleted, and
        // errorCode 201 with needBreak is returned; a null status lets the task run.
        if (phoneInfoStatus != null && phoneInfoStatus.isNetworkAvailable() == false) {
            WXFileTools.deleteFile(new File(this.filePath));
            result.errorCode = 201;
            result.errorDesc = "您的网络未接通";
            result.needBreak = true;
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("network collect").append(ENTER);
        if (phoneInfoStatus != null) {
            sb.append("network type:").append(phoneInfoStatus.getNetworkType()).append(ENTER);
        }
        NetstatCmdExecutor executor = new NetstatCmdExecutor();
        CharSequence netstat = executor.executeCmd();
        sb.append("net stat info:").append(ENTER);
        // executeCmd returns null on empty output or failure, and StringBuilder then appends the
        // text "null".
        sb.append(netstat).append(ENTER);
        WXFileTools.writeFile(this.filePath, NETWORK_LOG, sb.toString().getBytes());
        result.success = true;
        return result;
    }
    
    public String getTaskDesc() {
        return "网络状态获取";
    }
    
}
