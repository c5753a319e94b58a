/*
 * Adds the play length and the played flag to the downloadable file body. The flag is a ReadState,
 * init or read, which setHasRead replaces.
 */
package com.alibaba.mobileim.conversation;

/**
 * Body of an audio message; the read state tells whether it was played.
 */
public abstract class YWAudioMessageBody extends YWFileMessageBody {

    private static final long serialVersionUID = 1L;

    // Play length of the audio.
    public abstract int getPlayTime();

    public abstract YWMessageType.ReadState getHasRead();

    public abstract void setHasRead(YWMessageType.ReadState state);
}
