/*
 * Mutable bean behind IShareMsgItem: every field starts null, and each setter stores its argument
 * as given, null included, with no checks.
 */
package com.alibaba.mobileim.channel.message.share;

import java.io.Serializable;

/**
 * One entry of the flow list of a share message. Serializable so the list can go into a Parcel.
 */
public class ShareMsgItem implements IShareMsgItem, Serializable {
    /**
     * Pinned serialization id: Java serialization rejects a stream whose id differs from the
     * class's, so keeping it fixed lets items written earlier still be read after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private String title;
    private String image;
    private String link;
    private String desc;

    public ShareMsgItem() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
