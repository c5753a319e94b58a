/*
 * Holds one value, the small picture URL, through a plain getter and setter with no checks.
 */
package com.alibaba.mobileim.gingko.model.goods;

/**
 * Details of a goods item shown in a chat.
 */
public class GoodsDetailInfo {

    private String smallPicUrl;

    public String getSmallPicUrl() {
        return smallPicUrl;
    }

    public void setSmallPicUrl(String smallPicUrl) {
        this.smallPicUrl = smallPicUrl;
    }
}
