/*
 * Performs one blocking HTTP call per execute() and wraps the status and body in a Response. The
 * constructor only stores the url, params, optional files and method. execute() chooses GET, a
 * form-encoded POST or a multipart POST, applies the shared timeouts, reads the body from the
 * input or error stream, and always disconnects. encodeParams() serves both GET queries and form
 * bodies, while writeMultipart() streams the params and file contents itself. Calls block on the
 * network, so run them off the main thread.
 */
package com.alibaba.tcms.request;

import com.alibaba.tcms.utils.PushLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Blocking HTTP request over HttpURLConnection. GET sends the params in the query; POST sends them
 * form-encoded, or as multipart/form-data together with the files when there are any.
 */
public class BaseRequest {

    private static final String TAG = BaseRequest.class.getSimpleName();

    /**
     * Connect limit of 15 000 ms and read limit of 30 000 ms; exceeding either makes execute()
     * return the -1 response.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private static final int READ_TIMEOUT = 30 * 1000;

    private static final String CHARSET = "UTF-8";

    /**
     * Multipart framing needs CRLF line ends, whatever the platform's line separator is.
     */
    private static final String LINE_END = "\r\n";

    private final String url;

    private final Map<String, String> params;

    private final Map<String, FileItem> files;

    private final HttpMethod method;

    public BaseRequest(String url, Map<String, String> params, HttpMethod method) {
        this(url, params, null, method);
    }

    public BaseRequest(String url, Map<String, String> params, Map<String, FileItem> files,
            HttpMethod method) {
        this.url = url;
        this.params = params;
        this.files = files;
        this.method = method;
    }

    /**
     * Never returns null: a failed request gives a response with error code -1 and no content.
     */
    public Response execute() {
        HttpURLConnection conn = null;
        try {
            // Any method other than POST, null included, takes the GET branch.
            if (method == HttpMethod.POST) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Timeouts and headers must be set before the output stream is opened, because the
                // connection is made then and later changes throw or are ignored.
                setTimeouts(conn);
                // An empty files map counts as no files, so the request goes out form-encoded.
                if (files != null && !files.isEmpty()) {
                    writeMultipart(conn);
                } else {
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=" + CHARSET);
                    // For example, params a=1 and b="x y" in that iteration order give the body
                    // a=1&b=x+y, because URLEncoder turns spaces into plus signs.
                    byte[] body = encodeParams().getBytes(CHARSET);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(body);
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            } else {
                String query = encodeParams();
                String fullUrl = url;
                if (query.length() > 0) {
                    fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
                }
                conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                conn.setRequestMethod("GET");
                setTimeouts(conn);
            }
            // Sends the request if it has not been sent yet, and blocks until the status line is
            // read.
            int status = conn.getResponseCode();
            // Error statuses carry their body on the error stream; getErrorStream() may return
            // null, which leaves content null so isSuccess() is false.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] content = in == null ? null : readAll(in);
            return new Response(status, content);
        } catch (Exception e) {
            PushLog.e(TAG, "request " + url + " failed", e);
            return new Response(-1, null);
        } finally {
            if (conn != null) {
                // Runs in every case, after the body has been fully read into memory.
                conn.disconnect();
            }
        }
    }

    private void setTimeouts(HttpURLConnection conn) {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
    }

    /**
     * Entries with a null key are skipped; a null value still emits the key with an empty value,
     * as key=. The order follows the map's iteration.
     */
    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=');
            if (entry.getValue() != null) {
                sb.append(URLEncoder.encode(entry.getValue(), CHARSET));
            }
        }
        return sb.toString();
    }

    private void writeMultipart(HttpURLConnection conn) throws IOException {
        // A random UUID without dashes makes it unlikely that the boundary occurs inside the part
        // data.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked streaming with the default chunk size sends the body as it is written, instead
        // of buffering it to learn its length; it must be set before getOutputStream().
        conn.setChunkedStreamingMode(0);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Unlike the form encoding, params with a null value are left out of the
                    // multipart body.
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    out.write(("--" + boundary + LINE_END).getBytes(CHARSET));
                    out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\""
                            + LINE_END + LINE_END).getBytes(CHARSET));
                    out.write(entry.getValue().getBytes(CHARSET));
                    out.write(LINE_END.getBytes(CHARSET));
                }
            }
            for (Map.Entry<String, FileItem> entry : files.entrySet()) {
                FileItem item = entry.getValue();
                // Entries without a file are skipped; if every entry is skipped, the body holds
                // only the params and the closing boundary.
                if (item == null || item.getFile() == null) {
                    continue;
                }
                out.write(("--" + boundary + LINE_END).getBytes(CHARSET));
                out.write(("Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + item.getFile().getName() + "\"" + LINE_END)
                        .getBytes(CHARSET));
                out.write(("Content-Type: application/octet-stream" + LINE_END + LINE_END)
                        .getBytes(CHARSET));
                // A missing or unreadable file throws here and fails the whole request.
                InputStream in = new FileInputStream(item.getFile());
                try {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                // Each part's content ends with CRLF before the next boundary line.
                out.write(LINE_END.getBytes(CHARSET));
            }
            // The closing boundary carries a trailing -- and must come last.
            out.write(("--" + boundary + "--" + LINE_END).getBytes(CHARSET));
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Reads to the end of the stream in 4 KB blocks and always closes the stream, even on error.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return baos.toByteArray();
    }
}
