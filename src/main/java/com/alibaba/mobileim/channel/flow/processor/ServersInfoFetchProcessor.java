/*
 * Diagnoses whether the IM servers can be reached and writes the findings to allot.txt under
 * filePath. process runs a fixed sequence of probes: three ports on a fixed IP, the same three
 * ports on a resolved chat host, a public web host by socket and by HTTP, and the last used server
 * address. It then asks the list service for a comma-separated server list and tries each entry in
 * order, succeeding at the first that accepts a connection. All probe text builds up in one
 * StringBuilder, which is written out at each exit after the network check.
 */
package com.alibaba.mobileim.channel.flow.processor;

import com.alibaba.mobileim.channel.flow.PhoneInfoStatus;
import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.flow.socket.HttpSocketRequest;
import com.alibaba.mobileim.channel.flow.socket.IpSocketRequest;
import com.alibaba.mobileim.channel.util.WXFileTools;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

public class ServersInfoFetchProcessor implements TaskProcessor {
    
    /**
     * Host and port of the list service that answers GET_PATH_FORMAT requests.
     */
    private static final int    PORT = 80;
    private static final String HOST = "list-service.example";

    /**
     * Filled by String.format with the URL-encoded loginId, the OS version and the app version, in
     * that order.
     */
    private static final String GET_PATH_FORMAT = "GET /imlogingw/tcp60login?loginId=%s&ostype=android&osver=%s&ver=%s HTTP/1.0";
    
    private static final String ALLOT = "allot.txt";
    
    private static final String ENTRY = "\r\n";

    private PhoneInfoStatus  phoneInfoStatus;

    private String loginId;

    private String filePath;
    
    /**
     * Expected as host:port, like the list entries; a value without a colon is reported as a
     * failed connect.
     */
    private String lastIp;
    
    public ServersInfoFetchProcessor(PhoneInfoStatus phoneInfoStatus,String loginId,String lastIp,String filePath) {
        this.phoneInfoStatus = phoneInfoStatus;
        this.loginId = loginId;
        this.filePath = filePath;
        this.lastIp = lastIp;
    }
    
