/*
 * Wraps a single MediaPlayer that is rebuilt on every play call: the previous one is stopped and
 * released first, then the saved stream type and completion listener are applied and the file is
 * prepared synchronously before starting. The stream type and listener therefore take effect only
 * for clips played after they are set. setInCallMode changes the mode and speakerphone of the
 * system AudioManager, not of this player.
 */
package com.alibaba.mobileim.kit.common;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.alibaba.mobileim.channel.util.WxLog;

import java.io.IOException;

/**
 * Plays the audio messages of a chat, one at a time, through the speaker or the earpiece.
 */
public class ChattingPlayer {

    private static final String TAG = "ChattingPlayer";
    /**
     * The earpiece stream; the unknown type leaves the player on its default stream.
     */
    public static final int EAR_MODE_AUDIO_STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;
    public static final int UNKNOWN_AUDIO_STREAM_TYPE = -1;

    private MediaPlayer mPlayer;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    /**
     * Starts as UNKNOWN, so a new player keeps its default stream until setAudioStreamType is
     * given a real type.
     */
    private int mAudioStreamType = UNKNOWN_AUDIO_STREAM_TYPE;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setAudioStreamType(int audioStreamType) {
        mAudioStreamType = audioStreamType;
    }

    /**
     * In call mode the sound goes to the earpiece, otherwise to the speaker.
     */
    public void setInCallMode(Activity activity, boolean inCallMode) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(inCallMode ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(!inCallMode);
    }

    /**
     * Stops what is playing and plays the file at path.
     */
    public void play(String path) {
        recycle();
        mPlayer = new MediaPlayer();
        if (mAudioStreamType != UNKNOWN_AUDIO_STREAM_TYPE) {
            mPlayer.setAudioStreamType(mAudioStreamType);
        }
        mPlayer.setOnCompletionListener(mOnCompletionListener);
        try {
            mPlayer.setDataSource(path);
            // prepare blocks the calling thread until the file is ready; a failing setDataSource
            // or prepare is only logged, leaving mPlayer set but not playing.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            WxLog.w(TAG, e);
        } catch (IllegalStateException e) {
            WxLog.w(TAG, e);
        }
    }

    public boolean isPlaying() {
        try {
            // isPlaying throws IllegalStateException on a player in a bad state; that case is
            // reported as not playing.
            return mPlayer != null && mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    public void recycle() {
        if (mPlayer != null) {
            try {
                // stop throws on a player that never got prepared, e.g. after a failed play;
                // release still runs, so the player is freed either way.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                WxLog.w(TAG, e);
            }
            mPlayer.release();
            // Nulling marks that nothing is held, so a second recycle does nothing and isPlaying
            // returns false.
            mPlayer = null;
        }
    }
}
