/*
 * Makes new bitmaps shaped from a source picture: scaled with round corners, cropped into a
 * circle, or turned gray. Each shape draws into a fresh ARGB_8888 bitmap and leaves the source as
 * it was. The round and circle shapes first paint a mask, then draw the picture with SRC_IN so
 * only the masked pixels stay. getOrientation gives the rotation that shows a picture upright,
 * from EXIF data or from the media store, and falls back to 0 on any lack or failure.
 */
package com.alibaba.mobileim.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.IOException;

/**
 * Bitmap shapes (round corners, circles, gray) and the orientation of pictures.
 */
public class IMImageUtils {

    private static final String TAG = "IMImageUtils";

    /** A copy scaled to the given width (height in proportion) with corners of a tenth of it. */
    public static Bitmap getRoundBitmap(Bitmap bitmap, int width) {
        // A width of 200 gives corners of radius 20.
        return getRoundBitmap(bitmap, width, width / 10);
    }

    /** A copy scaled to the given width (height in proportion) with corners of roundPixels. */
    public static Bitmap getRoundBitmap(Bitmap bitmap, int width, int roundPixels) {
        // A zero source width would divide by zero below, so such input comes back as it is.
        if (bitmap == null || bitmap.getWidth() <= 0 || width <= 0) {
            return bitmap;
        }
        // A 400x300 picture at width 200 gets height 150; the minimum of 1 stops a very wide
        // picture from rounding to zero rows.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return getRoundBitmap(bitmap, width, height, roundPixels);
    }

    /** A copy scaled to width x height with corners of roundPixels. */
    public static Bitmap getRoundBitmap(Bitmap bitmap, int width, int height, float roundPixels) {
        // Bad sizes give back the source itself rather than a copy.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        // A bitmap with alpha is needed so that the parts outside the corners stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF dst = new RectF(0, 0, width, height);
        canvas.drawRoundRect(dst, roundPixels, roundPixels, paint);
        // SRC_IN keeps the picture's pixels only where the round mask was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched to the target, so its aspect is kept only when the sizes
        // given match it.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
        return output;
    }

    /** The picture in a circle of the given radius. */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int radius) {
        return getCircleBitmap(bitmap, radius, 0);
    }

    /** The picture in a circle of the given radius, with a transparent margin of padding round it. */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int radius, int padding) {
        if (bitmap == null || radius <= 0) {
            return bitmap;
        }
        // Radius 50 with padding 10 gives a 120 px square with the circle centred at 60; a
        // negative padding counts as 0.
        int size = 2 * (radius + Math.max(0, padding));
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        canvas.drawCircle(center, center, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // the centre square of the picture fills the circle
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 400x300 picture gives a side of 300, left 50 and top 0.
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
                new RectF(center - radius, center - radius, center + radius, center + radius), paint);
        return output;
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Same size as the source, and always a new bitmap.
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes the colour and keeps the brightness.
        matrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /**
     * The rotation in degrees (0, 90, 180 or 270) that shows the picture upright: read from the
     * EXIF data of the file at path, else from the media store (or the file) of uri.
     */
    public static int getOrientation(String path, Context context, Uri uri) {
        if (path != null) {
            // A path, when given, wins and the uri is ignored.
            return getExifOrientation(path);
        }
        if (uri == null) {
            return 0;
        }
        if ("file".equals(uri.getScheme())) {
            // A file uri is read from its file like a path, without asking the media store.
            return getExifOrientation(uri.getPath());
        }
        if (context == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The stored value is returned as it is, without mapping it to the four angles.
                return cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            WxLog.w(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    private static int getExifOrientation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Mirrored orientations and unknown values also give 0, so only pure rotations turn
            // the picture.
            default:
                return 0;
            }
        } catch (IOException e) {
            // An unreadable file gives 0 and is only logged.
            WxLog.w(TAG, e);
            return 0;
        }
    }
}
