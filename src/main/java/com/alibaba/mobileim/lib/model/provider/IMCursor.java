/*
 * Wraps a query cursor and decodes string values in the columns DataEncryptUtils marks for the
 * cursor's uri; all other getters pass through unchanged.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

/**
 * Cursor of WXProvider that gives the encrypted columns of its table back in plain form.
 */
public class IMCursor extends CursorWrapper {

    private Uri mUri;

    public IMCursor(Cursor cursor, Uri uri) {
        super(cursor);
        mUri = uri;
    }

    @Override
    public String getString(int columnIndex) {
        String value = super.getString(columnIndex);
        // Null values skip the check, so decoding never receives null.
        if (value != null && DataEncryptUtils.shouldEncrypted(mUri, getColumnName(columnIndex))) {
            return DataEncryptUtils.dynamicDecodeString(value);
        }
        return value;
    }
}
