/*
 * Accumulates a table name, an optional GROUP BY and a WHERE clause built from parenthesised
 * pieces joined with AND, with the arguments kept in the order of their placeholders, then passes
 * them to SQLiteDatabase. Each setter returns this so calls chain, and the table must be set
 * before insert, update, delete or query. insert uses only the table and the values and ignores
 * the selection.
 */
package de.tum.mw.fsmb.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects a table, selection clauses joined with AND and their arguments, then runs insert,
 * update, delete or query against it.
 */
public class SelectionBuilder {

	private String mTable;
	private String mGroupBy;
	private final StringBuilder mSelection = new StringBuilder();
	private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * Adds a clause with its arguments; a null or empty selection adds nothing.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		// Example: where("a=?", "1") then where("b=?", "2") gives "(a=?) AND (b=?)" with arguments
		// ["1", "2"].
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// The parentheses keep an OR inside one piece from binding across the AND that joins it to
		// the others.
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null) {
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	public SelectionBuilder groupBy(String groupBy) {
		mGroupBy = groupBy;
		return this;
	}

	private String getSelection() {
		// Null rather than an empty string, so SQLite gets no WHERE clause; update and delete then
		// act on every row of the table.
		return mSelection.length() > 0 ? mSelection.toString() : null;
	}

	private String[] getSelectionArgs() {
		// Always an array, empty when no piece had arguments.
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public long insert(SQLiteDatabase db, ContentValues values) {
		return db.insert(mTable, null, values);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}

	public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
		return db.query(mTable, projection, getSelection(), getSelectionArgs(), mGroupBy, null,
				orderBy);
	}
}
