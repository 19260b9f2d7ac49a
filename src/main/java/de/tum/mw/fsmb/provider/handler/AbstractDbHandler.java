/*
 * Maps content-provider insert, delete, update and query calls onto a SQLite table through a
 * SelectionBuilder that each subclass prepares in select from the URI and match code. Every
 * operation starts from a fresh builder and lets select set the table and any URI-derived filter.
 * Delete, update and query then add the caller's selection on top before running against the
 * shared Database instance. Only query opens the readable database; the others use the writable
 * one.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.util.SelectionBuilder;

public abstract class AbstractDbHandler extends AbstractHandler {
    AbstractDbHandler(String identifier) {
        super(identifier);
    }

    /**
     * Empty hooks; database-backed subclasses override them to create or migrate their own tables.
     */
    public void onCreateDb(SQLiteDatabase db) {}

    public void onUpgradeFrom(SQLiteDatabase db, int oldVersion) {}

    protected abstract SelectionBuilder select(Uri uri, int match, SelectionBuilder builder);

    public Uri insert(Context context, Uri uri, int match, ContentValues values) {
        SelectionBuilder builder = select(uri, match, new SelectionBuilder());
        // The row id returned by the builder's insert becomes a content URI under this handler,
        // e.g. id 42 gives a path ending in /42; the values are inserted without any
        // caller-supplied where clause.
        return getItemUri(builder.insert(getDb(context), values));
    }

    public int delete(Context context, Uri uri, int match, String selection, String[] selectionArgs) {
        SelectionBuilder builder = select(uri, match, new SelectionBuilder());
        return builder.where(selection, selectionArgs).delete(getDb(context));
    }

    public int update(Context context, Uri uri, int match, ContentValues values, String selection, String[] selectionArgs) {
        SelectionBuilder builder = select(uri, match, new SelectionBuilder());
        return builder.where(selection, selectionArgs).update(getDb(context), values);
    }

    public Cursor query(Context context, Uri uri, int match, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SelectionBuilder builder = select(uri, match, new SelectionBuilder());
        return builder.where(selection, selectionArgs).query(getDb(context, true), projection, sortOrder);
    }

    SQLiteDatabase getDb(Context context, boolean readOnly) {
        return readOnly ? Database.getInstance(context).getReadableDatabase() : Database.getInstance(context).getWritableDatabase();
    }

    SQLiteDatabase getDb(Context context) {
        return getDb(context, false);
    }
}
