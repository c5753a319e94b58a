/*
 * Holds one smiley group: type, resource ids, shortcut strings (null for TaoGifSmiley) and the
 * horizontal and vertical counts. All of them are fixed in the constructor without checks.
 */
package com.alibaba.mobileim.fundamental.model;

/**
 * One page group of smileys in the reply bar. Type 1 smileys are typed into the text by their
 * shortcut; type 2 smileys are sent as pictures.
 */
public class YWIMSmiley {

    public static final int TYPE_SHORTCUT = 1;
    public static final int TYPE_IMAGE = 2;

    private final int type;
    private final int[] smileyResArray;
    private final String[] shortCuts;
    private final int horizontalCount;
    private final int verticalCount;

    public YWIMSmiley(int type, int[] smileyResArray, String[] shortCuts, int horizontalCount, int verticalCount) {
        this.type = type;
        // The arrays are kept, not copied, and the getters return them as they are, so changing an
        // element through either side changes this group.
        this.smileyResArray = smileyResArray;
        this.shortCuts = shortCuts;
        this.horizontalCount = horizontalCount;
        this.verticalCount = verticalCount;
    }

    public int getType() {
        return type;
    }

    public int[] getSmileyResArray() {
        return smileyResArray;
    }

    public String[] getShortCuts() {
        return shortCuts;
    }

    public int getHorizontalCount() {
        return horizontalCount;
    }

    public int getVerticalCount() {
        return verticalCount;
    }
}
