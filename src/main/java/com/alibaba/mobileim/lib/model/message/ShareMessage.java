/*
 * Share message model that adds a title, image URL, text, link, sub type, item list, SNS and feed
 * IDs and an original type to the shared Message row. The image size is not kept separately but in
 * the inherited mWidth and mHeight, so setImgWidth also changes getWidth, the image body and the
 * saved "imageWidth" column. Rows built from a Cursor restore only the base columns. When the
 * message is saved, ShareMsgPacker packs the share fields into "content", replacing the base
 * value.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.mobileim.channel.message.share.IShareMsg;
import com.alibaba.mobileim.channel.message.share.IShareMsgItem;
import com.alibaba.mobileim.channel.message.share.ISharePackerMsg;
import com.alibaba.mobileim.channel.message.share.ShareMsgPacker;

import java.util.List;

public class ShareMessage extends Message implements ISharePackerMsg, IShareMsg{
	
	private static final long serialVersionUID = 4282493185879694086L;
	private String title;
	private String image;
	private String text;
	private String link;
	private int shareMsgSubtype;
	/**
	 * Holds the caller's list itself rather than a copy, so later changes to that list are seen
	 * through getShareMsgItems.
	 */
	private List<IShareMsgItem> shareMsgItems;
	private long snsId;
	private long feedId;
	private int originalType;
	
	public ShareMessage(){
		super();
	}
	
	public ShareMessage(Cursor cursor){
		super(cursor);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("content", new ShareMsgPacker(this).packData());
		return values;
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
	public void setImage(String imgUrl) {
		this.image = imgUrl;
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
		this.shareMsgItems= shareMsgItems;
	}

	@Override
	public int getShareMsgSubtype() {
		return shareMsgSubtype;
	}

	@Override
	public void setShareMsgSubtype(int shareMsgSubtype) {
		this.shareMsgSubtype = shareMsgSubtype;
	}
	
	/**
	 * The argument is dropped; no field stores a share message type.
	 */
	@Override
	public void setShareMsgType(int shareMsgType){
	}

	@Override
	public long getFeedId() {
		return feedId;
	}

	@Override
	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}

	@Override
	public long getSnsId() {
		return snsId;
	}

	@Override
	public void setSnsId(long snsId) {
		this.snsId = snsId;
	}

	/**
	 * Writes the inherited width, which getWidth and the "imageWidth" column share.
	 */
	@Override
	public void setImgWidth(int width) {
		mWidth = width;
	}

	@Override
	public void setImgHeight(int height) {
		mHeight = height;
	}

	@Override
	public int getImgWidth() {
		return mWidth;
	}

	@Override
	public int getImgHeight() {
		return mHeight;
	}

	@Override
	public void setOriginalType(int originalType) {
		this.originalType = originalType;
	}

	@Override
	public int getOriginalType() {
		return originalType;
	}
}
