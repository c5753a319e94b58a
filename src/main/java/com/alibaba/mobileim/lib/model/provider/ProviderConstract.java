/*
 * Each table hands the provider DAOs of this shape: its name, its create SQL, its content uri, its
 * MIME type, whether it addresses one row by id, and a hook that creates the table.
 */
package com.alibaba.mobileim.lib.model.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Contract of a table served by WXProvider: each table supplies DAOs that name it and create it.
 */
public interface ProviderConstract {

    interface ConstractDao {
        // the create statement of the table
        String getDBSQL();

        String getTableName();

        Uri getContentUri();

        // true if the DAO addresses one row by id (uri "table/#/user")
        boolean isIDDao();

        // MIME type of the uri
        String getType();

        void createTable(SQLiteDatabase db);
    }
}
