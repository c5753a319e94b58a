/*
 * onTouch turns the button's touch events into calls to startRecord and stopRecord. A non-null
 * mRecorder marks the one recording in progress, so repeated starts and stops are ignored. A
 * main-thread Handler holds the one-minute stop, which every stop path removes again. showDialog
 * inflates the hint from its ViewStub on first use. The reply is told onPrepareMsg when recording
 * begins and stopPrepareMsg when it ends, and it receives the finished audio message through
 * sendMessage.
 */
package com.alibaba.mobileim.ui.chat.widget;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessageChannel;
import com.alibaba.mobileim.fundamental.widget.RecordButton;
import com.alibaba.wxlib.config.StorageConstant;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Voice messages of the reply bar: holding the record button records (AMR) while the record hint
 * shows; letting go sends the recording as an audio message, unless it was shorter than a second
 * or the finger was slid up off the button, which cancels it. A recording stops and is sent at the
 * one-minute limit.
 */
public class ChattingRecordBar implements View.OnTouchListener {

    private static final String TAG = "ChattingRecordBar";
    private static final int MIN_DURATION_MS = 1000;
    private static final int MAX_DURATION_MS = 60 * 1000;
    /**
     * Kind code that this bar passes to both onPrepareMsg and stopPrepareMsg.
     */
    private static final int VOICE_INPUT = 2;

    private final RecordButton mRecordButton;
    private ViewStub mDialogStub;
    private View mDialog;
    private final IChattingReply mReply;
    /**
     * The handler is bound to the main looper, so mMaxDurationReached runs on the UI thread, where
     * stopRecord touches views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null from a successful start until stopRecord takes it, which makes it the "recording"
     * flag.
     */
    private MediaRecorder mRecorder;
    private File mRecordFile;
    private long mStartTime;
    private boolean mCancel;

    /**
     * Posted MAX_DURATION_MS after a successful start. When it fires, it stops and sends as if the
     * finger were lifted.
     */
    private final Runnable mMaxDurationReached = new Runnable() {
        @Override
        public void run() {
            stopRecord(true);
        }
    };

    public ChattingRecordBar(Activity context, RecordButton recordButton, ViewStub dialogStub, IChattingReply reply) {
        mRecordButton = recordButton;
        mDialogStub = dialogStub;
        mReply = reply;
        if (mRecordButton != null) {
            mRecordButton.setOnTouchListener(this);
        }
    }

    /** As above; customDraw draws over the record button. */
    public ChattingRecordBar(Activity context, RecordButton recordButton, ViewStub dialogStub, IChattingReply reply,
            RecordButton.CustomDraw customDraw) {
        this(context, recordButton, dialogStub, reply);
        if (mRecordButton != null) {
            mRecordButton.setCustomDraw(customDraw);
        }
    }

    public void setVisibility(int visibility) {
        if (mRecordButton != null) {
            mRecordButton.setVisibility(visibility);
        }
        // Hiding the bar, for example when switching back to text input, discards a running
        // recording without sending it.
        if (visibility != View.VISIBLE) {
            stopRecord(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            v.setPressed(true);
            mCancel = false;
            startRecord();
            return true;
        case MotionEvent.ACTION_MOVE:
            // sliding up above the button turns the release into a cancel
            mCancel = event.getY() < -v.getHeight();
            return true;
        case MotionEvent.ACTION_UP:
            v.setPressed(false);
            stopRecord(!mCancel);
            return true;
        case MotionEvent.ACTION_CANCEL:
            v.setPressed(false);
            // ACTION_CANCEL, such as when a parent takes the gesture, always discards the
            // recording.
            stopRecord(false);
            return true;
        default:
            return false;
        }
    }

    private void startRecord() {
        // A second ACTION_DOWN while recording keeps the current recording and file.
        if (mRecorder != null) {
            return;
        }
        File folder = new File(StorageConstant.getFilePath());
        // A random UUID name gives each recording its own file in the storage folder.
        mRecordFile = new File(folder, UUID.randomUUID().toString() + ".amr");
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(mRecordFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            WxLog.w(TAG, e);
            recorder.release();
            mRecordFile.delete();
            return;
        } catch (RuntimeException e) {
            WxLog.w(TAG, e);
            recorder.release();
            mRecordFile.delete();
            return;
        }
        // These are set only after start() succeeds, so mStartTime always belongs to a live
        // recorder.
        mRecorder = recorder;
        mStartTime = System.currentTimeMillis();
        mHandler.postDelayed(mMaxDurationReached, MAX_DURATION_MS);
        showDialog(true);
        if (mReply != null) {
            mReply.onPrepareMsg(VOICE_INPUT);
        }
    }

    /** Ends a running recording; it is sent when send is set and it lasted a second at least. */
    private void stopRecord(boolean send) {
        // The timer is removed even when nothing is recording, so a stale post can never stop a
        // later recording.
        mHandler.removeCallbacks(mMaxDurationReached);
        if (mRecorder == null) {
            return;
        }
        MediaRecorder recorder = mRecorder;
        // mRecorder is cleared before stop(), so a re-entrant call (timer, setVisibility, recycle)
        // finds null and returns.
        mRecorder = null;
        long duration = System.currentTimeMillis() - mStartTime;
        boolean recorded = true;
        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid audio was captured. The
            // file is then treated as unusable.
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was written
            recorded = false;
        }
        recorder.release();
        showDialog(false);
        if (mReply != null) {
            mReply.stopPrepareMsg(VOICE_INPUT);
        }
        File file = mRecordFile;
        mRecordFile = null;
        if (send && recorded && duration >= MIN_DURATION_MS && file != null && file.length() > 0) {
            // The cast applies to the min result, then integer division truncates: 2500 ms gives 2
            // seconds, and 61500 ms is capped to 60000, giving 60.
            int seconds = (int) Math.min(MAX_DURATION_MS, duration) / 1000;
            if (mReply != null) {
                mReply.sendMessage(YWMessageChannel.createAudioMessage(file.getAbsolutePath(), seconds,
                        (int) file.length(), "amr"));
            }
        } else if (file != null) {
            // Every recording that is not sent has its file deleted, so only sent files stay on
            // disk.
            file.delete();
        }
    }

    private void showDialog(boolean show) {
        // A ViewStub can inflate only once, so the stub is dropped after inflating and the
        // inflated view is reused.
        if (mDialog == null && show && mDialogStub != null) {
            mDialog = mDialogStub.inflate();
            mDialogStub = null;
        }
        if (mDialog != null) {
            mDialog.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Drops a recording still running, when the chat is left. */
    public void recycle() {
        stopRecord(false);
    }
}
