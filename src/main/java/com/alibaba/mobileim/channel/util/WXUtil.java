/*
 * Stateless helpers for the channel layer. Some read the application through
 * IMChannel.getApplication() and return false or null when it is absent. The hash helpers share
 * toHex for their lower-case hex output, and getSignedHttpParam builds a signing string and hashes
 * it with getMD5Value. Failures are logged through WxLog and turned into null or empty results
 * instead of being thrown.
 */
package com.alibaba.mobileim.channel.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.http.HttpTokenManager;
import com.alibaba.mobileim.channel.message.MessageItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Helpers of the channel layer: urls, hashes, ids, processes and message content.
 */
public class WXUtil {

    private static final String TAG = "WXUtil";

    // names of the parameters added by getSignedHttpParam
    private static final String SIGN_KEY = "uniqkey";
    private static final String SIGN = "sign";

    private WXUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Gives the url an http scheme when it has none; null becomes "".
     */
    public static String checkHttpUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.length() == 0) {
            return url;
        }
        // Locale.US keeps the lower-casing free of locale rules such as the Turkish dotless i. The
        // url returned keeps its original casing.
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return "http://" + url;
    }

    /**
     * Whether a data network is connected; says nothing about reaching a server.
     */
    public static boolean checkNetAvailable() {
        Context context = IMChannel.getApplication();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network is consulted. When there is none the system returns null, and
        // the result is false.
        return info != null && info.isConnected();
    }

    /**
     * Fills a location item from its packed content "longitude,latitude,text"; the text may
     * itself hold commas. Content that does not parse is left as it is.
     */
    public static void convertGeoMsg(String content, MessageItem item) {
        if (content == null || item == null) {
            return;
        }
        // A limit of 3 keeps commas in the text: "120.1,30.2,West Lake, Hangzhou" gives the text
        // "West Lake, Hangzhou". "120.1,30.2" sets the text to "".
        String[] parts = content.split(",", 3);
        if (parts.length < 2) {
            return;
        }
        try {
            // Both numbers are parsed before anything is set, so a bad latitude leaves the item
            // wholly unchanged.
            double longitude = Double.parseDouble(parts[0].trim());
            double latitude = Double.parseDouble(parts[1].trim());
            item.setLongitude(longitude);
            item.setLatitude(latitude);
            item.setContent(parts.length > 2 ? parts[2] : "");
        } catch (NumberFormatException e) {
            WxLog.w(TAG, "bad geo content:" + content);
        }
    }

    /**
     * Url of the image scaled to width x height, e.g. "a.jpg" at 200x150 gives
     * "a.jpg_200x150.jpg".
     */
    public static String cropImagePreUrl(String url, int width, int height) {
        if (isEmpty(url)) {
            return url;
        }
        // ".jpg" is appended whatever the url already ends with.
        return url + "_" + width + "x" + height + ".jpg";
    }

    public static String dumpCallStackTrace() {
        StringBuilder builder = new StringBuilder();
        // Gives one line per frame of the current thread, innermost first.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : elements) {
            builder.append(element.toString()).append("\n");
        }
        return builder.toString();
    }

    public static String getErrorInfoFromException(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace also writes any "Caused by" chain, so the string holds the whole cause
        // history.
        e.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    /**
     * Name of the process this code runs in; null if it cannot be found.
     */
    public static String getCurProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        // Matches by pid and gives null when the current pid is not in the list.
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    public static boolean isMainProcess(Application app) {
        if (app == null) {
            return false;
        }
        // The default process is named after the package. A process declared with android:process
        // has another name and gives false, and so does a null from getCurProcessName.
        return app.getPackageName().equals(getCurProcessName(app));
    }

    public static boolean isDebug(Application app) {
        if (app == null) {
            return false;
        }
        ApplicationInfo info = app.getApplicationInfo();
        // FLAG_DEBUGGABLE mirrors android:debuggable, which debug builds set.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of str; null for null.
     */
    public static String getMD5Value(String str) {
        if (str == null) {
            return null;
        }
        try {
            // Encoding as UTF-8 fixes the bytes that are hashed, so "é" is hashed as the same two
            // bytes on every device.
            return toHex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            WxLog.w(TAG, e);
        } catch (UnsupportedEncodingException e) {
            WxLog.w(TAG, e);
        }
        return null;
    }

    /**
     * Local cache file name of a url: the MD5 of the url.
     */
    public static String getMD5FileName(String url) {
        return getMD5Value(url);
    }

    /**
     * Last path segment of a url or path, without its query.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        int slash = name.lastIndexOf('/');
        if (slash != -1) {
            name = name.substring(slash + 1);
        }
        return name;
    }

    /**
     * Lower-case hex MD5 of the file's content; null if the file cannot be read.
     */
    public static String getFileMd5Hash(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            // Reading in 8192-byte blocks hashes a file of any size without loading it into
            // memory.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            WxLog.w(TAG, e);
        } catch (IOException e) {
            WxLog.w(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    WxLog.w(TAG, e);
                }
            }
        }
        return null;
    }

    public static boolean isGif(String path) {
        String name = getFileName(path);
        return name != null && name.toLowerCase(Locale.US).endsWith(".gif");
    }

    /**
     * A positive, non-zero random id for items the server sent without one.
     */
    public static long getUUID() {
        // Masking with Long.MAX_VALUE clears the sign bit, so the value is never negative. The
        // rare zero is mapped to 1.
        long id = UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE;
        return id == 0 ? 1 : id;
    }

    /**
     * Returns a copy of params signed with the account's sign key: "uniqkey" holds the key and
     * "sign" the MD5 of all parameters (uniqkey included) as "k1=v1&k2=v2..." sorted by name,
     * followed by the sign token. An earlier sign in params is replaced.
     */
    public static Map<String, String> getSignedHttpParam(EgoAccount account, Map<String, String> params) {
        // The TreeMap orders keys by String.compareTo, so upper-case names sort before lower-case
        // ones. It is a copy, so the caller's map is left untouched.
        Map<String, String> sorted = new TreeMap<String, String>();
        if (params != null) {
            sorted.putAll(params);
        }
        // Any sign or uniqkey the caller passed is dropped, so neither enters the signed string
        // and the fresh values win.
        sorted.remove(SIGN);
        sorted.remove(SIGN_KEY);
        String[] keyToken = HttpTokenManager.getInstance().getSignKeyAndToken(account);
        // A null or short array from the token manager leaves the key or token empty instead of
        // failing.
        String uniqKey = keyToken != null && keyToken.length > 0 ? keyToken[0] : "";
        String token = keyToken != null && keyToken.length > 1 ? keyToken[1] : "";
        sorted.put(SIGN_KEY, uniqKey);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        // The token follows the last value with no separator. Example: params {b=2, a=1} with key
        // "K" and token "T" give "a=1&b=2&uniqkey=KT", whose MD5 becomes "sign". The result then
        // holds a, b, uniqkey and sign.
        builder.append(token);
        Map<String, String> result = new HashMap<String, String>(sorted);
        result.put(SIGN, getMD5Value(builder.toString()));
        return result;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte keep leading zeros, and forDigit yields lower-case letters: 0x0a
            // gives "0a" and -1 gives "ff".
            builder.append(Character.forDigit((b >> 4) & 0xf, 16));
            builder.append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
