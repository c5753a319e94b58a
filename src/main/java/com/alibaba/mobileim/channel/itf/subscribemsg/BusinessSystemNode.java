/*
 * A plain bean with a getter and a setter for each of its six fields and no checks of any kind.
 * Strings start as null and numbers as 0 until set.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

/**
 * System business node of a notify message, filled from its "biz" JSON object.
 */
public class BusinessSystemNode {
    private String summary;
    private int type;
    private String data;
    /**
     * fromAppid and toAppid are stored as given; nothing here checks or converts them.
     */
    private int fromAppid;
    private int toAppid;
    private int flag;

    public BusinessSystemNode() {
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getFromAppid() {
        return fromAppid;
    }

    public void setFromAppid(int fromAppid) {
        this.fromAppid = fromAppid;
    }

    public int getToAppid() {
        return toAppid;
    }

    public void setToAppid(int toAppid) {
        this.toAppid = toAppid;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
