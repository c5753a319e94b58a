package standin.http;

/*
 * Stand-in HTTP servers: one request as the handlers see it (its parameters from the query, a
 * url-encoded form or a multipart form, its file parts, its raw body) and the ways to answer it.
 */

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Call {

    /** A file part of a multipart form. */
    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    final HttpExchange exchange;
    final String method;
    final String path;
    /** the host the client named, with its port when not 80 */
    final String host;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    /** the form fields of the body alone, in their order (what a signature covers) */
    final Map<String, String> form = new LinkedHashMap<String, String>();
    final Map<String, Part> files = new LinkedHashMap<String, Part>();
    byte[] body = new byte[0];
    private boolean answered;
    /** answer with half of the computed bytes (a fault the tests inject) */
    boolean cut;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        String h = exchange.getRequestHeaders().getFirst("Host");
        this.host = h == null || h.length() == 0 ? "127.0.0.1" : h;
        parseQuery(exchange.getRequestURI().getRawQuery(), false);
        body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), true);
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(type);
        }
    }

    /** The first value of a parameter, or null. */
    String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    List<String> all(String name) {
        List<String> values = params.get(name);
        return values == null ? new ArrayList<String>() : values;
    }

    String param(String name, String fallback) {
        String v = param(name);
        return v == null ? fallback : v;
    }

    long number(String name, long fallback) {
        try {
            return Long.parseLong(param(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The address of a path on the host this request was sent to. */
    String url(String pathAndQuery) {
        return "http://" + host + pathAndQuery;
    }

    boolean answered() {
        return answered;
    }

    // ---- answers ----

    /** A JSON answer, sent without a length (as a chunked body). */
    void json(JSONObject answer) throws IOException {
        send(200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8), false);
    }

    /** {"code":code,"msg":msg}, or {"code":200,"data":data}. */
    void code(int code, String msg) throws IOException {
        try {
            json(new JSONObject().put("code", code).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void data(Object data) throws IOException {
        try {
            json(new JSONObject().put("code", 200).put("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void text(String text) throws IOException {
        send(200, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), true);
    }

    void bytes(byte[] data, String mime) throws IOException {
        send(200, mime == null ? "application/octet-stream" : mime, data, true);
    }

    void status(int status) throws IOException {
        send(status, "text/plain", ("status " + status).getBytes(StandardCharsets.UTF_8), true);
    }

    void send(int status, String contentType, byte[] data, boolean withLength) throws IOException {
        answered = true;
        byte[] out = cut ? java.util.Arrays.copyOf(data, data.length / 2) : data;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, withLength ? (out.length == 0 ? -1 : out.length) : 0);
        OutputStream os = exchange.getResponseBody();
        try {
            os.write(out);
        } finally {
            os.close();
        }
    }

    // ---- parsing ----

    private void parseQuery(String query, boolean isForm) throws UnsupportedEncodingException {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            add(key, value, isForm);
        }
    }

    private void add(String key, String value, boolean isForm) {
        List<String> values = params.get(key);
        if (values == null) {
            values = new ArrayList<String>();
            params.put(key, values);
        }
        values.add(value);
        if (isForm) {
            form.put(key, value);
        }
    }

    private void parseMultipart(String type) {
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = type.substring(at + "boundary=".length()).trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            start = skipLine(start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) {
                return;
            }
            int dataEnd = next - 2 >= dataStart ? next - 2 : dataStart;
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Part(fileName, data));
                } else {
                    add(name, new String(data, StandardCharsets.UTF_8), true);
                }
            }
            pos = next;
        }
    }

    private int skipLine(int from) {
        int i = from;
        while (i < body.length && body[i] != '\n') {
            i++;
        }
        return i + 1;
    }

    /** The value of name="..." in a part's Content-Disposition. */
    private static String headerValue(String headers, String key) {
        String marker = "; " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) {
            return null;
        }
        int start = at + marker.length();
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
