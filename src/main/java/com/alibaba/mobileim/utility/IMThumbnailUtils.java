/*
 * Sizes, decodes, scales, crops, rotates and saves chat pictures as JPEG files. The thumbnail size
 * comes from ImageMsgPacker.getPreImageSize. getResizedDimension's four numbers are what
 * getCropAndScaledBitmap takes. Each decode path reads the bounds first, picks a power-of-two
 * sample size with sampleSize, trims the result with fit, turns it with rotate and writes it with
 * save. fit and rotate recycle their input whenever they return a new bitmap, so callers must use
 * only the returned one. Decode failures and out-of-memory errors give null, which every later
 * step passes through.
 */
package com.alibaba.mobileim.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;

import com.alibaba.mobileim.YWChannel;
import com.alibaba.mobileim.channel.helper.ImageMsgPacker;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.fundamental.widget.GifView;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Thumbnails of chat pictures: the size a picture is shown at in the chat (the preview rule of
 * ImageMsgPacker) and scaled, cropped and rotated copies that are also stored as files.
 */
public class IMThumbnailUtils {

    private static final String TAG = "IMThumbnailUtils";
    private static final int JPEG_QUALITY = 90;

    /** The width and height a picture of width x height is shown at in the chat. */
    public static int[] getResizedDimensionOfThumbnailForImageView(int width, int height) {
        // The Rect from 0,0 to width,height only carries the source size; a new ImageMsgPacker is
        // created on each call.
        Rect size = new ImageMsgPacker(YWChannel.getApplication()).getPreImageSize(new Rect(0, 0, width, height));
        return new int[] { size.width(), size.height() };
    }

    /** Gives the view the chat size of the bitmap. */
    public static void setImageViewSize(Bitmap bitmap, GifView imageView) {
        if (bitmap == null || imageView == null) {
            return;
        }
        int[] size = getResizedDimensionOfThumbnailForImageView(bitmap.getWidth(), bitmap.getHeight());
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // A view without layout params is left unchanged.
        if (params != null) {
            params.width = size[0];
            params.height = size[1];
            imageView.setLayoutParams(params);
        }
    }

    /**
     * How a picture of width x height becomes its chat thumbnail: {thumbnail width, thumbnail
     * height, scaled width, scaled height}. The picture is scaled (keeping its proportions) to
     * cover the thumbnail, and the middle of it is cut out.
     */
    public static int[] getResizedDimension(int width, int height) {
        int[] target = getResizedDimensionOfThumbnailForImageView(width, height);
        if (width <= 0 || height <= 0) {
            // Without a usable source size there is nothing to scale, so the scaled size equals
            // the thumbnail and no cropping happens.
            return new int[] { target[0], target[1], target[0], target[1] };
        }
        // The larger ratio makes both sides cover the thumbnail. For example, 400x300 for a
        // 200x200 thumbnail gives max(0.5, 0.667) = 0.667, so the picture is scaled to 267x200 and
        // the middle 200x200 is cut out.
        float scale = Math.max((float) target[0] / width, (float) target[1] / height);
        // The max guards against rounding leaving a side one pixel short of the thumbnail.
        int scaledWidth = Math.max(target[0], Math.round(width * scale));
        int scaledHeight = Math.max(target[1], Math.round(height * scale));
        return new int[] { target[0], target[1], scaledWidth, scaledHeight };
    }

    /**
     * Scales bitmap to scaledWidth x scaledHeight and cuts the middle width x height out of it.
     * A bitmap that already has that size is returned itself.
     */
    public static Bitmap getCropAndScaledBitmap(Bitmap bitmap, int width, int height, int scaledWidth,
            int scaledHeight, boolean recycleSource) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        // Keeps the crop rectangle inside the scaled bitmap even when the given scaled size is too
        // small.
        scaledWidth = Math.max(scaledWidth, width);
        scaledHeight = Math.max(scaledHeight, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        // The offsets centre the cut; in the 267x200 example, x is (267 - 200) / 2 = 33 and y is
        // 0.
        Bitmap cropped = Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
        // createBitmap can hand back its source unchanged, so only an intermediate that is neither
        // the result nor the input is recycled.
        if (scaled != cropped && scaled != bitmap) {
            scaled.recycle();
        }
        // The input is recycled only on request and never when it is itself the result.
        if (recycleSource && cropped != bitmap) {
            bitmap.recycle();
        }
        return cropped;
    }

