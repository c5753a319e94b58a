/*
 * Card message model that adds a card ID, head, image and audio URLs, card text and an audio time
 * to the shared Message row, readable and writable through the card interfaces. These card fields
 * live only in memory. When the message is saved, getContentValues packs them with
 * CardMessagPacker into the "content" column, so they must be set before the row is written.
 */
package com.alibaba.mobileim.lib.model.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.mobileim.channel.message.card.CardMessagPacker;
import com.alibaba.mobileim.channel.message.card.ICardMsg;
import com.alibaba.mobileim.channel.message.card.ICardPackerMessage;

public class CardMessage extends Message implements ICardMsg,ICardPackerMessage{

	private static final long serialVersionUID = -5844704476515910060L;
	
	protected String mCardID;
	protected String mCardHeadUrl;
	protected String mCardMessage;
	protected String mCardAudioUrl;
	protected String mCardImageUrl;
	protected int mCardAudioTime;

	public CardMessage() {
		super();
	}

	/**
	 * Restores only the base columns. The card fields stay null or 0 here, since nothing in this
	 * class unpacks the stored content.
	 */
	public CardMessage(Cursor cursor) {
		super(cursor);
	}
	
	@Override
	public String getCardID() {
		return mCardID;
	}

	@Override
	public String getCardMessage() {
		return mCardMessage;
	}
	
	@Override
	public void setCardId(String cardId) {
		mCardID = cardId;
	}

	@Override
	public void setCardHeadUrl(String headURL) {
		mCardHeadUrl = headURL;
	}

	@Override
	public void setCardMessage(String message) {
		mCardMessage = message;
	}

	@Override
	public void setCardAudioUrl(String audioUrl) {
		mCardAudioUrl = audioUrl;
	}

	@Override
	public void setCardAudioTime(int audioTime) {
		mCardAudioTime = audioTime;
	}

	@Override
	public void setCardImageUrl(String imageUrl) {
		mCardImageUrl = imageUrl;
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
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("content", new CardMessagPacker(this).packData());
		return values;
	}
}
