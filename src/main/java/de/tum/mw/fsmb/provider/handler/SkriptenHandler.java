package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.handler.model.Event;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Download and store the Skripten entries, each with a title, a description and
 * the period during which it is shown.
 */
public class SkriptenHandler extends AbstractJsonDbHandler {
	/**
	 * The only instance, registered in HandlerRegistry.
	 */
	public static final SkriptenHandler Handler = new SkriptenHandler();

	// definitions
	private static final String TABLE = "skripten";

	private static final int SKRIPTEN = 701;
	private static final int SKRIPTEN_ID = 702;
	
	/** Column names */
	public interface Column extends BaseColumns {
		String TITLE = "title";
		String DESCRIPTION = "description";

		/** specifies starting timestamp (in ISO8601 format) when to show */
		String DATE = "date";

		/** specifies timestamp until the entry should be shown */
		String END = "end";
	}

	private SkriptenHandler() {
		super(TABLE);
	}

	@Override
	public String getType(Uri uri, int match) {
		switch(match){
			case SKRIPTEN:
				return mCursorListType;

			case SKRIPTEN_ID:
				return mCursorItemType;

			default:
				return null;
		}
	}
	
	@Override
	protected void initUriMatcher(UriMatcher matcher) {
		matcher.addURI("de.tum.mw.fsmb.data", TABLE, SKRIPTEN);
		matcher.addURI("de.tum.mw.fsmb.data", TABLE + "/*", SKRIPTEN_ID);
	}

	@Override
	public void onCreateDb(SQLiteDatabase db) {
		// UNIQUE(date) ON CONFLICT REPLACE: of two entries with the same start timestamp, only the
		// one inserted last is kept. end may be NULL because it was added by an upgrade.
		db.execSQL(String.format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT,%s VARCHAR(127),%s TEXT,%s DATETIME NOT NULL,%s DATETIME, UNIQUE(%s) ON CONFLICT REPLACE)", TABLE, Column._ID, Column.TITLE, Column.DESCRIPTION, Column.DATE, Column.END, Column.DATE));
	}
	
	@Override
	public void onUpgradeFrom(SQLiteDatabase db, int oldVersion) {
		// Only a store at exactly version 4 gets the end column here; rows already stored then
		// have a NULL end.
		if (oldVersion == 4) {
			// add additional column "end"
			db.execSQL("ALTER TABLE skripten ADD COLUMN end DATETIME AFTER date");
		}
	}
	
	@Override
	public SelectionBuilder select(Uri uri, int match, SelectionBuilder builder) {
		builder.table(TABLE);
		switch(match){
			case SKRIPTEN:
				// returns all rows (no restriction)
				break;

			case SKRIPTEN_ID:
				// The item id is bound as an argument, not concatenated into the SQL.
				builder.where(Column._ID + "=?", getItemId(uri));
				break;
		}
		return builder;
	}

    /**
     * Parses a single entry of the remote list.
     */
    @Override
    protected ContentValues parseJsonEntry(JsonReader reader, Gson gson) {
        final ContentValues values = new ContentValues(4);

        final Event event = gson.fromJson(reader, Event.class);
        // Start and end arrive in seconds; for example, 3600 s becomes 3,600,000 ms.
        final Date date = new Date(event.eventStart * 1000L);
        final Date end = new Date(event.eventEnd * 1000L);

        // force some description
        if (TextUtils.isEmpty(event.description)) {
            event.description = DateUtil.serializeToHour(date) + " bis "
                    + DateUtil.serializeToHour(end) + " Uhr";
        }

        values.put(Column.TITLE, event.title);
        values.put(Column.DESCRIPTION, event.description);
        values.put(Column.DATE, DateUtil.serializeToSQLTimestamp(date));
        values.put(Column.END, DateUtil.serializeToSQLTimestamp(end));

        return values;
    }

    @Override
    protected Set<String> getURLsToSync(Context context, Uri uri, int match) {
        final HashSet<String> requests = new HashSet<String>();

        String skripteSync = context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.apiSkripten);
        // Only the list URI triggers a sync; otherwise the set stays empty.
        if (match == SKRIPTEN && Database.getInstance(context).wasLastSyncBefore(skripteSync, AbstractHandler.SYNC_OFFSET)) {
            requests.add(skripteSync);
        }

        return requests;
    }

    @Override
    protected void selectForDeleteStatement(SelectionBuilder builder, String parseUrl) {
        // Deletes rows with no end, rows not yet started, and rows already ended, keeping only
        // entries currently shown. The start is compared with the current time, serialized as the
        // stored timestamps are; date('now') is the current UTC date as text, and the comparisons
        // are textual against the stored timestamps.
        builder.table(TABLE)
                .where(String.format("%s IS NULL OR %s > ? OR %s <= date('now')", Column.END, Column.DATE, Column.END),
                        DateUtil.serializeToSQLTimestamp(new Date()));
    }
}
