/*
 * Lets a host add its own view types to the chat list for custom messages.
 */
package com.alibaba.mobileim.ui.chat;

import android.app.Activity;
import android.view.View;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;

import java.util.List;

/**
 * Shows the custom messages of the chat in views of the host's own. The chat adapter hands it its
 * activity, messages and listeners, asks it for the view type of each custom message and lets it
 * make and fill the views of its types.
 */
public interface ChattingCustomMsgHandler {

    /**
     * Gives the handler the activity, the message list and the click listeners the chat uses for
     * its own views.
     */
    void init(Activity context, List<YWMessage> messages, View.OnLongClickListener contentLongClickListener,
            View.OnClickListener headClickListener);

    /** How many view types the handler adds to the chat list. */
    int getViewTypeCount();

    /** The view type of a custom message. */
    int getItemViewType(YWMessage message);

    /**
     * Tells whether a view type belongs to this handler, so the chat knows which rows to hand
     * over.
     */
    boolean isCustomViewType(int viewType);

    /**
     * Makes a new view for one of the handler's own view types.
     */
    View createConvertView(int viewType);

    /** Fills convertView with the message at position; false when it could not. */
    boolean handleCustomView(View convertView, int position, ContactHeadLoadHelper headLoadHelper, int viewType);
}
