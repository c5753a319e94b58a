/*
 * A single-method contract for models that map themselves to database row values.
 */
package com.alibaba.mobileim.lib.model.datamodel;

import android.content.ContentValues;

/**
 * A model that can be written to the database as one row.
 */
public interface IDBModel {

    ContentValues getContentValues();
}
