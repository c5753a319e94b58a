/*
 * Message item that carries a list of public-platform entries and a tracking string. It extends
 * the base message's parcel format by appending the entry count and then the list.
 */
package com.alibaba.mobileim.channel.message.pub;

import android.os.Parcel;

import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.ArrayList;
import java.util.List;

public class PublicPlatMsg extends MessageItem
		implements IPubPackerMessage,IPublicPlatMsg {
	private List<IPublicPlatItemMsg> mList = new ArrayList<IPublicPlatItemMsg>();

	@Override
	public List<IPublicPlatItemMsg> getPubMessages() {
		return mList;
	}
	
	@Override
	public void setPubItems(List<IPublicPlatItemMsg> itemList) {
		mList = itemList;
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Writes a count before the list so setParcel knows whether list data follows. A null or
		// empty list is written as a single 0 with no list data after it.
		if(mList != null && mList.size() > 0){
			dest.writeInt(mList.size());
			dest.writeList(mList);
		}else{
			dest.writeInt(0);
		}
	}


	@Override
	protected void setParcel(Parcel source) {
		super.setParcel(source);
		int size =  source.readInt();
		// When the count is 0 nothing more is read, and mList keeps its current value, initially
		// the empty ArrayList from the field initializer.
		if(size > 0){
			mList = source.readArrayList(List.class.getClassLoader());
		}
	}
	private String mUsertrack;

	public PublicPlatMsg() {
	}
	 public PublicPlatMsg(long time) {
	       super(time);
	    }
	@Override
	public void setUsertrack(String usertrack) {
		mUsertrack = usertrack;
	}



	@Override
	public String getUsertrack() {
		return mUsertrack;
	}

}
