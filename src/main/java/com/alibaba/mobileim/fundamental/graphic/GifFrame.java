/*
 * Couples a decoded bitmap with its display time. GifDecoder builds one per image, and GifView
 * waits getDelay ms before the next frame, or 100 ms when it is 0 or less.
 */
package com.alibaba.mobileim.fundamental.graphic;

import android.graphics.Bitmap;

/**
 * One decoded frame of a GIF: the whole picture at that moment and how long it stays, in ms.
 */
public class GifFrame {

    private Bitmap image;
    private int delay;

    public GifFrame(Bitmap image, int delay) {
        this.image = image;
        this.delay = delay;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
