package com.alibaba.mobileim.lib.model.provider;

/**
 * Columns every table of WXProvider has.
 */
public interface WXBaseColumns {
    // row id, the integer primary key
    String _ID = "_id";
}
