/*
 * Turns a downloaded or stored image into a Bitmap, optionally cut to a rounded or circular shape,
 * and keeps the result in a BitmapCache keyed by URL. The superclass supplies the id and calls one
 * of the two decode hooks: one reads a file under IMConstants.rootPath, the other takes raw bytes
 * and also writes them to that directory. Both pass the decoded bitmap through getShapeBitmap, so
 * the shape chosen in the constructor applies whichever path loads the image.
 */
package com.alibaba.mobileim.ui.common;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.WXFileTools;
import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMConstants;
import com.alibaba.mobileim.utility.IMFileTools;
import com.alibaba.mobileim.utility.IMImageUtils;

import java.io.File;

/**
 * 高性能异步加载Bitmap并设置到ImageView控件(带Bitmap缓存)
 */
public class AsyncLoadImageTask extends AsyncLoadFileTask<Bitmap> {
  private BitmapCache bitmapCache;
  public static final int SHAPE_NORMAL = 0;
  /**
   * 圆角图片
   */
  public static final int SHAPE_ROUNDED = 1;
  /**
   * 圆形图片
   */
  public static final int SHAPE_CIRCLE = 2;
  /**
   * Defaults to 0, which is SHAPE_NORMAL, so constructors that do not set it leave the bitmap
   * unshaped.
   */
  private int shape;
  private int padding;
  /**
   * Divisor of the bitmap width used as circle radius; 2 gives a circle as wide as the image.
   */
  private int radiusRate = 2;
  /**
   * Corner radius in pixels for the rounded shape; 0 makes getShapeBitmap use the two-argument
   * getRoundBitmap instead.
   */
  private int roundPixels;

  public AsyncLoadImageTask(BitmapCache bitmapCache, String id) {
    super(id);
    this.bitmapCache = bitmapCache;
  }

  public AsyncLoadImageTask(BitmapCache bitmapCache, String id, int shape) {
    super(id);
    this.bitmapCache = bitmapCache;
    this.shape = shape;
  }

  /**
   * With isRound false the shape stays SHAPE_NORMAL, so round is stored but never used.
   */
  public AsyncLoadImageTask(BitmapCache bitmapCache, String id, boolean isRound, int round) {
    super(id);
    this.bitmapCache = bitmapCache;
    if (isRound) {
      this.shape = SHAPE_ROUNDED;
    }
    this.roundPixels = round;
  }

  public AsyncLoadImageTask(BitmapCache bitmapCache, String id, int shape, int padding) {
    super(id);
    this.bitmapCache = bitmapCache;
    this.shape = shape;
    this.padding = padding;
  }

  public AsyncLoadImageTask(BitmapCache bitmapCache, String id, int shape, int padding,
      int radiusRate) {
    super(id);
    this.bitmapCache = bitmapCache;
    this.shape = shape;
    this.padding = padding;
    this.radiusRate = radiusRate;
  }

  @Override
  protected Bitmap decode(String url, String fileName) {
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
        return null;
    }

    // The shaped bitmap is what goes into the cache, so a later cache lookup under url gets the
    // same shape without reshaping.
    Bitmap bitmap = getShapeBitmap(IMFileTools.decodeBitmap(IMConstants.rootPath + File.separator + fileName));
    if (bitmap != null) {
      if (bitmapCache != null) {
          bitmapCache.save(url, bitmap);
      }
      return bitmap;
    }
    return null;
  }

  @Override
  protected Bitmap decode(String url, byte[] data) {
    if (TextUtils.isEmpty(url) || data == null) {
        return null;
    }

    Bitmap bitmap = getShapeBitmap(IMFileTools.decodeBitmap(data));
    bitmap = necessaryProcess(bitmap, data);
    if (bitmap != null) {
      if (bitmapCache != null) {
          bitmapCache.save(url, bitmap);
      }
      // The raw bytes, not the shaped bitmap, are written under the inherited md5Name, so a later
      // file decode reshapes them; nothing is written when decoding gave null.
      WXFileTools.writeFile(IMConstants.rootPath, md5Name, data);
      return bitmap;
    }
    return bitmap;
  }

  /**
   * For rounded and circle shapes the source bitmap is recycled, so callers must use only the
   * returned one.
   */
  private Bitmap getShapeBitmap(Bitmap bitmap) {
    Bitmap desBitmap = bitmap;
    if (bitmap != null) {
      if (shape == SHAPE_ROUNDED) {
        if (roundPixels != 0) {
          desBitmap = IMImageUtils.getRoundBitmap(bitmap, bitmap.getWidth(), roundPixels);
        } else {
          desBitmap = IMImageUtils.getRoundBitmap(bitmap, bitmap.getWidth());
        }
        bitmap.recycle();
      } else if (shape == SHAPE_CIRCLE) {
        // Example: width 120 with radiusRate 2 gives radius 60, with padding passed through
        // unchanged.
        desBitmap = IMImageUtils.getCircleBitmap(bitmap, bitmap.getWidth() / radiusRate,
            padding);
        bitmap.recycle();
      }
    }
    return desBitmap;
  }

  /**
   * Hook for subclasses after shaping; the default returns the bitmap unchanged.
   */
  protected Bitmap necessaryProcess(Bitmap bitmap2, byte[] data) {
    return bitmap2;
  }


}
