/*
 * Adds the short video item to the reply bar and turns the camera's result into a message.
 * addShortVideoItemToReplyBar adds the item only when isShortVideoAllowed passes. The click
 * handler posts the capture request, and dealWithShortVideoRecordResult later reads the returned
 * Uri to send a message holding the file path, the duration, the size and a saved first-frame
 * JPEG. The static mHasClickedIMVideo flag is shared between the click and the result handling.
 * Any failure while reading the video is logged and sends nothing.
 */
package com.alibaba.mobileim.utility;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.aop.model.ReplyBarItem;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWConversation;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.conversation.YWVideoMessageBody;
import com.alibaba.mobileim.kit.chat.presenter.NormalChattingDetailPresenter;
import com.alibaba.mobileim.kit.chat.widget.ChattingReplayBar;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.mobileim.ui.chat.widget.IChattingReply;
import com.alibaba.sdk.android.R;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The short video item of the reply bar: recorded with the system's video camera and sent as a
 * video message (sub type 3) with its first frame as picture. The item is offered in P2P and shop
 * chats (in tribes when the EnableTribeSendShortVideo preference is on), when the device can
 * record video and the message model gives sub type 3 a video body.
 */
public class ShortVideoKitProcesser {

    private static final String TAG = "ShortVideoKitProcesser";
    /**
     * Passed as EXTRA_DURATION_LIMIT, which is read in seconds.
     */
    private static final int MAX_DURATION_SECONDS = 10;

    /** Set on a click on the item, until the reply bar is left; a second click meanwhile is ignored. */
    public static boolean mHasClickedIMVideo;

    public static void addShortVideoItemToReplyBar(NormalChattingDetailPresenter presenter, Activity context,
            AspectChattingFragment fragment, List<ReplyBarItem> items) {
        // A missing argument or a disallowed chat leaves items unchanged.
        if (presenter == null || context == null || items == null || !isShortVideoAllowed(context, presenter.getConversation())) {
            return;
        }
        ReplyBarItem item = new ReplyBarItem();
        item.setItemId(ChattingReplayBar.ID_SHORT_VIDEO);
        item.setItemImageRes(R.drawable.aliwx_reply_bar_shortvideo_new);
        item.setItemLabel(context.getString(R.string.aliwx_reply_bar_video));
        items.add(item);
    }

    private static boolean isShortVideoAllowed(Activity context, YWConversation conversation) {
        if (conversation == null) {
            return false;
        }
        YWConversationType type = conversation.getConversationType();
        boolean typeAllowed = type == YWConversationType.P2P || type == YWConversationType.SHOP
                || (type == YWConversationType.Tribe && IMPrefsTools.getBooleanPrefs(context, "EnableTribeSendShortVideo", false));
        // Without an app that can record video, the item would open nothing, so it is hidden.
        if (!typeAllowed || !IMMediaTools.hasIntentHandler(context, new Intent(MediaStore.ACTION_VIDEO_CAPTURE))) {
            return false;
        }
        // The probe message tests whether the message model builds a video body for sub type 3; if
        // it does not, a sent video could not carry its fields.
        Message probe = new Message();
        probe.setSubType(3);
        return probe.getMessageBody() instanceof YWVideoMessageBody;
    }

    /** Opens the video camera; its result comes back as ChattingReplayBar.SHORT_VIDEO_CAPATURED_WITH_DATA. */
    public static void onShortVideoReplyBarItemClick(final IChattingReply reply, final Activity context,
            final Fragment fragment, Handler handler, YWConversation conversation) {
        // The capture is started later on the handler's thread, not during the click; handler must
        // not be null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_DURATION_SECONDS);
                // The fragment is preferred so that its onActivityResult receives the video;
                // otherwise context must not be null.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, ChattingReplayBar.SHORT_VIDEO_CAPATURED_WITH_DATA);
                } else {
                    context.startActivityForResult(intent, ChattingReplayBar.SHORT_VIDEO_CAPATURED_WITH_DATA);
                }
                if (reply != null) {
                    reply.onPrepareMsg(1);
                }
            }
        });
    }

    /** Sends the recorded video: data holds its Uri. */
    public static void dealWithShortVideoRecordResult(Intent data, ChattingReplayBar replayBar, Activity context,
            IChattingReply reply) {
        // Cleared first, so even a cancelled or empty result makes the item usable again.
        mHasClickedIMVideo = false;
        if (data == null || data.getData() == null || reply == null) {
            return;
        }
        Uri uri = data.getData();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable Uri makes this throw a RuntimeException, which is caught below, so
            // nothing is sent.
            retriever.setDataSource(context, uri);
            // A file Uri already holds the path; other Uris are resolved through the media store's
            // DATA column, and no path means no message.
            String videoPath = "file".equals(uri.getScheme()) ? uri.getPath() : queryPath(context, uri);
            if (videoPath == null) {
                return;
            }
            // Without a time this returns a frame near the start, or null; then the preview path
            // stays null and width and height stay unset.
            Bitmap frame = retriever.getFrameAtTime();
            String framePath = saveFrame(frame);
            // The duration metadata is in milliseconds and integer division truncates, so 9500
            // becomes 9; missing or non-numeric values give 0.
            int duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            Message msg = new Message();
            msg.setMsgId(WXUtil.getUUID());
            msg.setSubType(3);
            msg.setContent(videoPath);
            msg.setPreviewUrl(framePath);
            msg.setPlayTime(duration);
            // File.length gives 0 for a file that cannot be read, and the long is cast to int.
            msg.setFileSize((int) new File(videoPath).length());
            msg.setMimeType("mp4");
            if (frame != null) {
                msg.setWidth(frame.getWidth());
                msg.setHeight(frame.getHeight());
            }
            reply.sendMessage(msg);
        } catch (RuntimeException e) {
            WxLog.w(TAG, e);
        } finally {
            try {
                // release always runs, even after an early return or an exception.
                retriever.release();
            } catch (IOException e) {
                WxLog.w(TAG, e);
            }
        }
    }

    private static String queryPath(Activity context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Video.Media.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Column 0 is the DATA column asked for above; an empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String saveFrame(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        // The millisecond timestamp in the name keeps frames from earlier videos from being
        // overwritten.
        File file = new File(StorageConstant.getFilePath(), "video_frame_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The path is returned only after compress has run; the stream is still closed in
            // finally.
            return file.getAbsolutePath();
        } catch (IOException e) {
            WxLog.w(TAG, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    WxLog.w(TAG, e);
                }
            }
        }
    }

    private static int parseInt(String value) {
        try {
            // A null value yields 0 without parsing, and unparsable text also yields 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
