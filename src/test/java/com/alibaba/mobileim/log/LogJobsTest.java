/*
 * Exercises the IM core's logging: LogHelper keeps entries per tag in an in-memory queue, answers
 * queries filtered by level, and passes each entry to an optional callback. YWChannel.uploadLog
 * zips the collected log and sends it, and HttpStandIn records each upload by file name so the
 * tests can unzip it. The crash test puts CrashHandler in front of a recording default handler and
 * checks that one uncaught exception is logged, told to the crash callback and then handed on. The
 * diagnosis tests run the processor chain step by step into one directory before uploading it, and
 * check what an offline network step and a failed upload return.
 */
package com.alibaba.mobileim.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.alibaba.mobileim.CoreJobsTestBase;
import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.flow.PhoneInfoStatus;
import com.alibaba.mobileim.channel.flow.ProcessResult;
import com.alibaba.mobileim.channel.flow.TaskProcessor;
import com.alibaba.mobileim.channel.flow.processor.LogProcessor;
import com.alibaba.mobileim.channel.flow.processor.NetworkInfoProcessor;
import com.alibaba.mobileim.channel.flow.processor.PhoneInfoFetchProcessor;
import com.alibaba.mobileim.channel.flow.processor.UploadProcessor;
import com.alibaba.mobileim.utility.CrashHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;

import standin.http.HttpStandIn;

/** Log jobs: the log queue, its upload, the crash handler and the diagnosis flow. */
public class LogJobsTest extends CoreJobsTestBase {

    /**
     * The log callback is static state in LogHelper, so it is cleared after every test; otherwise
     * later tests' log lines would keep landing in an earlier test's list.
     */
    @After
    public void noLogCallback() {
        LogHelper.setLogCallback(null);
    }

    @Test
    public void loginIsLoggedByModuleAndTheCollectedLogIsUploaded() throws Exception {
        // Copy-on-write because the callback can be called from the core's own threads while the
        // test thread reads the list.
        List<String> heard = new CopyOnWriteArrayList<String>();
        LogHelper.setLogCallback((level, tag, msg) -> heard.add(level + "@" + tag + " " + msg));
        login(ALICE, PW);
        String start = "[Login-login]用户：" + ALICE + " 开始登录！";
        assertTrue(LogHelper.getLogSession(LogSessionTag.LOGIN).contains(start));
        assertTrue(LogHelper.getLogSession(Log.INFO, LogSessionTag.LOGIN).contains(start));
        // The start line is logged at INFO, so the INFO query finds it and the DEBUG query does
        // not; a DEBUG query does not return INFO entries.
        assertFalse(LogHelper.getLogSession(Log.DEBUG, LogSessionTag.LOGIN).contains(start));
        assertTrue(heard.contains(Log.INFO + "@" + LogSessionTag.LOGIN + " " + start));

        YWChannel.uploadLog();
        // The upload finishes asynchronously, so the test polls until a zip has been recorded
        // instead of checking right after the call.
        await("log uploaded", () -> !HttpStandIn.uploadedLogs().isEmpty());
        Map.Entry<String, byte[]> zip = HttpStandIn.uploadedLogs().entrySet().iterator().next();
        // Only the end of the zip's name is fixed: "_", the user id, then "_openim_monitor.zip";
        // whatever comes before is not checked.
        assertTrue(zip.getKey(), zip.getKey().endsWith("_" + ALICE + "_openim_monitor.zip"));
        assertTrue(unzip(zip.getValue()).get("log_monitor.log").contains(start));
    }

