/*
 * Pairs a JSON description of goods with their picture; both are set once in the constructor and
 * only read afterwards.
 */
package com.alibaba.mobileim.aop.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Goods shown for a url in the chat: its details as JSON and its picture.
 */
public class GoodsInfo {

    private JSONObject goodsInfo;
    private Bitmap image;

    public GoodsInfo(JSONObject goodsInfo, Bitmap image) {
        this.goodsInfo = goodsInfo;
        this.image = image;
    }

    public JSONObject getGoodsInfo() {
        return goodsInfo;
    }

    public Bitmap getImage() {
        return image;
    }
}
