/*
 * Holds the fields of a share message on top of the base MessageItem and moves them across an
 * Android Parcel. writeToParcel lets the base class write first, then writes four strings, four
 * ints, two longs and an item count followed by the item list when it is non-empty. setParcel
 * reads everything back in that same order after the base class has read its own part. The
 * remaining members get or set single fields.
 */
package com.alibaba.mobileim.channel.message.share;

import android.os.Parcel;

import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.List;

/**
 * Share message carried as a MessageItem; its JSON form is produced and read by ShareMsgPacker.
 */
public class ShareMsg extends MessageItem implements IShareMsg,ISharePackerMsg {

    private String title;
    private String image;
    private String text;
    private String link;
    private int shareMsgSubtype;
    /**
     * Null until set or unparceled with a non-zero count.
     */
    private List<IShareMsgItem> shareMsgItems;
    private long snsId;
    private long feedId;
    private int imgWidth;
    private int imgHeight;
    private int originalType;

    public ShareMsg() {
    }


    /**
     * Passes the time to the MessageItem constructor; every share field keeps its Java default
     * (null or 0) until set.
     */
    public ShareMsg(long time) {
        super(time);
    }

    @Override
	public String getTitle() {
        return title;
    }

    @Override
	public void setTitle(String title) {
        this.title = title;
    }

    @Override
	public String getImage() {
        return image;
    }

    @Override
	public void setImage(String image) {
        this.image = image;
    }

    @Override
	public String getText() {
        return text;
    }

    @Override
	public void setText(String text) {
        this.text = text;
    }

    @Override
	public String getLink() {
        return link;
    }

    @Override
	public void setLink(String link) {
        this.link = link;
    }

    @Override
	public List<IShareMsgItem> getShareMsgItems() {
        return shareMsgItems;
    }

    @Override
	public void setShareMsgItems(List<IShareMsgItem> shareMsgItems) {
        this.shareMsgItems = shareMsgItems;
    }

    @Override public int getShareMsgSubtype() {
        return shareMsgSubtype;
    }

    @Override public void setShareMsgSubtype(int shareMsgSubtype) {
        this.shareMsgSubtype = shareMsgSubtype;
    }

    /**
     * A Parcel is read by position, so any change to the order or types written here must be made
     * identically in setParcel, or every later value is read shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeString(text);
        dest.writeString(link);
        dest.writeInt(shareMsgSubtype);
        // Image width, image height and original type follow the subtype as ints, before the two
        // longs; setParcel reads them in this same order.
        dest.writeInt(imgWidth);
        dest.writeInt(imgHeight);
        dest.writeInt(originalType);
        dest.writeLong(snsId);
        dest.writeLong(feedId);
        // Count precedes the list so the reader can tell whether a list follows; null and empty
        // both give 0.
        if (shareMsgItems != null && shareMsgItems.size() > 0) {
            // For example, a list of two items writes 2 and then the list; setParcel sees 2 > 0
            // and reads the list back.
            dest.writeInt(shareMsgItems.size());
            dest.writeList(shareMsgItems);
        } else {
            dest.writeInt(0);
        }
    }

    @Override protected void setParcel(Parcel source) {
        // The base class wrote its fields first in writeToParcel, so they must be consumed before
        // any share field.
        super.setParcel(source);
        title = source.readString();
        image = source.readString();
        text = source.readString();
        link = source.readString();
        shareMsgSubtype = source.readInt();
        imgWidth = source.readInt();
        imgHeight = source.readInt();
        originalType = source.readInt();
        snsId = source.readLong();
        feedId = source.readLong();
        int size = source.readInt();
        // With a count of 0 no list was written and shareMsgItems stays as it was.
        if (size > 0) {
            shareMsgItems = source.readArrayList(List.class.getClassLoader());
        }
    }

    /**
     * Writes the same field as setShareMsgSubtype, so whichever of the two setters runs last
     * decides the value.
     */
    @Override
    public void setShareMsgType(int type) {
        shareMsgSubtype = type;

    }

    @Override
    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    @Override
    public void setSnsId(long snsId) {
        this.snsId = snsId;
    }

    @Override
    public long getFeedId() {
        return feedId;
    }

    @Override
    public long getSnsId() {
        return snsId;
    }

    @Override
    public int getImgWidth() {
        return imgWidth;
    }

    @Override
    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    @Override
    public int getImgHeight() {
        return imgHeight;
    }

    @Override
    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    /**
     * Stores the value with no range check; it travels through the parcel as a plain int.
     */
    @Override
    public void setOriginalType(int type) {
        originalType = type;

    }

    @Override
    public int getOriginalType() {
        return originalType;
    }
    
}
