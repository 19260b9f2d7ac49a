/*
 * Keeps the FSMB news RSS feed in the local fsmb table. The URI matcher maps the bare table path
 * to a list code and any one further segment to an item code. getURLsToSync decides whether the
 * feed URL, built from two string resources, is due to be fetched. addRssEntryBuilderValue maps
 * each parsed RSS tag to a column, and select turns a matched URI into a table query. The
 * constructor is private, so Handler is the only instance.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.util.HashSet;

/**
 * Fetch and store the FSMB news feed locally
 */
public class FsmbHandler extends AbstractRssXmlDbHandler {
	public static final FsmbHandler Handler = new FsmbHandler();

    private static final String TABLE = "fsmb";
    private static final int FSMB = 101;
	private static final int FSMB_ID = 102;
	
    private FsmbHandler() {
        super(TABLE);
    }
    
    public interface Column extends BaseColumns {
        String GUID = "guid";
        String LINK = "link";
        String TITLE = "title";
        String TEASER = "teaser";
        String DESCRIPTION = "description";

        /** ISO 8601 date string */
        String DATE = "date";
    }

    @Override
    protected void initUriMatcher(UriMatcher uriMatcher) {
    	uriMatcher.addURI("de.tum.mw.fsmb.data", TABLE, FSMB);
    	// The wildcard matches one path segment of any text, so every fsmb/<x> URI counts as an
    	// item request, and select then filters on _id with that value.
    	uriMatcher.addURI("de.tum.mw.fsmb.data", TABLE + "/*", FSMB_ID);
    }

    @Override
    public String getType(Uri uri, int match) {
        switch (match) {
            case FSMB:
                return mCursorListType;
            case FSMB_ID:
                return mCursorItemType;
            default:
                return null;
        }
    }

    /**
     * Only versions below 7 are handled; from 7 on the table is left untouched. The drop discards
     * cached entries, so they are fetched again.
     */
    @Override
	public void onUpgradeFrom(SQLiteDatabase db, int oldVersion) {
		// Upgrading from a database version below 7:
		// - drop old table
		// - re-create table/data with new columns
		if (oldVersion < 7) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);

            onCreateDb(db);
		}
	}
	
    /**
     * Creates the table that stores the feed entries offline.
     */
    @Override
    public void onCreateDb(SQLiteDatabase db) {
        // UNIQUE(guid) with ON CONFLICT IGNORE keeps the row already stored when a re-sync inserts
        // an entry with the same guid, so a repeated fetch neither duplicates nor overwrites news.
        db.execSQL(String.format(
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s VARCHAR(32) NOT NULL,%s VARCHAR(255),%s VARCHAR(255),%s TEXT,%s TEXT,%s DATETIME, " +
                        "UNIQUE(%s) ON CONFLICT IGNORE)",
                TABLE, Column._ID,
                Column.GUID, Column.LINK, Column.TITLE, Column.DESCRIPTION, Column.TEASER, Column.DATE,
                Column.GUID));
    }
    
	@Override
	public SelectionBuilder select(Uri uri, int match, SelectionBuilder builder) {
		builder.table(TABLE);
        if (match == FSMB_ID) {
			builder.where("_id=?", getItemId(uri));
        }

		return builder;
	}

    @Override
    protected void addRssEntryBuilderValue(ContentValues builder, String currentTagName, String value) {
        if (Column.LINK.equals(currentTagName)) {
            builder.put(Column.LINK, value);

        } else if (Column.GUID.equals(currentTagName)) {
            builder.put(Column.GUID, value);

        } else if (Column.TITLE.equals(currentTagName)) {
            // Only &quot; is unescaped; any other entity stays in the title as received.
            builder.put(Column.TITLE, value.replaceAll("&quot;", "\""));

        } else if (Column.DESCRIPTION.equals(currentTagName)) {
            // The RSS description element is stored as the teaser, while the full content:encoded
            // body below goes into the description column.
            builder.put(Column.TEASER, value);

        } else if ("content:encoded".equals(currentTagName)) {
            builder.put(Column.DESCRIPTION, value);

        } else if ("pubDate".equals(currentTagName)) {
            builder.put(Column.DATE, DateUtil.fromRssToSQLiteDateFormat(value));
        }
    }

	@Override
	protected HashSet<String> getURLsToSync(Context context, Uri uri, int match) {
		// Stays null, meaning nothing to fetch, for item URIs or when the feed was synced within
		// the SYNC_OFFSET threshold.
		HashSet<String> requests = null;
		// Only list requests can trigger a fetch, never item URIs. The same URL string is the key
		// under which the last sync time is checked.
		if (match == FSMB && Database.getInstance(context).wasLastSyncBefore(context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.rssNews), AbstractHandler.SYNC_OFFSET)) {
			requests = new HashSet<String>();
			requests.add(context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.rssNews));
		}
		return requests;
	}
}
