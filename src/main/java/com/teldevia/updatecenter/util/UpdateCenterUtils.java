/*
 * Validates a patch file in three stages and stops at the first failure. First, the path must name
 * an existing regular file. Second, the MD5 of its contents, streamed from disk, must match the
 * expected hex string, ignoring case. Third, the first signing certificate in the archive must
 * equal the app's own first certificate byte for byte. Every failure comes back as false, logged
 * or swallowed, and is never thrown.
 */
package com.teldevia.updatecenter.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Checks of downloaded patch files.
 */
public class UpdateCenterUtils {

    private static final String TAG = "UpdateCenterUtils";

    /**
     * A patch is valid when the file exists, its MD5 equals md5 and it is signed with the same
     * certificate as the app.
     */
    @SuppressWarnings("deprecation")
    public static boolean isValidPatch(Context context, String patchFile, String md5) {
        // Null or empty input is rejected before the file system is touched.
        if (TextUtils.isEmpty(patchFile) || TextUtils.isEmpty(md5)) {
            return false;
        }
        File file = new File(patchFile);
        // isFile is false for directories and missing paths alike.
        if (!file.isFile()) {
            return false;
        }
        String fileMd5 = fileMd5(file);
        // equalsIgnoreCase accepts an expected digest written in upper case, while fileMd5 always
        // produces lower case.
        if (fileMd5 == null || !fileMd5.equalsIgnoreCase(md5)) {
            Log.i(TAG, "md5 mismatch for " + patchFile);
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // getPackageArchiveInfo parses the APK at this path and returns null when it is not a
        // readable package.
        PackageInfo patchInfo = pm.getPackageArchiveInfo(patchFile, PackageManager.GET_SIGNATURES);
        if (patchInfo == null || patchInfo.signatures == null || patchInfo.signatures.length == 0) {
            Log.i(TAG, "no signature in " + patchFile);
            return false;
        }
        try {
            Signature[] own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (own == null || own.length == 0) {
                return false;
            }
            // Only the first certificate on each side is compared, as raw encoded bytes.
            return Arrays.equals(own[0].toByteArray(), patchInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, but the checked exception must still be
            // caught; false keeps the result conservative.
            return false;
        }
    }

    /**
     * Reads the file in 8 KB chunks, so a large patch is never held in memory whole. Returns
     * lower-case hex, or null on any error.
     */
    private static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lower-case hex digits per byte, so a 16-byte digest becomes 32 characters,
                // comparable with the expected md5 above.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        } finally {
            // The stream is closed on every path. A failed close is ignored because the digest is
            // already computed or the method returns null anyway.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
