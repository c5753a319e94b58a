/*
 * Holds, for one user or tribe id, a timestamp, a message count, the time of the last message, a
 * tribe flag and optionally that last message, exposed through IReadedNotify. It travels between
 * processes as a Parcelable. writeToParcel and CREATOR must agree on field order and types,
 * because the parcel holds no field names.
 */
package com.alibaba.mobileim.channel.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadTimeItem implements Parcelable, IReadedNotify{
    private String mContact = "";// user id 或者群 id
    private int mTimeStamp;
    private int mMsgCount;
    private long mLastMsgTime;
    private boolean mIsTribe;
    /**
     * May be null; writeParcelable and readParcelable carry a null through the parcel.
     */
    private MessageItem mLastMsgItem;
    @Override
    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        mContact = contact;
    }

    @Override
    public int getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(int time) {
        mTimeStamp = time;
    }

    @Override
    public int getMsgCount() {
        return mMsgCount;
    }

    public void setMsgCount(int count) {
        mMsgCount = count;
    }

    @Override
    public long getLastMsgTime() {
        return mLastMsgTime;
    }

    public void setLastMsgTime(long time) {
        mLastMsgTime = time;
    }

    @Override
    public MessageItem getLastMsgItem() {
        return mLastMsgItem;
    }
    
    /**
     * 设置最后一条消息
     * 
     * @param item
     */
    public void setLastMsgItem(MessageItem item) {
        mLastMsgItem = item;
    }

    public boolean isTribe() {
        return mIsTribe;
    }
    
    /**
     * 设置是否为群消息
     * 
     * @param isTribe
     */
    public void setIsTribe(boolean isTribe) {
        mIsTribe = isTribe;
    }

    /**
     * CREATOR builds the item with this constructor and then assigns the private fields directly.
     */
    public ReadTimeItem() {

    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in CREATOR field for field.
        dest.writeString(mContact);
        dest.writeInt(mTimeStamp);
        dest.writeInt(mMsgCount);
        dest.writeLong(mLastMsgTime);
        // The tribe flag is written as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mIsTribe ? 1 : 0));
        // The nested item's own writeToParcel also records its concrete class, so a
        // CardMessageItem comes back as that subclass through MessageItem.CREATOR.
        dest.writeParcelable(mLastMsgItem, flags);
    }

    public static final Creator<ReadTimeItem> CREATOR = new Creator<ReadTimeItem>() {
        @Override
        public ReadTimeItem createFromParcel(Parcel source) {
            ReadTimeItem item = new ReadTimeItem();
            item.mContact = source.readString();
            item.mTimeStamp = source.readInt();
            item.mMsgCount = source.readInt();
            item.mLastMsgTime = source.readLong();
            // Any byte other than 1 reads back as false.
            item.mIsTribe = (source.readByte() == 1);
            // MessageItem's class loader is used to find the nested item's CREATOR; the cast holds
            // because the field only ever holds a MessageItem.
            item.mLastMsgItem = (MessageItem) source.readParcelable(MessageItem.class.getClassLoader());
            return item;
        }

        @Override
        public ReadTimeItem[] newArray(int size) {
            return new ReadTimeItem[size];
        }

    };

}
