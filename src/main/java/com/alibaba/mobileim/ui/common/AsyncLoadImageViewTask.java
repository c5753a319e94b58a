/*
 * Shows a bitmap loaded by AsyncLoadImageTask on a view once loading ends, either as the image of
 * an ImageView or as the background of any other view. The constructors only choose the view, the
 * shape options passed to the parent and whether the contact counts as online. Offline results are
 * turned to grayscale before display, while the shaped bitmap itself comes from the parent's
 * decode.
 */
package com.alibaba.mobileim.ui.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.mobileim.utility.BitmapCache;
import com.alibaba.mobileim.utility.IMImageUtils;

/**
 * 异步加载Bitmap并设置到ImageView控件(带Bitmap缓存)
 */
public class AsyncLoadImageViewTask extends AsyncLoadImageTask {
  private View imageView;
  /**
   * Defaults to true, so constructors without an isOnline argument show the bitmap in color.
   */
  private boolean isOnline = true;

  public AsyncLoadImageViewTask(BitmapCache bitmapCache, View imageView, String url) {
    super(bitmapCache, url);
    this.imageView = imageView;
  }

  public AsyncLoadImageViewTask(BitmapCache bitmapCache, View imageView, String url, int round) {
    // The round argument is a corner radius in pixels and always selects the rounded shape.
    super(bitmapCache, url, true, round);
    this.imageView = imageView;
  }

  public AsyncLoadImageViewTask(BitmapCache bitmapCache, View imageView, String url,
      boolean isOnline, int shape) {
    super(bitmapCache, url, shape);
    this.imageView = imageView;
    this.isOnline = isOnline;
  }

  public AsyncLoadImageViewTask(BitmapCache bitmapCache, ImageView imageView, String url,
      boolean isOnline, int shape, int padding) {
    super(bitmapCache, url, shape, padding);
    this.imageView = imageView;
    this.isOnline = isOnline;
  }

  public AsyncLoadImageViewTask(BitmapCache bitmapCache, ImageView imageView, String url,
      boolean isOnline, int shape, int padding, int radiusRate) {
    super(bitmapCache, url, shape, padding, radiusRate);
    this.imageView = imageView;
    this.isOnline = isOnline;
  }

  @Override
  protected void onPostExecute(Bitmap result) {
    // A null result leaves the view's current image untouched, but the parent call below still
    // runs.
    if (imageView != null && result != null) {

      // Offline contacts are shown in grayscale.
      if (isOnline) {
        // Plain views get the bitmap as background since only ImageView takes an image bitmap.
        if (imageView instanceof ImageView) {
          ((ImageView) imageView).setImageBitmap(result);
        } else {
          imageView.setBackgroundDrawable(new BitmapDrawable(result));
        }
      } else {
        Bitmap bitmap = IMImageUtils.toGrayscale(result);
        if (imageView instanceof ImageView) {
          ((ImageView) imageView).setImageBitmap(bitmap);
        } else {
          imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
      }
      imageView.invalidate();
    }
    // Must run last so the URL leaves the in-loading set after the view is set.
    super.onPostExecute(result);
  }



}
