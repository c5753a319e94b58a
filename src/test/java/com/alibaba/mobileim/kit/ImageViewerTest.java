/*
 * Drives the kit's image viewer activity under Robolectric and reads the kit's debug dump. The two
 * viewer tests write a small JPEG into the kit's file directory and open the viewer for it with
 * the album or photo action. They then check what the viewer hands back when the user confirms or
 * goes back. KitTestBase has already started the kit and logged it in, and it closes the viewer
 * after each test.
 */
package com.alibaba.mobileim.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;

import com.alibaba.mobileim.kit.imageviewer.ShowImageActivity;
import com.alibaba.mobileim.ui.imageviewer.ImageViewerFragment;
import com.alibaba.mobileim.utility.ResourceLoader;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.log.DumpCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.junit.Test;

/** The big image view before a picture is sent, and the kit's debug dump. */
public class ImageViewerTest extends KitTestBase {

    @Test
    public void albumPictureIsShownAndConfirmedForSending() throws IOException {
        // The picture must be a real file on disk, because the album action passes it as a file
        // Uri and the test checks the result paths with isFile.
        File picture = new File(StorageConstant.getFilePath(), "album.jpg");
        // The bitmap is 60 by 40 pixels, so the bounds of the original read back at the end are
        // Rect(0, 0, 60, 40).
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(app, ShowImageActivity.class).setAction(ImageViewerFragment.ACTION_SHOW_ALBUM)
                .putExtra("data", Uri.fromFile(picture));
        // The drawable may not be set yet when start returns, so the test waits for it instead of
        // asserting at once.
        ShowImageActivity viewer = start(ShowImageActivity.class, intent).get();
        ImageView image = viewer.findViewById(ResourceLoader.getIdByName(app, "id", "image"));
        await("picture shown", () -> image.getDrawable() != null);

        // Confirm must finish the viewer with RESULT_OK and fill the result intent: the original's
        // path, a compressed copy's path, the original's bounds and a send list of one item.
        viewer.findViewById(ResourceLoader.getIdByName(app, "id", "confirm")).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        String original = result.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_ORI);
        assertTrue(new File(original).isFile());
        assertTrue(new File(result.getStringExtra(ImageViewerFragment.EXTRA_IMAGE_COMP)).isFile());
        assertEquals(new Rect(0, 0, 60, 40), result.getParcelableExtra(ImageViewerFragment.EXTRA_IMAGE_ORI_REC));
        // The send list holds exactly one path, and it is the original's path, not the compressed
        // copy's.
        ArrayList<String> toSend = result.getStringArrayListExtra("result_list");
        assertEquals(1, toSend.size());
        assertEquals(original, toSend.get(0));
    }

    @Test
    public void backLeavesWithoutAPicture() throws IOException {
        File photo = new File(StorageConstant.getFilePath(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo action takes the path as a plain String extra, unlike the album action, which
        // takes a Uri.
        Intent intent = new Intent(app, ShowImageActivity.class).setAction(ImageViewerFragment.ACTION_SHOW_PHOTO)
                .putExtra("data", photo.getAbsolutePath());
        ShowImageActivity viewer = start(ShowImageActivity.class, intent).get();
        // Back finishes without setting a result, so Robolectric reports RESULT_CANCELED and no
        // result intent.
        viewer.findViewById(ResourceLoader.getIdByName(app, "id", "back")).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        assertNull(shadowOf(viewer).getResultIntent());
    }

    @Test
    public void debugDumpWritesTheKitsBuild() {
        StringWriter dump = new StringWriter();
        // The dump gets a null file descriptor and no arguments; the PrintWriter flushes
        // automatically, so the StringWriter holds everything written.
        DumpCenter.dump(null, new PrintWriter(dump, true), new String[0]);
        // The whole dump is passed as the failure message, so a mismatch shows what was actually
        // written.
        assertTrue(dump.toString(), dump.toString().contains("openIMKit Info:\n  branch:release-b-2.0.0\n"));
        assertTrue(dump.toString().contains("OpenIM signature:\n  signature:"));
    }
}
