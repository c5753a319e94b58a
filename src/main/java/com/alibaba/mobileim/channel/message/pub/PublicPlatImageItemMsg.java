/*
 * Holds one image-and-link item of a public-platform message: price, id, title, picture and link
 * URLs, description, picture size and a tracking string. It can be carried as Android Parcelable
 * data or by Java serialization. Setters and getters only assign and return fields. writeToParcel
 * and CREATOR.createFromParcel are a matched pair that must handle the values in exactly the same
 * order.
 */
package com.alibaba.mobileim.channel.message.pub;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PublicPlatImageItemMsg extends PublicPlatItemMsg implements Parcelable, IPublicPlatImageItemMsg, Serializable {
	private static final long serialVersionUID = 5148564518172240595L;
	private String itemPrice;
	private long itemId;
	private String itemTitle;
	private String itemPicUrl;
	private String itemLinkUrl;
	private String itemDesc;
	private int picWidth;
	private int picHeight;
	/** 统计用usertrack **/
	private String userTrack;
	private int type;
	
	/**
	 * Starts every string field as empty rather than null, itemId at -1 and type at 1, so an
	 * unpopulated item returns these values instead of nulls.
	 */
	public PublicPlatImageItemMsg(){
		super();
		this.itemPrice = "";
		this.itemId = -1;
		this.itemTitle = "";
		this.itemPicUrl = "";
		this.itemLinkUrl = "";
		this.itemDesc = "";
		this.picWidth = 0;
		this.picHeight = 0;
		userTrack = "";
		type = 1;
	}


	
	@Override
	public long getItemId() {
		
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	@Override
	public String getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(String itemPrice) {
		this.itemPrice = itemPrice;
	}

	@Override
	public String getItemTitle() {
		
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	@Override
	public String getItemPicUrl() {
		return itemPicUrl;
	}

	public void setItemPicUrl(String itemPicUrl) {
		this.itemPicUrl = itemPicUrl;
	}

	@Override
	public String getItemLinkUrl() {
		return itemLinkUrl;
	}

	public void setItemLinkUrl(String itemLinkUrl) {
		this.itemLinkUrl = itemLinkUrl;
	}

	@Override
	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}
	
	@Override
    public int getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(this.type);
    	dest.writeString(this.itemPrice);
    	dest.writeString(this.itemTitle);
    	dest.writeString(this.itemDesc);
    	dest.writeString(this.itemPicUrl);
    	dest.writeString(this.itemLinkUrl);
    	dest.writeLong(this.itemId);
    	dest.writeInt(this.picHeight);
    	dest.writeInt(this.picWidth);
    }
    public static final Parcelable.Creator<PublicPlatImageItemMsg> CREATOR = new Parcelable.Creator<PublicPlatImageItemMsg>() {

		@Override
		public PublicPlatImageItemMsg createFromParcel(Parcel source) {
			// Built through the no-arg constructor, so any field not read below keeps its
			// constructor default.
			PublicPlatImageItemMsg msg = new PublicPlatImageItemMsg();
			msg.type = source.readInt();
			msg.itemPrice = source.readString();
			msg.itemTitle = source.readString();
			msg.itemDesc = source.readString();
			msg.itemPicUrl = source.readString();
			msg.itemLinkUrl = source.readString();
			msg.itemId = source.readLong();
			// Height is read before width because writeToParcel wrote them in that order.
			msg.picHeight = source.readInt();
			msg.picWidth = source.readInt();
			return msg;
		}

		@Override
		public PublicPlatImageItemMsg[] newArray(int size) {
			return new PublicPlatImageItemMsg[size];
		}
	};

	public void setPicWidth(int picWidth) {
		this.picWidth = picWidth;
	}

	public void setPicHeight(int picHeight) {
		this.picHeight = picHeight;
	}
	
	@Override
	public int getItemImageWidth() {
		return picWidth;
	}
	
	@Override
	public int getItemImageHeight() {
		return picHeight;
	}



	@Override
	public String getUserTrack() {
		return userTrack;
	}



	public void setUserTrack(String userTrack) {
		this.userTrack = userTrack;
	}
}