    @Test
    public void crashIsLoggedToldAndHandedOn() throws InterruptedException {
        // The JVM-wide default handler is saved so the finally block can restore it; otherwise the
        // recording handler would leak into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
        List<Throwable> told = new CopyOnWriteArrayList<Throwable>();
        // Set before crashes.init, so this recording handler is the one CrashHandler hands crashes
        // on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CrashHandler crashes = CrashHandler.getInstance();
        try {
            crashes.init(app);
            crashes.setCrashCallBack((t, e) -> told.add(e));
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom " + ALICE);
            });
            worker.start();
            // The uncaught-exception handlers run on the worker thread before it ends, so after
            // join the lists can be read without waiting.
            worker.join();
            assertEquals("boom " + ALICE, told.get(0).getMessage());
            // assertSame requires the very throwable told to the callback to be passed on, not
            // another one.
            assertSame(told.get(0), handedOn.get(0));
            assertTrue(LogHelper.getLogSession(Log.ERROR, "CrashHandler").contains("boom " + ALICE));
        } finally {
            crashes.setCrashCallBack(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void diagnosisCollectsPhoneNetworkAndLogInfoAndUploadsIt() throws IOException {
        // All three processors write into this one directory, which UploadProcessor later zips as
        // a whole.
        String dir = new File(app.getFilesDir(), "diagnosis").getPath();
        PhoneInfoStatus status = new PhoneInfoStatus();
        TaskProcessor[] flow = {
                new PhoneInfoFetchProcessor(app, dir, longId(ALICE)),
                new NetworkInfoProcessor(status, dir),
                // ServersInfoFetchProcessor is left out: it probes a fixed IP address the code names
                new LogProcessor(dir)};
        // The steps run in order and each must succeed; a failure shows the step's task
        // description and its errorDesc.
        for (TaskProcessor step : flow) {
            ProcessResult result = step.process();
            assertTrue(step.getTaskDesc() + ": " + result.errorDesc, result.success);
        }
        File zip = new File(app.getFilesDir(), "diagnosis.zip");
        // The upload is recorded under the zip's file name, which the next lookup uses to read
        // back its entries.
        assertTrue(new UploadProcessor(zip.getPath(), dir).process().success);
        Map<String, String> files = unzip(HttpStandIn.uploadedLogs().get(zip.getName()));
        assertTrue(files.get("phoneInfo.txt").contains("login id:" + longId(ALICE)));
        assertTrue(files.get("network.txt").contains("network type:" + status.getNetworkType()));
    }

    // ---- the rules the log jobs rest on ----

    @Test
    public void withoutANetworkTheDiagnosisStopsAndAFailedUploadIsReported() throws IOException {
        // A leftover network.txt is written first so the test can see that the offline run deletes
        // the whole directory.
        File dir = new File(app.getFilesDir(), "diagnosis");
        dir.mkdirs();
        try (FileOutputStream old = new FileOutputStream(new File(dir, "network.txt"))) {
            old.write(1);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkInfoProcessor finds no connection to describe.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProcessResult offline = new NetworkInfoProcessor(new PhoneInfoStatus(), dir.getPath()).process();
        // The offline result carries code 201 and sets needBreak, so a flow using it stops at this
        // step.
        assertEquals(201, offline.errorCode);
        assertTrue(offline.needBreak);
        assertFalse(dir.exists()); // the last run's log is gone

        // Two failures are queued for the log path; the 207 result and the empty upload map show
        // that no attempt made by this uploadLog call got through.
        HttpStandIn.failNext("/pushlogsrv", 0, 500);
        HttpStandIn.failNext("/pushlogsrv", 0, 500);
        ProcessResult upload = LogUpload.uploadLog("a log", app);
        assertEquals(207, upload.errorCode);
        assertTrue(HttpStandIn.uploadedLogs().isEmpty());
    }

    @Test
    public void logQueueKeepsTheNewest5000() {
        String tag = "im@queue" + ALICE;
        // Writes 5001 lines, numbered 0 to 5000: one more than the queue keeps, so exactly the
        // oldest line must be dropped.
        for (int i = 0; i <= 5000; i++) {
            LogHelper.d(tag, "line " + i + ";");
        }
        String session = LogHelper.getLogSession(tag);
        // Each entry is one line of the session text, so 5000 lines means 5000 entries are left;
        // fetchCustomLogs must report the same count.
        assertEquals(5000, session.split("\n").length);
        assertFalse(session.contains("line 0;"));
        assertTrue(session.contains("line 5000;"));
        assertEquals(5000, LogHelper.fetchCustomLogs(tag).size());
    }

    /**
     * Reads every entry of an in-memory zip into a map from entry name to its UTF-8 text; an entry
     * whose name repeats replaces the earlier one.
     */
    private static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> files = new HashMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the current entry, which ends this loop; the next
                // getNextEntry moves on to the following entry.
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                files.put(e.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }
}
