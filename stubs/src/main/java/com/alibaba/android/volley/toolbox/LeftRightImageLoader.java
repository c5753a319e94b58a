// Stand-in for the image-loading fork's LeftRightImageLoader (not served by any registry): the
// chat's image loader; volley's ImageLoader (com.android.volley:volley) loads the images, and when
// rounding is on each loaded bitmap gets round corners before it is cached and shown.
package com.alibaba.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.alibaba.android.volley.RequestQueue;

public class LeftRightImageLoader extends ImageLoader {

    private boolean mNeedRound;
    private float mRoundPixels;

    public LeftRightImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    public LeftRightImageLoader setNeedRound(boolean needRound) {
        mNeedRound = needRound;
        return this;
    }

    public LeftRightImageLoader setRoundPixels(float roundPixels) {
        mRoundPixels = roundPixels;
        return this;
    }

    @Override
    protected void onGetImageSuccess(String cacheKey, Bitmap response) {
        if (mNeedRound && mRoundPixels > 0 && response != null) {
            response = roundCorners(response, mRoundPixels);
        }
        super.onGetImageSuccess(cacheKey, response);
    }

    private static Bitmap roundCorners(Bitmap source, float radius) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }
}
