/*
 * Checks whether a fixed public web host can be reached, in three steps: a DNS lookup, a raw
 * request sent with HttpSocketRequest to the resolved address, and an HttpURLConnection GET. Each
 * step appends a CRLF-terminated line to one log, which is written to baidu.txt under filePath.
 * Only the final GET sets result.success and the TipInfo title; the DNS and socket steps just add
 * lines.
 */
package com.alibaba.mobileim.channel.flow.processor;

import com.alibaba.mobileim.channel.flow.PhoneInfoStatus;
import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.flow.socket.HttpSocketRequest;
import com.alibaba.mobileim.channel.util.WXFileTools;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 *         www.baidu.com连通性检测
 */
public class BaiduProcessor implements TaskProcessor{

    private static final String ENTRY = "\r\n";
    private PhoneInfoStatus phoneInfoStatus;
    private String filePath;
    private static final String BAIDU_LOG = "baidu.txt";
    
    public BaiduProcessor(PhoneInfoStatus phoneInfoStatus,String filePath) {
        this.phoneInfoStatus = phoneInfoStatus;
        this.filePath = filePath;
    }
    
    public String getTaskDesc() {
        return "check baidu";
    }

    public ProcessResult process() {
        ProcessResult result = new ProcessResult(200);
        //前置检测，如果断网那么直接退出
        if(phoneInfoStatus != null && phoneInfoStatus.isNetworkAvailable() == false) {
            // When a status is given and reports no network, whatever is at filePath is deleted
            // and the task stops early with errorCode 201 and needBreak set; a null status skips
            // this check.
            WXFileTools.deleteFile(new File(this.filePath));//清除上一次遗留的log
            result.errorCode = 201;
            result.errorDesc = "您的网络未接通";
            result.needBreak = true;
            return result;
        }
        TipInfo tip = new TipInfo();
        result.obj = tip;
        StringBuilder sb = new StringBuilder();
        String baiduAddr = "www.baidu.com";
        InetAddress byName = null;
        try {
            byName = InetAddress.getByName(baiduAddr);
        } catch (Exception e) {
            sb.append("DNS fails for " + baiduAddr).append(ENTRY);
        }
        // If DNS fails, byName stays null, the socket probe is skipped and baiduAddr keeps the
        // host name, so the GET below resolves it by itself.
        if(byName != null) {
            baiduAddr = byName.getHostAddress();
            sb.append("DNS success " + baiduAddr + " for:" + "www.baidu.com").append(ENTRY);
            HttpSocketRequest request = new HttpSocketRequest(baiduAddr, 80, "GET / HTTP/1.0");
            request.sendRequest();
            if(request.isSuccess()) {
                sb.append("socket connect baidu success!").append(ENTRY);
            }else {
                sb.append("socket connect baidu fails!").append(ENTRY);
            }
        }
        HttpURLConnection urlConnection = null;
        try {
            // Uses the resolved IP when DNS worked; both timeouts below are 5000 ms.
            URL url = new URL("http://" + baiduAddr + "/");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            int code = urlConnection.getResponseCode();
            // Both 200 and a 301 redirect count as reachable; any other code, or an exception,
            // marks failure.
            if(code == HttpURLConnection.HTTP_OK || code==301) {
                sb.append("connect success "  + "http://" + baiduAddr + "/").append(ENTRY);
                tip.infoTitle = "连接百度成功";
                tip.infoDetail = sb.toString();
                result.success = true;
            }else {
                sb.append("connect fails "  + "http://" + baiduAddr + "/").append(ENTRY);
                tip.infoTitle = "连接百度失败";
                tip.infoDetail = sb.toString();
                result.success = false;
            }
        }catch(Exception e) {
            sb.append("connect fails "  + "http://" + baiduAddr + "/").append(ENTRY);
            tip.infoTitle = "连接百度失败";
            tip.infoDetail = sb.toString();
            result.success = false;
        }finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached on both success and failure, so the log is written on every run that passes the
        // network check.
        WXFileTools.writeFile(this.filePath, BAIDU_LOG, sb.toString().getBytes());
        return result;
    }
}
