/*
 * Follows the hot-patch check that a channel start triggers, with HTTP answers set up through
 * HttpStandIn. Each test publishes, damages or withdraws a patch, restarts with YWAPI.init, then
 * waits for a log line, a file or a preference change, because the check runs asynchronously.
 * Progress is read from Robolectric's ShadowLog and from the default SharedPreferences, where the
 * last check time is kept under UPDATE_TIME. The @Before step waits for the start's own check to
 * note its time, so no test races it.
 */
package com.alibaba.mobileim.hotpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.channel.HttpChannel;
import com.alibaba.mobileim.channel.IMChannel;
import com.teldevia.updatecenter.hotpatch.DefaultUpdateStrategy;
import com.teldevia.updatecenter.hotpatch.HotPatchPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.http.HttpStandIn;

/**
 * Hot-patch job: the patch check IMChannel.prepare starts, against the HTTP stand-in.
 * The hook engine is a stand-in that can hook nothing in this JVM, and no patch here is signed
 * like the app, so a patch is never loaded: the flow is followed up to that point.
 */
public class HotPatchJobsTest extends CoreJobsTestBase {
    /**
     * Preference key holding the last check time in milliseconds; it must match the key the
     * library writes, spelling included.
     */
    private static final String UPDATE_TIME = "IM_HOTPATH_UPDATE_TIME";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000; the L suffix makes the product a
     * long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private SharedPreferences prefs;

    /** The start's own check (nothing offered) has ended when it noted its time. */
    @Before
    public void awaitStartCheck() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // getLong falls back to 0 when the key is absent, so any non-zero value means a check has
        // finished and noted its time.
        await("the start's patch check", () -> updateTime() != 0);
    }

    @Test
    public void patchOfferedAtStartIsDownloadedAndCheckedButNotTakenUnsigned() {
        // Offers a 4000-byte patch at level 3 for the current IM version, so the next start's
        // query finds it.
        HttpStandIn.publishPatch(IMChannel.getIMVersion(), 3, bytes(4000));
        YWAPI.init(app, APP_KEY); // the app's next start
        // Waiting for the final failure line means the download and both checks have run before
        // the log assertions below read them.
        await("patch checked", () -> logged("HotPatchPackageManager", "package valid fails for apk:"));
        assertTrue(logged("HotPatchPackageManager", "begin download apk:"));
        // the md5 matched; the archive carries no signature of the app's certificate
        assertFalse(logged("UpdateCenterUtils", "md5 mismatch"));
        assertTrue(logged("UpdateCenterUtils", "no signature in"));
        // patches counts .apk files left in filesDir; zero shows the rejected download was
        // removed.
        assertEquals(0, patches().length); // the download is deleted
        // The stored patch version stays at its default of 0 because the patch was never taken.
        assertEquals(0, prefs.getInt(HotPatchPackageManager.IM_HOTPATCH_PACKAGE_PATCH_VERSION, 0));
    }

    // ---- the rules the hot-patch job rests on ----

    @Test
    public void damagedDownloadFailsTheMd5Check() {
        String path = HttpStandIn.publishPatch(IMChannel.getIMVersion(), 3, bytes(4000));
        // Cuts short the next serving of that path, so the md5 of the saved file no longer matches
        // the published one.
        HttpStandIn.truncateNext(path);
        YWAPI.init(app, APP_KEY);
        await("patch checked", () -> logged("HotPatchPackageManager", "package valid fails for apk:"));
        assertTrue(logged("UpdateCenterUtils", "md5 mismatch"));
        assertEquals(0, patches().length);
    }

    @Test
    public void withdrawnPatchIsDroppedAndLoadingFailsWithoutAHookEngine() throws IOException {
        // a patch of level 3 the app kept from before
        File kept = new File(app.getFilesDir(), "1.apk");
        // Any 100 bytes do here: loadPatch fails at the missing hook engine, as the log line
        // checked below shows.
        write(kept, bytes(100));
        prefs.edit().putString(HotPatchPackageManager.IM_HOTPATCH_PACKAGE_PATH, kept.getPath())
                .putInt(HotPatchPackageManager.IM_HOTPATCH_PACKAGE_PATCH_VERSION, 3).putLong(UPDATE_TIME, 0).commit();
        assertFalse(HotPatchPackageManager.getInstance().loadPatch(app, kept.getPath()));
        assertTrue(logged("HotPatchPackageManager", "no hook engine"));

        HttpStandIn.publishPatch(IMChannel.getIMVersion(), 3, bytes(100));
        // Publishing and then withdrawing for the same version makes the next query answer with
        // the withdraw code.
        HttpStandIn.withdrawPatch(IMChannel.getIMVersion());
        YWAPI.init(app, APP_KEY); // retcode 2: unhook and delete
        // The kept file is deleted first; the check time is noted after, so the two waits run in
        // that order.
        await("kept patch dropped", () -> !kept.exists());
        await("check noted", () -> updateTime() != 0);
    }

    @Test
    public void queriesAreThrottledToOneADay() {
        // The strategy compares now with the stored time against a one-day interval.
        DefaultUpdateStrategy strategy = new DefaultUpdateStrategy(app, DAY);
        assertFalse(strategy.needUpdate()); // the start has just asked
        // DAY / 24 = 3,600,000 ms, one hour ago, well inside the interval.
        long hourAgo = System.currentTimeMillis() - DAY / 24;
        prefs.edit().putLong(UPDATE_TIME, hourAgo).commit();
        // Same query the start sends, with patchver=0; throttled, it must leave the stored time
        // unchanged.
        HotPatchPackageManager.getInstance().queryNewHotpatch(app, query(), null, "main");
        assertEquals(hourAgo, updateTime()); // no query started

        // One day and one second ago, just past the interval, so needUpdate turns true.
        long dayAgo = System.currentTimeMillis() - DAY - 1000;
        prefs.edit().putLong(UPDATE_TIME, dayAgo).commit();
        assertTrue(strategy.needUpdate());
        HotPatchPackageManager.getInstance().queryNewHotpatch(app, query(), null, "main");
        // dayAgo + DAY is about now minus one second, so a time greater than it can only come from
        // the new query.
        await("asked again", () -> updateTime() > dayAgo + DAY);
        assertFalse(strategy.needUpdate());
    }

    /**
     * Builds the query URL as the check sends it: IM version, patch version 0, the OS release and
     * the app id.
     */
    private String query() {
        return HttpChannel.getHotpatchUrl() + "version=" + IMChannel.getIMVersion() + "&patchver=0&platform="
                + Build.VERSION.RELEASE + "&appId=" + YWAPI.getAppId();
    }

    private long updateTime() {
        return prefs.getLong(UPDATE_TIME, 0);
    }

    private File[] patches() {
        // listFiles returns null when the directory is missing or cannot be read; the next line
        // turns that into an empty array.
        File[] files = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".apk"));
        return files == null ? new File[0] : files;
    }

    /**
     * True when any log line under the tag contains the text as a substring; entries with a null
     * message are skipped.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes the content repeatable: two calls with the same n, such as
        // bytes(100) for the kept and the published patch, give equal arrays.
        new Random(n).nextBytes(b);
        return b;
    }

    private static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
