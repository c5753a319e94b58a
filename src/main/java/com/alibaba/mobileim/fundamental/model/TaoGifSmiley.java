/*
 * Fixes the type to TYPE_IMAGE and passes no shortcuts, so callers give only the resources and the
 * two counts.
 */
package com.alibaba.mobileim.fundamental.model;

/**
 * The built-in GIF smileys: each is sent as a GIF message by its URL, in the order of its
 * resources.
 */
public class TaoGifSmiley extends YWIMSmiley {

    public TaoGifSmiley(int[] smileyResArray, int horizontalCount, int verticalCount) {
        super(TYPE_IMAGE, smileyResArray, null, horizontalCount, verticalCount);
    }
}