    public ProcessResult process() {
        ProcessResult result = new ProcessResult(200);
        //前置检测，如果断网那么直接退出
        if(phoneInfoStatus != null && phoneInfoStatus.isNetworkAvailable() == false) {
            // Unlike the other network tasks, this early exit also puts the message string itself
            // into result.obj, so obj is a String here and a TipInfo on every later exit.
            WXFileTools.deleteFile(new File(this.filePath));//清除上一次遗留的log
            result.errorCode = 201;
            String desc = "您的网络未接通";
            result.errorDesc = desc;
            result.obj = desc;
            result.needBreak = true;
            return result;
        }
        // Each probe below adds one success or fails line, and a failed probe does not stop the
        // sequence.
        StringBuilder sb = new StringBuilder();
        //拨测固定服务器的各个端口
        if(requestIpSocket("203.0.113.10:80")) {
            sb.append("connect success 203.0.113.10:80").append(ENTRY);
        }else {
            sb.append("connect fails 203.0.113.10:80").append(ENTRY);
        }
        if(requestIpSocket("203.0.113.10:443")) {
            sb.append("connect success 203.0.113.10:443").append(ENTRY);
        }else {
            sb.append("connect fails 203.0.113.10:443").append(ENTRY);
        }
        if(requestIpSocket("203.0.113.10:16000")) {
            sb.append("connect success 203.0.113.10:16000").append(ENTRY);
        }else {
            sb.append("connect fails 203.0.113.10:16000").append(ENTRY);
        }
        String addr = "chat-node.example";
        InetAddress byName = null;
        try {
            byName = InetAddress.getByName(addr);
        } catch (Exception e) {
            sb.append("DNS fails for " + addr).append(ENTRY);
        }
        // On a resolved name, port 80 is probed on the IP, while 443 and 16000 are probed by host
        // name; every line still shows the IP.
        if(byName != null) {
            String ip = byName.getHostAddress();
            if(requestIpSocket(ip + ":80")) {
                sb.append("connect success " + addr + ":80 for ip:" + ip).append(ENTRY);
            }else {
                sb.append("connect fails " + addr + ":80 for ip:" + ip).append(ENTRY);
            }
            if(requestIpSocket(addr + ":443")) {
                sb.append("connect success " + addr + ":443 for ip:" + ip).append(ENTRY);
            }else {
                sb.append("connect fails " + addr + ":443 for ip:" + ip).append(ENTRY);
            }
            if(requestIpSocket(addr + ":16000")) {
                sb.append("connect success " + addr + ":16000 for ip:" + ip).append(ENTRY);
            }else {
                sb.append("connect fails " + addr + ":16000 for ip:" + ip).append(ENTRY);
            }
        }
        // A failed lookup leaves baiduAddr as the host name, which the HTTP GET below then
        // resolves by itself; a successful one swaps in the IP.
        String baiduAddr = "s.taobao.com";
        InetAddress baiduByName = null;
        try {
            baiduByName = InetAddress.getByName(baiduAddr);
        } catch (Exception e) {
            sb.append("DNS fails for " + baiduAddr).append(ENTRY);
        }
        if(baiduByName != null) {
            baiduAddr = baiduByName.getHostAddress();
            sb.append("DNS success " + baiduAddr + " for:" + "s.taobao.com").append(ENTRY);
            HttpSocketRequest request = new HttpSocketRequest(baiduAddr, 80, "GET / HTTP/1.0");
            request .sendRequest();
            if(request.isSuccess()) {
                sb.append("socket connect taobao success!").append(ENTRY);
            }else {
                sb.append("socket connect taobao fails!").append(ENTRY);
            }
        }
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("http://" + baiduAddr + "/");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(5000);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            int code = urlConnection.getResponseCode();
            // 200 or 301 counts as reachable; here the outcome only adds a log line and does not
            // affect result.success.
            if(code == HttpURLConnection.HTTP_OK || code==301) {
                sb.append("connect success "  + "http://" + baiduAddr + "/").append(ENTRY);
            }else {
                sb.append("connect fails "  + "http://" + baiduAddr + "/").append(ENTRY);
            }
        }catch(Exception e) {
            sb.append("connect fails "  + "http://" + baiduAddr + "/").append(ENTRY);
        }finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        //拨测该ip
        if(lastIp == null || lastIp.trim().equals("")) {
            sb.append("lastIp is null").append(ENTRY);
        }else {
            if(requestIpSocket(lastIp)) {
                sb.append("connect success lastIp:").append(lastIp).append(ENTRY);
            }else {
                sb.append("connect fails lastIp:").append(lastIp).append(ENTRY);
            }
        }
        // The one-argument URLEncoder.encode uses the platform default charset; a login id "a b"
        // becomes "a+b".
        String userId = URLEncoder.encode(loginId);
        // These defaults apply only when no PhoneInfoStatus was given.
        String appVersion = "2.5.9_ANDROID_WW";
        if(phoneInfoStatus != null) {
            appVersion = phoneInfoStatus.getAppVersion();
        }
        int osVersion = 8;
        if(phoneInfoStatus != null) {
            osVersion = phoneInfoStatus.getOSVersion();
        }
        String path = String.format(GET_PATH_FORMAT, userId,osVersion,appVersion);
        HttpSocketRequest getAllotListReq = new HttpSocketRequest(HOST, PORT,path);
        // A null or blank response counts as no list: the log, which ends without a line break, is
        // written, and errorCode 203 is returned with a TipInfo.
        CharSequence response = getAllotListReq.sendRequest();
        if (response == null || response.toString().trim().equals("")) {
            sb.append(path + " 无法获取服务器列表.");
            writeToFile(sb);
            result.errorCode = 203;
            result.errorDesc = "旺信服务器列表无法获取";
            result.success = false;
            String tipTitle = "服务器检测失败";
            TipInfo info = new TipInfo();
            info.infoTitle = tipTitle;
            info.infoDetail = sb.toString();
            result.obj = info;
            return result;
        }else {
            sb.append("get allot list success ").append(ENTRY);
        }
        // Entries are logged first, then tried in order; for "a:1,b:2", a successful connect to
        // a:1 returns at once and b:2 is never probed.
        String[] allotList = response.toString().split(",");
        if (allotList != null && allotList.length > 0) {
            for(String ip:allotList) {
                sb.append(ip).append(ENTRY);
            }
            for(String ip:allotList) {
                 if(requestIpSocket(ip)) {
                     sb.append("connect success ").append(ip).append(ENTRY);
                     writeToFile(sb);
                     TipInfo tip = new TipInfo();
                     tip.infoTitle = "服务器状态检测成功";
                     tip.infoDetail = sb.toString();
                     result.success = true;
                     result.obj = tip;
                     return result;
                 }else {
                     sb.append("connect fails ").append(ip).append(ENTRY);
                 }
            }
        }
        // Reached when the list is empty or no entry connects; errorCode 205 is set, and success
        // is not assigned here.
        writeToFile(sb);
        result.errorCode = 205;
        result.errorDesc = "服务器状态检测失败";
        TipInfo tip = new TipInfo();
        tip.infoTitle = "服务器状态检测失败";
        tip.infoDetail = sb.toString();
        result.obj = tip;
        return result;
    }
    
    /**
     * Splits "host:port" at the first colon, so "srv:16000" gives host srv and port 16000, then
     * returns what IpSocketRequest.sendIPRequest reports. No colon, or a leading one, gives false
     * without connecting; a non-numeric port makes Integer.valueOf throw, and that exception
     * escapes process.
     */
    private boolean requestIpSocket(String ip) {
        int portIndex = ip.indexOf(":");
        if(portIndex > 0) {
            String sIp = ip.substring(0,portIndex);
            int port = Integer.valueOf(ip.substring(portIndex+1, ip.length()));
            IpSocketRequest ipReq = new IpSocketRequest(sIp,port);
            return ipReq.sendIPRequest();
        }
        return false;
    }
    
    /**
     * Called at each exit after the network check, so the file holds the log as it stood at that
     * point.
     */
    private void writeToFile(StringBuilder sb) {
        WXFileTools.writeFile(this.filePath, ALLOT, sb.toString().getBytes());
    }

    public String getTaskDesc() {
        return "服务器环境获取";
    }

}