    /**
     * Decodes the picture at path to fit maxWidth x maxHeight, turns it upright by orientation
     * degrees, stores it as JPEG at savePath and returns it.
     */
    public static Bitmap compressFileAndRotateToBitmapThumb(String path, int maxWidth, int maxHeight,
            int orientation, String savePath) {
        // A path that is not a readable file yields null, which rotate and save pass through, so
        // null is returned.
        Bitmap bitmap = decodeFile(new File(path), maxWidth, maxHeight);
        bitmap = rotate(bitmap, orientation);
        save(bitmap, savePath);
        return bitmap;
    }

    /**
     * Decodes the picture file to fit maxWidth x maxHeight (turned upright by its EXIF data when
     * needRotate) and stores it as JPEG under name in the IM root folder.
     */
    public static Bitmap getImageThumbnail(File file, int maxWidth, int maxHeight, String name, boolean needRotate) {
        if (file == null) {
            return null;
        }
        Bitmap bitmap = decodeFile(file, maxWidth, maxHeight);
        if (needRotate) {
            bitmap = rotate(bitmap, IMImageUtils.getOrientation(file.getAbsolutePath(), null, null));
        }
        // The file goes directly into IMConstants.rootPath, and an existing file with that name is
        // overwritten.
        save(bitmap, IMConstants.rootPath + File.separator + name);
        return bitmap;
    }

    /**
     * Decodes the picture behind uri to fit maxWidth x maxHeight, turns it upright by orientation
     * degrees and stores it as JPEG under name in the IM root folder.
     */
    public static Bitmap getImageThumbnailFromAlbum(Context context, Uri uri, int maxWidth, int maxHeight,
            String name, int orientation) {
        if (context == null || uri == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        if (!decodeStream(context, uri, options)) {
            return null;
        }
        // The sample size is chosen from the real bounds before the full decode.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        InputStream in = null;
        // The stream is opened again because the bounds pass consumed the first one.
        try {
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            WxLog.w(TAG, e);
        } catch (OutOfMemoryError e) {
            WxLog.w(TAG, e);
        } finally {
            close(in);
        }
        // Sampling reduces only by powers of two, so fit trims the rest before rotating.
        bitmap = rotate(fit(bitmap, maxWidth, maxHeight), orientation);
        save(bitmap, IMConstants.rootPath + File.separator + name);
        return bitmap;
    }

    /** The picture type from the first bytes of data: "GIF", "PNG", "JPG", "BMP", or "". */
    public static String getType(byte[] data) {
        // Fewer than 4 bytes cannot be classified and give the empty string, as an unknown header
        // does.
        if (data == null || data.length < 4) {
            return "";
        }
        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "GIF";
        }
        // Masking with 0xFF is needed because Java bytes are signed, so values above 127 would
        // otherwise never compare equal.
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "PNG";
        }
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            return "JPG";
        }
        if (data[0] == 'B' && data[1] == 'M') {
            return "BMP";
        }
        return "";
    }

    private static boolean decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // A stream the decoder cannot read leaves the bounds unset, and that counts as
            // failure.
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (FileNotFoundException e) {
            WxLog.w(TAG, e);
            return false;
        } finally {
            close(in);
        }
    }

    private static Bitmap decodeFile(File file, int maxWidth, int maxHeight) {
        // Missing files and folders give null before any decoding.
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        try {
            return fit(BitmapFactory.decodeFile(file.getAbsolutePath(), options), maxWidth, maxHeight);
        } catch (OutOfMemoryError e) {
            WxLog.w(TAG, e);
            return null;
        }
    }

    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // Without a positive limit the picture is decoded at full size.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        // Doubles while the next halving still reaches a limit. For 4000x3000 with limits
        // 1000x1000: at 1 the halves are 2000, so 2; at 2 they are 1000 and 750, so 4; at 4 they
        // are 500 and 375, so it stops and the decode is 1000x750.
        while (width / (sample * 2) >= maxWidth || height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** Scales a decoded bitmap down (keeping its proportions) until it fits maxWidth x maxHeight. */
    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0
                || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit, and max(1, ...) keeps a very thin picture at
        // least one pixel wide.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // The input is recycled once a new bitmap exists, so a caller holding the old reference
        // must not draw it.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Multiples of 360, negative ones included, need no work; other values turn the picture
        // clockwise by that many degrees.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The true argument filters while rotating; at 90 or 270 degrees the result swaps width
        // and height.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static void save(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        File folder = file.getParentFile();
        // Missing parent folders are created; if that fails, opening the stream throws and the
        // error is only logged.
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Every picture is written as JPEG at quality 90 whatever its source type, so any
            // transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            WxLog.w(TAG, e);
        } finally {
            close(out);
        }
    }

    private static void close(Closeable closeable) {
        // Close errors are logged, not thrown, so cleanup in finally blocks never masks the
        // result.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                WxLog.w(TAG, e);
            }
        }
    }
}
