package com.alibaba.mobileim.lib.model.message;

/**
 * Marks a message that can carry audio.
 */
public interface IAudioMessage {
}
