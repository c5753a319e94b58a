/*
 * Tries a TCP connect to ip:port within five seconds and closes the socket right away. true means
 * the connect succeeded. Any failure, from a bad address to a timeout, is logged and gives false.
 */
package com.alibaba.mobileim.channel.flow.socket;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks whether a TCP connection to ip:port can be opened.
 */
public class IpSocketRequest {

    private static final String TAG = "IpSocketRequest";
    private static final int TIMEOUT = 5000;

    private final String ip;
    private final int port;

    public IpSocketRequest(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public boolean sendIPRequest() {
        Socket socket = new Socket();
        try {
            // Nothing is sent; only the handshake is tested.
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            return true;
        } catch (Exception e) {
            WxLog.i(TAG, "connect fails " + ip + ":" + port + " " + e.getMessage());
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
