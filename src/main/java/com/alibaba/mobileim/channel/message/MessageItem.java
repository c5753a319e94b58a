/*
 * One mutable message record that implements every message-type interface at once, so audio,
 * location, image, offline and tribe-notice views all read the same object. Fields a given sub
 * type does not use keep their defaults. Callers fill it through setters and pass it between
 * processes as a Parcelable. writeToParcel writes the runtime class name and then a fixed run of
 * fields. CREATOR reads that name, instantiates the class reflectively and calls the overridable
 * setParcel, which must read the fields in exactly the write order. Subclasses extend both methods
 * by calling super first and appending their own fields.
 */
package com.alibaba.mobileim.channel.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.mobileim.channel.util.WxLog;

import java.util.List;

/**
 * 消息基础信息
 *
 */
public class MessageItem implements Parcelable, IAudioMsg, IGeoMsg, IImageContentMsg, IImageMsg, IOfflineMsg,
        ITribeImageMsg, ITribeSysMsg {

    // CloudMessageItem
    private long msgId;
    private long time;
    private String authorId = "";// user id+appkey或者是group id+appkey
    private String authorName = "";
    private String content = "";
    /**
     * Starts as an empty array rather than null, matching what setParcel rebuilds when the
     * parcelled length is 0.
     */
    private byte[] blob = new byte[0];
    // ImageMessageItem

    private int fileSize;
    /**
     * Stored here but exposed as getSubType and setSubType.
     */
    private int msgType;
    // ImageMessageItem
    private String imagePreviewUrl = "";// 图片缩略图的地址
    // AudioMessageItem
    private int playTime;
    // GeoMessageItem
    private double longitude;
    private double latitude;
    // ImageContentMessageItem
    private String md5 = "";
    // ImageMessageItem
    private int width;
    private int height;
    // TribeSysMessageItem
    private String changerId = "";
    private String changerName = "";
    //ImageInfoItem
    private String ftsip = "";
    private int ftsport;
    private String ssession = "";
    private String fileHash = "";
    private String mimeType = "";
    /**
     * Travels in a parcel as one byte, 1 for true and 0 for false.
     */
    private boolean mIsOfflineMsg;

    /**
     * Starts null, unlike the string fields above that default to empty.
     */
    private String mFrom;
    private int security;
    /**
     * Starts null; nothing here gives it a default list.
     */
    private List<String> securityTips;

    @Override
    public List<String> getSecurityTips() {
        return securityTips;
    }

    public void setSecurityTips(List<String> tips) {
        this.securityTips = tips;
    }

    @Override
    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    /**
     * CREATOR's reflective newInstance call needs this public no-argument constructor, here and in
     * every subclass.
     */
    public MessageItem() {
    }

    public MessageItem(long msgId) {
        this.msgId = msgId;
    }

    @Override
    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long id) {
        this.msgId = id;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public int getSubType() {

        return msgType;
    }

    public void setSubType(int msgType) {
        this.msgType = msgType;
    }

    @Override
    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int time) {
        this.playTime = time;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double l) {
        this.longitude = l;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double l) {
        this.latitude = l;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The concrete class name goes first so CREATOR can rebuild a subclass such as
        // CardMessageItem instead of a plain MessageItem.
        dest.writeString(getClass().getName());
        // Each write from here on must match setParcel in order and type; for example latitude
        // comes before longitude in both methods.
        dest.writeLong(msgId);
        dest.writeLong(time);
        dest.writeString(authorId);
        dest.writeString(authorName);
        dest.writeString(content);
        dest.writeInt(fileSize);
        dest.writeInt(msgType);
        dest.writeString(imagePreviewUrl);
        dest.writeInt(playTime);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(md5);
        dest.writeString(changerId);
        dest.writeString(changerName);
        dest.writeByte((byte) (mIsOfflineMsg ? 1 : 0));
        // A null blob and an empty blob are both written as a bare length of 0, so either comes
        // back from setParcel as an empty array.
        if (blob != null && blob.length > 0) {
            dest.writeInt(blob.length);
            dest.writeByteArray(blob);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * 仅当消息类型为：C2CConstant.MSGTYPE_IMAGE、C2CConstant.MSGTYPE_SHARE_FROM_CAMERA、C2CConstant.MSGTYPE_SHARE_FROM_ALBUM、C2CConstant.
     * MSGTYPE_TRIBE_IMAGE才有获取宽度的意义
     *
     * @param width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * 仅当消息类型为：C2CConstant.MSGTYPE_IMAGE、C2CConstant.MSGTYPE_SHARE_FROM_CAMERA、C2CConstant.MSGTYPE_SHARE_FROM_ALBUM、C2CConstant.
     * MSGTYPE_TRIBE_IMAGE才有获取高度的意义
     *
     * @param height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 仅当消息类型为：C2CConstant.MSGTYPE_IMAGE、C2CConstant.MSGTYPE_SHARE_FROM_CAMERA、C2CConstant.MSGTYPE_SHARE_FROM_ALBUM、C2CConstant.
     * MSGTYPE_TRIBE_IMAGE才有获取生成缩略图的可能
     *
     * @param uri
     */
    public void setImagePreviewUrl(String uri) {

        imagePreviewUrl = uri;
    }

    /**
     * Reads the class name that writeToParcel wrote, creates that class through its public
     * no-argument constructor, and lets its setParcel override consume the rest of the parcel.
     */
    public static final Creator<MessageItem> CREATOR = new Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel source) {
            MessageItem item;
            try {
                // Example: a parcel naming CardMessageItem yields a CardMessageItem whose
                // setParcel reads the base fields through super and then its six card fields.
                item = (MessageItem) Class.forName(source.readString()).newInstance();
                item.setParcel(source);
            } catch (ClassNotFoundException e) {
                WxLog.e("WxException", e.getMessage(), e);
                item = new MessageItem();
                item.setParcel(source);
            } catch (InstantiationException e) {
                WxLog.e("WxException", e.getMessage(), e);
                item = new MessageItem();
                item.setParcel(source);
            } catch (IllegalAccessException e) {
                WxLog.e("WxException", e.getMessage(), e);
                item = new MessageItem();
                item.setParcel(source);
            }

            return item;
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }

    };

    @Override
    public String getImagePreUrl() {

        return imagePreviewUrl;
    }

    @Override
    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String name) {
        this.authorName = name;
    }

    @Override
    public String getChangerId() {
        return changerId;
    }

    @Override
    public String getChangerName() {
        return changerName;
    }

    public void setChangerId(String id) {
        changerId = id;
    }

    public void setChangerName(String name) {
        changerName = name;
    }

    @Override
    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFtsip() {
        return ftsip;
    }

    /**
     * 文件石头地址信息
     *
     * @param ftsip
     */
    public void setFtsip(String ftsip) {
        this.ftsip = ftsip;
    }

    @Override
    public int getFtsport() {
        return ftsport;
    }

    public void setFtsport(int ftsport) {
        this.ftsport = ftsport;
    }

    @Override
    public String getSsession() {
        return ssession;
    }

    public void setSsession(String ssession) {
        this.ssession = ssession;
    }

    @Override
    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean isOffline() {
        return mIsOfflineMsg;
    }

    public void setIsOffile(boolean isOffline) {
        mIsOfflineMsg = isOffline;
    }

    /**
     * Protected so subclasses can override it; an override must call super first because the base
     * fields come first in the parcel.
     */
    protected void setParcel(Parcel source) {
        msgId = source.readLong();
        time = source.readLong();
        authorId = source.readString();
        authorName = source.readString();
        content = source.readString();
        fileSize = source.readInt();
        msgType = source.readInt();
        imagePreviewUrl = source.readString();
        playTime = source.readInt();
        latitude = source.readDouble();
        longitude = source.readDouble();
        md5 = source.readString();
        changerId = source.readString();
        changerName = source.readString();
        // Any byte other than 1 reads back as false.
        mIsOfflineMsg = (source.readByte() == 1);
        // The length comes from the int that writeToParcel writes before the array; a length of 0
        // gives an empty array and skips the array read.
        int blobLength = source.readInt();
        blob = new byte[blobLength];
        if (blobLength > 0) {
            source.readByteArray(blob);
        }

    }

    /**
     * Returns whatever setFrom stored, or null if it was never set.
     */
    @Override
    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }
}
