/*
 * Robolectric tests drive the image viewer activity through intents that carry an album Uri or a
 * photo path, using the inherited app, start and await helpers. Each viewer test waits until the
 * picture is on screen, then clicks confirm or back and reads the outcome from the activity's
 * shadow. One test blocks the picture stream until the activity is destroyed. The last test checks
 * the text written by the kit's debug dump.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.mobileim.kit.imageviewer.ShowImageActivity;
import com.alibaba.mobileim.ui.imageviewer.ImageViewerFragment;
import com.alibaba.mobileim.utility.ResourceLoader;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.log.DumpCenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The big image view before a picture is sent, and the kit's debug dump. */
public class ImageViewerTest extends KitTestBase {

    @Test
    public void albumPictureIsShownAndConfirmedForSending() throws IOException {
        // The picture is written under the kit's storage path and handed over as a file Uri.
        File picture = new File(StorageConstant.getFilePath(), "album.jpg");
        // Its 60 by 40 size is what the result rectangle is checked against further down.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(app, ShowImageActivity.class).setAction(ImageViewerFragment.ACTION_SHOW_ALBUM)
                .putExtra("data", Uri.fromFile(picture));
        ShowImageActivity viewer = start(ShowImageActivity.class, intent).get();
        ImageView image = viewer.findViewById(ResourceLoader.getIdByName(app, "id", "image"));
        // The picture loads off the main thread, so checking the drawable at once would race the
        // load; await polls until it is set.
        await("picture shown", () -> image.getDrawable() != null);

        // Confirming finishes the activity with RESULT_OK. The result carries the original and
        // compressed file paths, the original's bounds, and result_list holding just the original
        // path.
        viewer.findViewById(ResourceLoader.getIdByName(app, "id", "confirm")).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        String original = result.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_ORI);
        assertTrue(new File(original).isFile());
        assertTrue(new File(result.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_COMP)).isFile());
        // Its bounds are 0,0 to 60,40, the bitmap's width and height.
        assertEquals(new Rect(0, 0, 60, 40), result.getParcelableExtra(ImageViewerFragment.EXTRA_IMAGE_ORI_REC));
        ArrayList<String> toSend = result.getStringArrayListExtra("result_list");
        assertEquals(1, toSend.size());
        assertEquals(original, toSend.get(0));
    }

    /** A 1x1 GIF picture. */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    @Test
    public void albumGifFromAContentStreamIsKeptWhole() throws IOException {
        // a content stream tells of only the bytes it has at hand
        Uri uri = Uri.parse("content://com.example.gallery/pictures/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(GIF) {
            @Override
            public synchronized int available() {
                return Math.min(super.available(), 8);
            }
        });
        Intent intent = new Intent(app, ShowImageActivity.class).setAction(ImageViewerFragment.ACTION_SHOW_ALBUM)
                .putExtra("data", uri);
        ShowImageActivity viewer = start(ShowImageActivity.class, intent).get();
        View movie = viewer.findViewById(ResourceLoader.getIdByName(app, "id", "movieLayout"));
        // A GIF is shown in the movie layout, not in the image view, so visibility is what is
        // awaited.
        await("gif shown", () -> movie.getVisibility() == View.VISIBLE);

        viewer.findViewById(ResourceLoader.getIdByName(app, "id", "confirm")).performClick();
        Intent result = shadowOf(viewer).getResultIntent();
        // The result marks the picture as a GIF, and its saved original must equal the source
        // bytes exactly.
        assertEquals("gif", result.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_TYPE));
        String original = result.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_ORI);
        assertArrayEquals(GIF, Files.readAllBytes(new File(original).toPath()));
    }

    @Test
    public void leavingWhileTheAlbumPictureLoads() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        CountDownLatch leftScreen = new CountDownLatch(1);
        Uri uri = Uri.parse("content://com.example.gallery/pictures/2");
        // The supplier builds a new stream on every open, so opening the Uri again does not get a
        // spent stream.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    // Every read blocks here, so no byte reaches the loader before the latch
                    // opens.
                    leftScreen.await(); // the picture comes only after the user left
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return super.read(b, off, len);
            }
        });
        Intent intent = new Intent(app, ShowImageActivity.class).setAction(ImageViewerFragment.ACTION_SHOW_ALBUM)
                .putExtra("data", uri);
        ActivityController<ShowImageActivity> viewer = start(ShowImageActivity.class, intent);
        // The whole lifecycle ends while the first read is still blocked.
        viewer.pause().stop().destroy();
        // Releasing the read only now makes the load finish after the activity is gone.
        leftScreen.countDown();
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown); // runs once the load task has ended
        // This fails if the serial executor does not reach the marker within WAIT_MS, for example
        // because the load is still blocked.
        assertTrue(loaded.await(WAIT_MS, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle(); // the task's end on the main thread
        // The test passes when the late load neither throws on the destroyed activity nor changes
        // its state.
        assertTrue(viewer.get().isDestroyed());
    }

    @Test
    public void backLeavesWithoutAPicture() throws IOException {
        File photo = new File(StorageConstant.getFilePath(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo action takes a plain path string where the album action takes a Uri.
        Intent intent = new Intent(app, ShowImageActivity.class).setAction(ImageViewerFragment.ACTION_SHOW_PHOTO)
                .putExtra("data", photo.getAbsolutePath());
        ShowImageActivity viewer = start(ShowImageActivity.class, intent).get();
        // Back finishes with RESULT_CANCELED and sets no result intent, so the caller gets no
        // picture.
        viewer.findViewById(ResourceLoader.getIdByName(app, "id", "back")).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertNull(shadowOf(viewer).getResultIntent());
    }

    @Test
    public void debugDumpWritesTheKitsBuild() {
        StringWriter dump = new StringWriter();
        // The dump is called with no file descriptor and no arguments, and the PrintWriter writes
        // straight into a StringWriter.
        DumpCenter.dump(null, new PrintWriter(dump, true), new String[0]);
        // The whole dump is passed as the failure message so a mismatch shows what was written;
        // the check wants each header followed by a two-space-indented line.
        assertTrue(dump.toString(), dump.toString().contains("openIMKit Info:\n  branch:release-b-2.0.0\n"));
        assertTrue(dump.toString().contains("OpenIM signature:\n  signature:"));
    }
}
