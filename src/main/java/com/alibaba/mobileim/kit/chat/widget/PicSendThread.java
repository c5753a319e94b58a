/*
 * Runs once over a list of picture paths, off the main thread. For each readable image it reads
 * only the header, optionally decodes and writes a reduced JPEG, always writes a PNG preview,
 * builds an image message and posts the send back to the UI thread through the Activity. The
 * chained setters must be called before the runnable starts, since run reads those fields as it
 * goes. Paths that are empty, not files, not decodable, or whose preview fails to decode are
 * skipped, so the sender may get fewer messages than there were paths.
 */
package com.alibaba.mobileim.kit.chat.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Makes image messages of picture files, off the main thread, and hands each one to the sender on
 * the main thread. A picture is sent as is or, when compression is on, as a JPEG no larger than
 * MAX_SIDE; its preview is a small copy, with round corners when asked.
 */
public class PicSendThread implements Runnable {

    /**
     * Longest side, in pixels, of a compressed picture; PREVIEW_SIDE plays the same part for the
     * preview.
     */
    private static final int MAX_SIDE = 1280;
    private static final int PREVIEW_SIDE = 240;

    /**
     * Sends one image message; called on the main thread.
     */
    public interface MessageSender {
        void sendPicMessage(YWMessage msg);
    }

    private ArrayList<String> mPics;
    private Activity mContext;
    private MessageSender mSender;
    /**
     * Compression is on unless it is turned off; rounding needs both mThumnailNeedRound and a
     * positive radius.
     */
    private boolean mNeedCompress = true;
    private boolean mThumnailNeedRound;
    private float mThumnailRoundPixels;

    public PicSendThread(ArrayList<String> pics, Activity context, MessageSender sender) {
        mPics = pics;
        mContext = context;
        mSender = sender;
    }

    public PicSendThread setNeedCompress(boolean needCompress) {
        mNeedCompress = needCompress;
        return this;
    }

    public PicSendThread setThumnailNeedRound(boolean needRound) {
        mThumnailNeedRound = needRound;
        return this;
    }

    public PicSendThread setThumnailRoundPixels(float roundPixels) {
        mThumnailRoundPixels = roundPixels;
        return this;
    }

    @Override
    public void run() {
        for (String path : mPics) {
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                continue;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is read here: outWidth, outHeight and outMimeType are filled without
            // allocating pixels, and the same bounds then feed both decode calls.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            // Zero or negative sizes mean BitmapFactory could not read the file as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                continue;
            }
            String name = WXUtil.getMD5FileName(path);
            String original = path;
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            // The type follows the source: a mime type ending in png, such as image/png, keeps
            // png; anything else, or an unknown type, is sent as jpg.
            String mimeType = bounds.outMimeType != null && bounds.outMimeType.endsWith("png") ? "png" : "jpg";
            if (mNeedCompress) {
                Bitmap compressed = decode(path, bounds, MAX_SIDE);
                // When the reduced decode fails, for example out of memory, the file is sent at
                // its own path, size and type.
                if (compressed != null) {
                    // From here on, width, height and type describe the written JPEG, not the
                    // source file.
                    original = write(name + "_comp", compressed, Bitmap.CompressFormat.JPEG);
                    width = compressed.getWidth();
                    height = compressed.getHeight();
                    mimeType = "jpg";
                }
            }
            // The preview is decoded again from the source, not from the compressed copy; without
            // a preview no message is made.
            Bitmap preview = decode(path, bounds, PREVIEW_SIDE);
            if (preview == null) {
                continue;
            }
            if (mThumnailNeedRound && mThumnailRoundPixels > 0) {
                preview = round(preview, mThumnailRoundPixels);
            }
            String previewPath = write(name + "_preview", preview, Bitmap.CompressFormat.PNG);
            // The length of the file being sent, the compressed copy when one was written; the int
            // cast is exact only for files below 2 GiB.
            int size = (int) new File(original).length();
            final YWMessage msg = YWMessageChannel.createImageMessag(original, previewPath, width, height, size, mimeType);
            // A new Runnable per picture captures its own final msg, so each send on the UI thread
            // gets the message built in this pass.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSender.sendPicMessage(msg);
                }
            });
        }
    }

    /**
     * The picture scaled down by powers of two and then exactly so its longer side is at most
     * maxSide.
     */
    private static Bitmap decode(String path, BitmapFactory.Options bounds, int maxSide) {
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved decode would still be at least maxSide.
        // Example: longer 5000, maxSide 1280: 5000/2=2500 passes, giving 2; 5000/4=1250 fails, so
        // the decode is about 2500 long and is scaled below.
        while (longer / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= maxSide) {
            return bitmap;
        }
        // The exact scale for the rest; 2500x1000 with maxSide 1280 gives 0.512 and so 1280x512,
        // and Math.max(1, ...) keeps a very thin image at least one pixel wide or high.
        float scale = (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    private static Bitmap round(Bitmap bitmap, float radius) {
        // ARGB_8888 so the cut-off corners can be transparent, which is also why the preview is
        // written as PNG.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle is drawn first as a mask; with SRC_IN the bitmap is then kept only
        // where that mask was drawn, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return result;
    }

    private static String write(String name, Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG uses quality 80; PNG is lossless and ignores the quality value passed.
        bitmap.compress(format, format == Bitmap.CompressFormat.JPEG ? 80 : 100, out);
        WXFileTools.writeFile(StorageConstant.getFilePath(), name, out.toByteArray());
        // The returned path is built from the same storage directory and name that were just
        // written to.
        return StorageConstant.getFilePath() + File.separator + name;
    }
}
