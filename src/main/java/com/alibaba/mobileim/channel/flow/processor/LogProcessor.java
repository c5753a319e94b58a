/*
 * Collects diagnostic logs into the directory filePath: it copies /data/anr there, then has logcat
 * write logcat.txt beside the copy. The result carries a TipInfo and success whatever happened in
 * either step, since executeCmd's return value is not read.
 */
package com.alibaba.mobileim.channel.flow.processor;

import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.flow.cmd.LogcatCmdExecutor;
import com.alibaba.mobileim.channel.util.WXFileTools;

import java.io.File;

/**
 *         拷贝anr和手机上的日志
 */
public class LogProcessor implements TaskProcessor{
    
    private String filePath;
    
    private static final String DATA_ANR = "/data/anr";
    private static final String LOGCAT_TXT = "logcat.txt";
    
    public LogProcessor(String loggerPath) {
        this.filePath = loggerPath;
    }
    
    public ProcessResult process() {
        ProcessResult result = new ProcessResult(200);
        File dataAnr = new File(DATA_ANR);
        WXFileTools.copyDirectory(dataAnr, new File(filePath));
        // executeCmd blocks until logcat's output ends and the process exits, so the file is
        // complete when process returns.
        LogcatCmdExecutor executor = new LogcatCmdExecutor(filePath + File.separator + LOGCAT_TXT); 
        executor.executeCmd();
        TipInfo tip = new TipInfo();
        tip.infoTitle = "日志处理";
        tip.infoDetail = "log copy success";
        result.obj = tip;
        result.success = true;
        return result;
    }

    public String getTaskDesc() {
        return "日志处理";
    }

}
