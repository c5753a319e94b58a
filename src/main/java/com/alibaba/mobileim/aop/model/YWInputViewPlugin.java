/*
 * Comparable on index alone, so a list of plugins sorts into left-to-right order.
 */
package com.alibaba.mobileim.aop.model;

import android.view.View;

/**
 * A view of the reply bar (voice, input, face, expand or one of the page's own), placed by its
 * index from left to right.
 */
public class YWInputViewPlugin implements Comparable<YWInputViewPlugin> {

    private View view;
    private int index;
    private boolean needHide;

    public YWInputViewPlugin(View view, int index) {
        this.view = view;
        this.index = index;
    }

    public View getView() {
        return view;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isNeedHide() {
        return needHide;
    }

    public void setNeedHide(boolean needHide) {
        this.needHide = needHide;
    }

    @Override
    public int compareTo(YWInputViewPlugin another) {
        // Compares rather than subtracts: for indexes -2147483648 and 1, subtraction would
        // overflow to a positive number and misorder them. Equal indexes give 0, and the stable
        // Collections.sort keeps their existing order.
        return index < another.index ? -1 : (index == another.index ? 0 : 1);
    }
}
