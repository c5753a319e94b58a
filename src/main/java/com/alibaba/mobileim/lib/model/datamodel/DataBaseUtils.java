/*
 * Routes insert, replace, update, delete and query calls either to the platform ContentResolver or
 * to a lazily built in-process WXProvider, chosen on each call by
 * WXProvider.isUseSystemProvider(). Each write overload wraps its work in a Runnable and posts it
 * to the Handler from getHandler(), so the caller returns before the write happens and never
 * learns its result. Only the query runs on the calling thread and returns its Cursor. Every
 * target URI is the given content URI plus one path segment: the user id for writes, the table
 * name for queries. Failures are rethrown as RuntimeException when IMChannel.DEBUG is set, and
 * otherwise logged and dropped.
 */
package com.alibaba.mobileim.lib.model.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.HandlerInstance;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.gingko.model.provider.WXProvider;

import java.util.List;

/**
 * <p>
 * Description: 负责异步插入、更新、删除数据库数据。
 * </p>
 */
public class DataBaseUtils {
    private static final String TAG = "DataBaseUtils";
    /**
     * In-process provider used only when the system provider is off, and null until initMyProvider
     * builds it. It is volatile so that the unlocked null check in initMyProvider sees a fully
     * built instance published by another thread.
     */
    private static volatile WXProvider sProvider;

    /**
     * Read at the moment a failure is caught, so changing IMChannel.DEBUG also changes how work
     * that is already queued reports errors.
     */
    private static boolean isDebug() {
        return IMChannel.DEBUG;
    }

    /**
     * Only static helpers live here, so no instances are made.
     */
    private DataBaseUtils() {
    }

    /**
     * Every write is posted here. Runnables posted to one Handler run in the order they were
     * posted, so an insert followed by a delete of the same row keeps that order.
     */
    private static Handler getHandler() {
        return HandlerInstance.getInstance();
    }

    /**
     * Runs the query synchronously on the caller's thread and hands back the Cursor, which the
     * caller must close. It returns null when context is null or, outside debug mode, when the
     * query throws; ContentResolver.query may itself return null too.
     */
    public static Cursor doContentResolverQueryWrapper(Context context, Uri uri,
                                                       String tableName, String[] projection, String selection,
                                                       String[] selectionArgs, String sortOrder) {
        if (context == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            // The table name becomes the last path segment, so a base URI ending in /data with
            // tableName "msg" gives .../data/msg; Uri.withAppendedPath encodes the segment.
            uri = Uri.withAppendedPath(uri, tableName);
            if (WXProvider.isUseSystemProvider()) {
                cursor = context.getContentResolver().query(uri, projection,
                        selection, selectionArgs, sortOrder);
            } else {
                // Must run before sProvider is used, because the field stays null until the first
                // call on the in-process path.
                initMyProvider();
                cursor = sProvider.query(uri, projection, selection,
                        selectionArgs, sortOrder);
            }
        } catch (Exception e) {
            // In debug mode the failure reaches the caller; otherwise it is logged and null is
            // returned.
            if (isDebug()) {
                throw new RuntimeException(e);
            }
            WxLog.w(TAG, e);
        }

        return cursor;
    }


