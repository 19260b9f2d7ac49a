/*
 * Stores events from the site's JSON events API in the event table and serves them as a list or as
 * single rows by id. A sync of the list URI, once its last sync is older than SYNC_OFFSET,
 * downloads the array. The base class then replaces the whole table with the parsed entries.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.handler.model.Event;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.util.HashSet;
import java.util.Set;

public class EventHandler extends AbstractJsonDbHandler {
    private static final String TABLE = "event";
    public static final EventHandler Handler = new EventHandler();
	private static final int EVENT = 301;
	private static final int EVENT_ID = 302;

	private EventHandler() {
		super(TABLE);
	}

    @Override
    protected void initUriMatcher(UriMatcher matcher) {
        matcher.addURI(AUTHORITY, TABLE, EVENT);
        matcher.addURI(AUTHORITY, TABLE + "/*", EVENT_ID);
    }

    public interface Column extends BaseColumns {
		String TITLE = "title";
		String DESCRIPTION = "description";
		String START = "date";
		String END = "end";
		String LOCATION = "location";
	}

	@Override
	public String getType(Uri uri, int match) {
		if (match == EVENT) {
			return mCursorListType;
		} else if (match == EVENT_ID) {
			return mCursorItemType;
		}
		// Unsupported
		return null;
	}

	@Override
	public void onUpgradeFrom(SQLiteDatabase db, int oldVersion) {
		// Schemas older than version 7 are dropped and recreated rather than migrated, which
		// discards stored events.
		if (oldVersion < 7) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreateDb(db);
		}
	}

	@Override
	public void onCreateDb(SQLiteDatabase db) {
		// START is stored in a column named date; title and description default to empty text,
		// while both timestamps must be supplied.
		db.execSQL("CREATE TABLE "
				+ TABLE
				+ " ("
				+ BaseColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Column.TITLE
				+ " VARCHAR(255) NOT NULL DEFAULT '', "
				+ Column.DESCRIPTION
				+ " TEXT NOT NULL DEFAULT '', "
				+ Column.START
				+ " DATETIME NOT NULL, "
				+ Column.END
				+ " DATETIME NOT NULL, "
				+ Column.LOCATION
				+ " VARCHAR(255)" + ")");
	}

	@Override
	public SelectionBuilder select(Uri uri, int match,
			SelectionBuilder builder) {
		final SelectionBuilder res;
		if (match == EVENT) {
			res = builder.table(TABLE);
		} else if (match == EVENT_ID) {
			res = builder.table(TABLE)
					.where(BaseColumns._ID + "=?", getItemId(uri));
		} else {
			// Unmatched codes yield null rather than a builder.
			res = null;
		}
		return res;
	}

    @Override
    protected ContentValues parseJsonEntry(JsonReader reader, Gson gson) {
        Event event = gson.fromJson(reader, Event.class);

        // No _ID is put, so AUTOINCREMENT gives every row a fresh id on each sync, since the table
        // is emptied before inserting.
        ContentValues values = new ContentValues(5);
        values.put(Column.TITLE, event.title);
        values.put(Column.DESCRIPTION, event.description);
        values.put(Column.LOCATION, event.location);
        // Timestamps arrive in seconds; the long literal makes the product long, e.g. 3600 becomes
        // 3,600,000 ms, without int overflow for large values.
        values.put(Column.START, DateUtil.serializeToSQLTimestamp(event.eventStart * 1000L));
        values.put(Column.END, DateUtil.serializeToSQLTimestamp(event.eventEnd * 1000L));
        return values;
    }

    @Override
    protected Set<String> getURLsToSync(Context context, Uri uri, int match) {
        String url = context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.apiEvents);
        // Only the list URI can trigger a fetch; item URIs and recent syncs return null, which
        // triggerSync treats as nothing to do.
        if (match == EVENT
                && Database.getInstance(context).wasLastSyncBefore(url, AbstractHandler.SYNC_OFFSET)) {
            HashSet<String> out = new HashSet<String>();
            out.add(url);
            return out;
        } else {
            return null;
        }
    }
}
