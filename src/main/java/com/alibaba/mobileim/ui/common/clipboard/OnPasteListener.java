package com.alibaba.mobileim.ui.common.clipboard;

import android.content.Context;

/**
 * Sees a text before it is pasted into a ClipboardEditText; true when it dealt with the paste
 * itself, so that the text is not inserted.
 */
public interface OnPasteListener {

    boolean onPaste(Context context, String text);
}
