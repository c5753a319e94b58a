/*
 * Holds a list of FriendRecommendItem values filled by the native unpackData; packData returns
 * null, and items_ stays null until setItems or a decode assigns it.
 */
package com.alibaba.mobileim.channel.itf.mimsc;

import com.alibaba.mobileim.channel.itf.ItfPacker;

import java.util.ArrayList;

public class FriendRecommendList implements ItfPacker{

	
	/**
	 * 被推荐人信息
	 */
	private ArrayList<FriendRecommendItem> items_;

	/**
	 * 被推荐人信息
	 */
	public ArrayList<FriendRecommendItem> getItems() {
		return items_;
	}
	/**
	 * 被推荐人信息
	 */
	public void setItems(ArrayList<FriendRecommendItem> items) {
		items_ = items;
	}

	@Override
	public byte[] packData() {
		return null;
	}

	@Override
	public native int unpackData(byte[] pBuff);

	
}
