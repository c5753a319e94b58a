/*
 * Adds to the chat detail view an unread count, audio playback for a message at a list position,
 * and stopping an animation.
 */
package com.alibaba.mobileim.ui.chat.view;

import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;

public interface INormalChattingDetailView extends IChattingDetailView {
	public void setUnReadCount(int unreadCount);
	public void playAudio(final YWMessage message, final View playButton, final int position);
	public void cancelAnimation();
}
