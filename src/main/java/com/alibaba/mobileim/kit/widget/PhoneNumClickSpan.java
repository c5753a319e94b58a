/*
 * A clickable span for a phone number in message text. On tap it reads its own text range from the
 * view, builds a tel: uri and starts a dial intent through the chat fragment. Its colour depends
 * on whether the bubble is the sender's own.
 */
package com.alibaba.mobileim.kit.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.alibaba.mobileim.aop.AspectChattingFragment;
import com.alibaba.mobileim.conversation.YWConversation;

/**
 * A phone number in a chat message: a tap opens the dialer with it. In a sent (self) bubble the
 * number is white, otherwise in the link colour.
 */
public class PhoneNumClickSpan extends ClickableSpan {

    private AspectChattingFragment mFragment;
    private YWConversation mConversation;
    private boolean mSelf;

    public PhoneNumClickSpan(AspectChattingFragment fragment, YWConversation conversation, boolean self) {
        mFragment = fragment;
        mConversation = conversation;
        mSelf = self;
    }

    @Override
    public void onClick(View widget) {
        if (!(widget instanceof TextView) || !(((TextView) widget).getText() instanceof Spanned)) {
            return;
        }
        Spanned text = (Spanned) ((TextView) widget).getText();
        // The number is whatever text the span covers at tap time, read from its start and end in
        // the view's text.
        String number = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString();
        try {
            // ACTION_DIAL only fills in the dialer; the user still has to place the call.
            mFragment.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        } catch (ActivityNotFoundException e) {
            // no dialer on this device
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mSelf ? Color.WHITE : ds.linkColor);
        ds.setUnderlineText(true);
    }
}
