/*
 * Converts a card message between the wrapped ICardPackerMessage and its wire formats. packData
 * turns the card id, head URL, text, audio URL and duration, and image URL into a JSON string. The
 * two unpackData overloads write those fields back into the same object, either from JSON text or
 * from raw bytes decoded by CardMsg. The constructor supplies the wrapped message, which is both
 * the source for packing and the target for unpacking.
 */
package com.alibaba.mobileim.channel.message.card;

import com.alibaba.mobileim.channel.itf.JsonPacker;
import com.alibaba.mobileim.channel.itf.mimsc.CardMsg;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名片消息
 *
 */
public class CardMessagPacker implements JsonPacker {

    /**
     * JSON keys shared by packData and unpackData(String); changing one breaks parsing of text
     * packed with the old key.
     */
    private static final String CARDID = "cardid";
    private static final String HEAD = "head";
    private static final String MESSAGE = "msg";
    private static final String AUDIO = "audio";
    private static final String AUDIOTime = "audiotime";
    private static final String IMAGE = "image";

    public CardMessagPacker(ICardPackerMessage message) {
        mMessage = message;
    }

    private ICardPackerMessage mMessage;

    @Override
    public String packData() {
        try {
            JSONObject object = new JSONObject();
            object.put(CARDID, mMessage.getCardID());
            object.put(HEAD, mMessage.getCardHeadUrl());
            // Null text, audio URL and image URL are written as empty strings, so the JSON keeps
            // the keys that unpackData(String) requires.
            if (mMessage.getCardMessage() == null) {
                object.put(MESSAGE, "");
            } else {
                object.put(MESSAGE, mMessage.getCardMessage());
            }

            // With no audio URL the duration is written as 0, whatever getCardAudioTime returns.
            if (mMessage.getCardAudioUrl() == null) {
                object.put(AUDIO, "");
                object.put(AUDIOTime, 0);
            } else {
                object.put(AUDIO, mMessage.getCardAudioUrl());
                object.put(AUDIOTime, mMessage.getCardAudioTime());
            }

            if (mMessage.getCardImageUrl() == null) {
                object.put(IMAGE, "");
            } else {
                object.put(IMAGE, mMessage.getCardImageUrl());
            }
            return object.toString();
        } catch (JSONException e) {
        }
        // Reached only after a JSONException, so a failed pack yields an empty string.
        return "";
    }

    /**
     * Decoding is left to CardMsg; this overload returns 0 whatever the bytes held.
     */
    public int unpackData(byte[] data) {
        CardMsg cardMessage = new CardMsg();
        cardMessage.unpackData(data);
        mMessage.setCardId(cardMessage.getCardId());
        mMessage.setCardAudioTime(cardMessage.getAudioTime());
        mMessage.setCardAudioUrl(cardMessage.getAudioUrl());
        mMessage.setCardHeadUrl(cardMessage.getHeadUrl());
        mMessage.setCardImageUrl(cardMessage.getImageUrl());
        mMessage.setCardMessage(cardMessage.getMessage());
        return 0;
    }

    @Override
    public int unpackData(String data) {
        try {
            JSONObject object = new JSONObject(data);
            mMessage.setCardAudioTime(object.getInt(AUDIOTime));
            mMessage.setCardId(object.getString(CARDID));
            mMessage.setCardImageUrl(object.getString(IMAGE));
            mMessage.setCardAudioUrl(object.getString(AUDIO));
            mMessage.setCardHeadUrl(object.getString(HEAD));
            mMessage.setCardMessage(object.getString(MESSAGE));
            return 0;
        } catch (JSONException e) {
        	WxLog.e("WxException", e.getMessage(), e);
        }
        return -1;
    }
}
