package com.alibaba.mobileim.ui.common.clipboard;

import android.view.View;

/**
 * Inserts the clipboard's text into the edit text v itself (with its smileys shown as pictures),
 * in place of the plain paste.
 */
public interface OnPasteSmilyListener {

    void onPaste(View v);
}
