/*
 * Opens a raw socket, writes the caller's request line plus Host and Connection: close headers,
 * and reads until the server closes the stream. The connect and each read are bounded by five
 * seconds. An answer not starting with HTTP/ counts as failure; otherwise the text after the first
 * blank line is returned. success is reset at the start of each send, so isSuccess reflects only
 * the latest call.
 */
package com.alibaba.mobileim.channel.flow.socket;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one plain HTTP request over a socket, e.g. "GET / HTTP/1.0", and reads the answer until
 * the server closes the connection.
 */
public class HttpSocketRequest {

    private static final String TAG = "HttpSocketRequest";
    private static final int TIMEOUT = 5000;

    private final String host;
    private final int port;
    private final String requestLine;
    private boolean success;

    public HttpSocketRequest(String host, int port, String requestLine) {
        this.host = host;
        this.port = port;
        this.requestLine = requestLine;
    }

    /**
     * Returns the body of the answer (the text after its headers), or null when the request
     * failed; isSuccess() then tells whether an answer came back at all.
     */
    public CharSequence sendRequest() {
        success = false;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server end the stream after answering, which is what
            // ends the read loop. The request line must not end with its own CRLF, or the headers
            // would start after an empty line.
            String request = requestLine + "\r\nHost: " + host + "\r\nConnection: close\r\n\r\n";
            out.write(request.getBytes("UTF-8"));
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int len;
            while ((len = in.read(temp)) != -1) {
                buffer.write(temp, 0, len);
            }
            // The whole answer, headers and body, is decoded as UTF-8.
            String response = new String(buffer.toByteArray(), "UTF-8");
            if (!response.startsWith("HTTP/")) {
                return null;
            }
            success = true;
            int bodyStart = response.indexOf("\r\n\r\n");
            // An answer with headers but no blank line gives an empty body. For example, "HTTP/1.0
            // 200 OK\r\n\r\nok" gives "ok".
            return bodyStart == -1 ? "" : response.substring(bodyStart + 4);
        } catch (Exception e) {
            // Timeouts, refused connections and unknown hosts all end here as null, with success
            // still false.
            WxLog.i(TAG, "request fails " + host + ":" + port + " " + e.getMessage());
            return null;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
