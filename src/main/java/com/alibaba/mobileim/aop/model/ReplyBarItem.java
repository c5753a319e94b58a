/*
 * Holds one expand-panel entry as mutable fields that are read back exactly as set; nothing here
 * validates them.
 */
package com.alibaba.mobileim.aop.model;

import android.view.View;

/**
 * One item of the reply bar's expand panel. Items with order 0 or marked hidden are left out of
 * the panel; a click listener, when set, replaces the kit's own handling of the item.
 */
public class ReplyBarItem {

    private int itemId;
    private int itemImageRes;
    private String itemLabel;
    /**
     * Starts at 1, so a freshly created item is shown unless it is marked hidden; an order of 0 is
     * what leaves it out.
     */
    private int itemOrder = 1;
    private boolean needHide;
    /**
     * Null by default, so the kit handles the click itself until a listener is set.
     */
    private View.OnClickListener onClicklistener;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getItemImageRes() {
        return itemImageRes;
    }

    public void setItemImageRes(int itemImageRes) {
        this.itemImageRes = itemImageRes;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public int getItemOrder() {
        return itemOrder;
    }

    public boolean isNeedHide() {
        return needHide;
    }

    public void setNeedHide(boolean needHide) {
        this.needHide = needHide;
    }

    public View.OnClickListener getOnClicklistener() {
        return onClicklistener;
    }

    public void setOnClicklistener(View.OnClickListener onClicklistener) {
        this.onClicklistener = onClicklistener;
    }
}
