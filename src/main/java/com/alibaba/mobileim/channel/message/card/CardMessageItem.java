/*
 * Adds card fields to the base message record: id, head URL, text, audio URL and duration, and
 * image URL. CardMessagPacker reads and writes these fields through ICardPackerMessage. In a
 * parcel the card fields come after the base fields: writeToParcel calls super first, and
 * setParcel reads them in the same order after super. MessageItem.CREATOR creates this class from
 * the class name the base writeToParcel recorded.
 */
package com.alibaba.mobileim.channel.message.card;

import android.os.Parcel;

import com.alibaba.mobileim.channel.message.MessageItem;

/**
 * card消息格式
 *
 */
public class CardMessageItem extends MessageItem implements ICardMsg, ICardPackerMessage {

    /**
     * The string fields start empty rather than null, so packing a fresh item writes empty
     * strings.
     */
    private String mCardID = "";
    private String mCardHeadUrl = "";
    private String mCardMessage = "";
    private String mCardAudioUrl = "";
    private int mCardAudioTime;
    private String mCardImageUrl = "";

    @Override
    public String getCardID() {
        return mCardID;
    }

    @Override
    public String getCardMessage() {
        return mCardMessage;
    }

    @Override
    public void setCardId(String id) {
        mCardID = id;
    }

    @Override
    public void setCardHeadUrl(String url) {
        mCardHeadUrl = url;
    }

    @Override
    public void setCardMessage(String message) {
        mCardMessage = message;
    }

    @Override
    public void setCardAudioUrl(String url) {
        mCardAudioUrl = url;
    }

    @Override
    public void setCardAudioTime(int time) {
        mCardAudioTime = time;
    }

    @Override
    public void setCardImageUrl(String url) {
        mCardImageUrl = url;
    }

    @Override
    public String getCardAudioUrl() {
        return mCardAudioUrl;
    }

    @Override
    public String getCardImageUrl() {
        return mCardImageUrl;
    }

    @Override
    public String getCardHeadUrl() {
        return mCardHeadUrl;
    }

    @Override
    public int getCardAudioTime() {
        return mCardAudioTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields, led by the class name, must come before the card fields, because
        // setParcel reads them through super first.
        super.writeToParcel(dest, flags);
        // Card fields go in the order audio URL, head URL, id, image URL, text, duration;
        // setParcel reads them in that same order.
        dest.writeString(mCardAudioUrl);
        dest.writeString(mCardHeadUrl);
        dest.writeString(mCardID);
        dest.writeString(mCardImageUrl);
        dest.writeString(mCardMessage);
        dest.writeInt(mCardAudioTime);

    }

    @Override
    protected void setParcel(Parcel source) {
        super.setParcel(source);
        mCardAudioUrl = source.readString();
        mCardHeadUrl = source.readString();
        mCardID = source.readString();
        mCardImageUrl = source.readString();
        mCardMessage = source.readString();
        // The duration is read last because it was written last.
        mCardAudioTime = source.readInt();
    }

    public CardMessageItem(long msgId){
        super(msgId);
    }
    
    /**
     * MessageItem.CREATOR creates this class reflectively, so the public no-argument constructor
     * is required.
     */
    public CardMessageItem(){
    }
}