    /**
     * 将dbModel中的数据通过替换方式插入数据库
     *
     */
    public static void replaceValue(final Context context, final Uri contentUri, final String userId, final ContentValues value) {
        // The value is captured by reference, so edits the caller makes after this call but before
        // the runnable runs are included in the write.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // Adds _sqlReplace=true to the caller's own ContentValues object, so the entry
                    // stays in it afterwards. This entry is the only thing that sets replaceValue
                    // apart from the matching insertValue overload.
                    value.put("_sqlReplace", true);
                    if (WXProvider.isUseSystemProvider()) {
                        // The user id is appended as the last path segment, so a content URI
                        // ending in /msg with userId "u1" targets .../msg/u1.
                        context.getContentResolver().insert(
                                Uri.withAppendedPath(contentUri, userId), value);
                    } else {
                        initMyProvider();
                        sProvider.insert(
                                Uri.withAppendedPath(contentUri, userId), value);
                    }
                } catch (Exception e) {
                    // The rethrow happens on the handler's thread, not the caller's, because the
                    // caller has already returned.
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }
            }
        };
        // Returns straight after posting; nothing reports whether the row was written.
        getHandler().post(r);
    }


    /**
     * 将dbModel中的数据通过替换方式插入数据库
     *
     */
    public static void replaceValue(final Context context, final Uri contentUri, final String userId, final IDBModel model) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    // getContentValues() is called when the runnable runs, so the model's state at
                    // that moment is written, not its state at call time.
                    ContentValues contentValues = model.getContentValues();
                    contentValues.put("_sqlReplace", true);
                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().insert(
                                Uri.withAppendedPath(contentUri, userId), contentValues);
                    } else {
                        initMyProvider();
                        sProvider.insert(
                                Uri.withAppendedPath(contentUri, userId), contentValues);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }
            }
        };
        getHandler().post(r);
    }

    /**
     * 将dbModel中的数据通过替换方式插入数据库
     *
     */
    public static void replaceValue(final Context context, final Uri contentUri, final String userId, final ContentValues[] values) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    // A null array fails here with a NullPointerException, which the catch below
                    // handles like any other failure. Every element is flagged before the single
                    // bulkInsert call, so a null element fails the whole batch before anything is
                    // sent.
                    int len = values.length;
                    for (int i = 0; i < len; i++) {
                        ContentValues value = values[i];
                        value.put("_sqlReplace", true);
                    }

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);

                    } else {
                        initMyProvider();
                        sProvider.bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }


    /**
     * 将dbModel中的数据通过替换方式插入数据库
     *
     */
    public static void replaceValue(final Context context, final Uri contentUri, final String userId, final List<IDBModel> models) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    // The array is sized from models.size() and filled in list order. An empty
                    // list gives a zero-length array, which is still passed to bulkInsert.
                    ContentValues[] values = new ContentValues[models.size()];
                    int len = models.size();
                    for (int i = 0; i < len; i++) {
                        IDBModel model = models.get(i);
                        ContentValues contentValues = model.getContentValues();
                        contentValues.put("_sqlReplace", true);
                        values[i] = contentValues;
                    }

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);

                    } else {
                        initMyProvider();
                        sProvider.bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);
                    }


                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }


    /**
     * 批量插入到数据库中
     *
     */
    public static void insertValue(final Context context, final Uri contentUri, final String userId, final ContentValues[] values) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    // Unlike the replaceValue overloads, this adds no _sqlReplace entry; the
                    // values are passed on unchanged.
                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);

                    } else {
                        initMyProvider();
                        sProvider.bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }


    /**
     * 插入到数据库中
     *
     */
    public static void insertValue(final Context context, final Uri contentUri, final String userId, final ContentValues value) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().insert(
                                Uri.withAppendedPath(contentUri, userId), value);

                    } else {
                        initMyProvider();
                        sProvider.insert(
                                Uri.withAppendedPath(contentUri, userId), value);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }

    /**
     * 更新数据库中符合where条件的数据
     *
     */
    public static void updateValue(final Context context, final Uri contentUri, final String userId,
                                   final String where, final String[] selectionArgs, final ContentValues value) {
        // where and selectionArgs go straight to the update, and the count of changed rows is
        // discarded.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().update(
                                Uri.withAppendedPath(contentUri, userId), value, where, selectionArgs);

                    } else {
                        initMyProvider();
                        sProvider.update(
                                Uri.withAppendedPath(contentUri, userId), value, where, selectionArgs);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }

    /**
     * 将dbModel中的数据插入数据库
     *
     */
    public static void insertValue(final Context context, final Uri contentUri, final String userId, final IDBModel model) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().insert(
                                Uri.withAppendedPath(contentUri, userId), model.getContentValues());

                    } else {
                        initMyProvider();
                        sProvider.insert(
                                Uri.withAppendedPath(contentUri, userId), model.getContentValues());
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }

    /**
     * 将dbModel中的数据插入数据库
     *
     */
    public static void insertValue(final Context context, final Uri contentUri, final String userId, final List<? extends IDBModel> models) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // Builds the array the same way as the List replaceValue overload but without
                    // the _sqlReplace entry. The wildcard type lets a list of any IDBModel subtype
                    // be passed.
                    ContentValues[] values = new ContentValues[models.size()];
                    int len = models.size();
                    for (int i = 0; i < len; i++) {
                        IDBModel model = models.get(i);
                        values[i] = model.getContentValues();
                    }

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);

                    } else {
                        initMyProvider();

                        sProvider.bulkInsert(
                                Uri.withAppendedPath(contentUri, userId), values);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }

    /**
     * 将符合where条件的数据更新为dbModel中的数据
     *
     */
    public static void updateValue(final Context context, final Uri contentUri, final String userId,
                                   final String where, final String[] selectionArgs, final IDBModel model) {
        // Every column in the model's ContentValues is written to each matching row.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().update(
                                Uri.withAppendedPath(contentUri, userId), model.getContentValues(), where, selectionArgs);

                    } else {
                        initMyProvider();
                        sProvider.update(
                                Uri.withAppendedPath(contentUri, userId), model.getContentValues(), where, selectionArgs);
                    }

                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }

            }
        };
        getHandler().post(r);
    }

    /**
     * 删除符合where条件的数据
     *
     */
    public static void deleteValue(final Context context, final Uri contentUri, final String userId,
                                   final String where, final String[] selectionArgs) {
        // The count of deleted rows is discarded, like every other write result here.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {

                    if (WXProvider.isUseSystemProvider()) {
                        context.getContentResolver().delete(
                                Uri.withAppendedPath(contentUri, userId), where, selectionArgs);

                    } else {
                        initMyProvider();
                        sProvider.delete(
                                Uri.withAppendedPath(contentUri, userId), where, selectionArgs);
                    }
                } catch (Exception e) {
                    if (isDebug()) {
                        throw new RuntimeException(e);
                    }
                    WxLog.w(TAG, e);
                }
            }
        };
        getHandler().post(r);
    }

    /**
     * Creates the shared in-process provider at most once, using double-checked locking on the
     * class object.
     */
    private static void initMyProvider() {
        // There is nothing to build when the platform resolver is in use.
        if (WXProvider.isUseSystemProvider()) {
            return;
        }
        // Fast path, taken without locking once the provider exists.
        if (sProvider != null) {
            return;
        }
        synchronized (DataBaseUtils.class) {
            // Checked again under the lock, because another thread may have built the provider
            // between the first check and taking the lock.
            if (sProvider == null) {
                WXProvider provider = new WXProvider();
                provider.initProvider();
                // The provider is published only after initProvider() completes, so no thread sees
                // a half-built provider through sProvider. If initProvider throws, the field stays
                // null and the next call tries again, and the exception reaches the caller's catch
                // block.
                sProvider = provider;
            }
        }
    }

}
