/*
 * A template for pastes that may carry a picture path. onPaste does the checks, and subclasses
 * supply only the picture test and the handling. Any false result lets the edit text paste the
 * text normally.
 */
package com.alibaba.mobileim.ui.common.clipboard;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Turns the paste of a picture's path into the picture: when checkImages accepts the pasted text
 * and it names an existing file, processImages gets that file and the text is not inserted.
 */
public abstract class AbstractPasteListener implements OnPasteListener {

    @Override
    public boolean onPaste(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Surrounding spaces and line breaks are dropped before the test, so a copied path that
        // ends in a newline is still recognised.
        String path = text.trim();
        if (!checkImages(path)) {
            return false;
        }
        File file = new File(path);
        // Missing paths and directories fail here, and the text is then pasted as usual.
        if (!file.isFile()) {
            return false;
        }
        processImages(context, file);
        return true;
    }

    /** Whether the text is the path of a picture. */
    protected abstract boolean checkImages(String text);

    protected abstract void processImages(Context context, File file);
}
