/*
 * Selects a JSON argument builder by message subtype. Each builder writes the same sender,
 * receiver and message fields, then adds media fields through the putMediaArgs hook. Audio gets
 * duration, and every other subtype gets width and height. If the message's class does not match
 * the builder, only the common fields are written.
 */
package com.alibaba.mobileim.channel.upload.args;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.message.IAudioMsg;
import com.alibaba.mobileim.channel.message.IImageMsg;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.util.WxLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "args" JSON of a chunked message upload: who sends to whom, and the media fields of
 * the message type (the same fields the one-piece upload sends as form parameters).
 */
public class ChunkUploadArgFactory {

    private static final String TAG = "ChunkUploadArgFactory";

    public interface ArgCreator {
        JSONObject createArgs(EgoAccount account, String receiverId, IMsg msg, boolean isGroup);
    }

    /**
     * A message that is not an IImageMsg gets no media fields here, even though this builder is
     * returned for every subtype except 2.
     */
    private static final ArgCreator IMAGE_ARG_CREATOR = new MsgArgCreator() {
        @Override
        protected void putMediaArgs(JSONObject args, IMsg msg) throws JSONException {
            if (msg instanceof IImageMsg) {
                IImageMsg imageMsg = (IImageMsg) msg;
                args.put("mediaSize", imageMsg.getFileSize());
                args.put("width", imageMsg.getWidth());
                args.put("height", imageMsg.getHeight());
                args.put("mimetype", imageMsg.getMimeType());
            }
        }
    };

    private static final ArgCreator AUDIO_ARG_CREATOR = new MsgArgCreator() {
        @Override
        protected void putMediaArgs(JSONObject args, IMsg msg) throws JSONException {
            if (msg instanceof IAudioMsg) {
                IAudioMsg audioMsg = (IAudioMsg) msg;
                args.put("mediaSize", audioMsg.getFileSize());
                args.put("duration", audioMsg.getPlayTime());
                args.put("mimetype", audioMsg.getMimeType());
            }
        }
    };

    private ChunkUploadArgFactory() {
    }

    /**
     * Subtype 2 is audio; every other uploaded message carries an image.
     */
    public static ArgCreator fetchArgCreator(int subType) {
        // Any unknown subtype also falls through to the image builder.
        if (subType == 2) {
            return AUDIO_ARG_CREATOR;
        }
        return IMAGE_ARG_CREATOR;
    }

    private static abstract class MsgArgCreator implements ArgCreator {

        @Override
        public JSONObject createArgs(EgoAccount account, String receiverId, IMsg msg, boolean isGroup) {
            JSONObject args = new JSONObject();
            try {
                args.put("uid", account.getID());
                args.put("receiver_id", receiverId);
                // 1 marks a group receiver and 0 a single one.
                args.put("msgType", isGroup ? 1 : 0);
                args.put("type", msg.getSubType());
                args.put("message_id", msg.getMsgId());
                putMediaArgs(args, msg);
            } catch (JSONException e) {
                WxLog.e("WxException", e.getMessage(), e);
            }
            return args;
        }

        /**
         * Runs after the common fields, so a subclass can add or overwrite keys.
         */
        protected abstract void putMediaArgs(JSONObject args, IMsg msg) throws JSONException;
    }
}
