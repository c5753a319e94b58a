/*
 * Sends the paste menu item through up to two listeners set by the owner; either may be null, and
 * the other menu items are left to EditText.
 */
package com.alibaba.mobileim.ui.common.clipboard;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText whose paste goes first to its paste listener (a pasted picture path becomes the
 * picture), then to its smiley paste listener, which inserts the text itself; without them the
 * text is pasted as usual.
 */
public class ClipboardEditText extends EditText {

    private OnPasteListener mOnPasteListener;
    private OnPasteSmilyListener mOnPasteSmilyListener;

    public ClipboardEditText(Context context) {
        super(context);
    }

    public ClipboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipboardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPasteListener(OnPasteListener listener) {
        mOnPasteListener = listener;
    }

    public void setOnPasteSmilyListener(OnPasteSmilyListener listener) {
        mOnPasteSmilyListener = listener;
    }

    /**
     * Only the paste item is intercepted; returning true tells the menu the item was handled, so
     * the default paste does not run.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            if (mOnPasteListener != null) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // An empty clipboard gives null, which skips the picture check but still lets the
                // smiley listener paste.
                CharSequence text = clipboard.hasText() ? clipboard.getText() : null;
                if (text != null && mOnPasteListener.onPaste(getContext(), text.toString())) {
                    return true;
                }
            }
            if (mOnPasteSmilyListener != null) {
                // Once set, the smiley listener always takes over whatever the picture listener
                // declined, so the default paste is then never used for the paste item.
                mOnPasteSmilyListener.onPaste(this);
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }
}
