/*
 * Keeps two RSS feeds, the feed and the events, in one c2 table and tells them apart by the
 * category column. URIs select all rows, either category, or one row by id. Sync URLs are chosen
 * per category, and after a download selectForDeleteStatement removes only that category's rows
 * before the new items are inserted. Each item's guid provides the row id.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.util.HashSet;

public class C2Handler extends AbstractRssXmlDbHandler {
    private static final String TABLE = "c2";
	private static final String SYNC_URL_FEED = "http://www.c2.tum.de/index.php?option=com_content&view=category&id=12&format=feed&type=rss";
	private static final String SYNC_URL_EVENTS = "http://www.c2.tum.de/index.php?option=com_content&view=category&id=2&format=feed&type=rss";
	/**
	 * Singleton; with the private constructor, all callers share this instance and its URI
	 * matcher.
	 */
	public static final C2Handler Handler = new C2Handler();
	public static final Uri FEED_URI = BASE_URI.buildUpon().appendPath("c2").appendPath("feed").build();
	public static final Uri EVENT_URI = BASE_URI.buildUpon().appendPath("c2").appendPath("event").build();
	private static final int C2 = 201;
	private static final int C2_FEED = 202;
	private static final int C2_EVENT = 203;
    private static final int C2_ID = 204;

	private C2Handler() {
		super(TABLE);
	}

    @Override
    protected void initUriMatcher(UriMatcher matcher) {
        matcher.addURI(AUTHORITY, TABLE, C2);
        matcher.addURI(AUTHORITY, TABLE + "/feed", C2_FEED);
        matcher.addURI(AUTHORITY, TABLE + "/event", C2_EVENT);
        // The literal feed and event paths are added ahead of the wildcard so they keep their own
        // codes; any other single segment is treated as a row id.
        matcher.addURI(AUTHORITY, TABLE + "/*", C2_ID);
    }

	@Override
	public String getType(Uri uri, int match) {
		switch (match) {
			case C2:
			case C2_FEED:
			case C2_EVENT:
				return mCursorListType;
			case C2_ID:
				return mCursorItemType;
			default:
				// Unsupported
				return null;
		}
	}

	public interface Column extends BaseColumns {
		String LINK = "link";
		String TITLE = "title";
		String DESCRIPTION = "description";
		String DATE = "date";
		String AUTHOR = "author";
		String CATEGORY = "category";
	}

	@Override
	public void onCreateDb(SQLiteDatabase db) {
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY,%s VARCHAR(255),%s VARCHAR(255),%s TEXT,%s DATETIME,%s VARCHAR(255),%s CHAR(32))",
				TABLE, BaseColumns._ID, Column.LINK, Column.TITLE, Column.DESCRIPTION, Column.DATE, Column.AUTHOR, Column.CATEGORY));
	}

	@Override
	protected SelectionBuilder select(Uri uri, int match,
			SelectionBuilder builder) {

		builder.table(TABLE);
        if (match == C2_ID)
        {
            // The id segment is bound as an argument rather than pasted into the SQL.
            builder.where(BaseColumns._ID + "=?", getItemId(uri));
        } else if (match == C2_EVENT)
        {
            // Category literals must equal the category text stored from the feed exactly, e.g.
            // 'Events' and not 'events'.
            builder.where(Column.CATEGORY + "='Events'");
        } else if (match == C2_FEED)
        {
            builder.where(Column.CATEGORY + "='Feed'");
        }

		return builder;
	}

	@Override
	protected void addRssEntryBuilderValue(ContentValues values, String name, String text) {
        if (Column.LINK.equals(name)) {
            values.put(Column.LINK, text);
        } else if ("guid".equals(name)) {
            Uri guid = Uri.parse(text);
            // For a guid whose id parameter is "57:news-alias", the part before the colon, "57",
            // becomes the primary key, so an item whose guid does not change keeps its id across
            // syncs.
            String id = guid.getQueryParameter("id").split(":")[0];
            values.put(BaseColumns._ID, id);
        } else if (Column.TITLE.equals(name)) {
            values.put(Column.TITLE, text);
        } else if (Column.DESCRIPTION.equals(name)) {
            values.put(Column.DESCRIPTION, text);
        } else if (Column.AUTHOR.equals(name)) {
            values.put(Column.AUTHOR, text);
        } else if (Column.CATEGORY.equals(name)) {
            values.put(Column.CATEGORY, text);
        } else if ("pubDate".equals(name)) {
            // pubDate text is converted by DateUtil before storage, so the DATETIME column holds
            // the SQLite format.
            values.put(Column.DATE, DateUtil.fromRssToSQLiteDateFormat(text));
        }
	}

    @Override
    protected void selectForDeleteStatement(SelectionBuilder builder, String url) {
        if (SYNC_URL_FEED.equals(url)) {
            // select reads the uri only for item matches, so a null uri is not read here; any URL
            // other than the feed clears the Events rows.
            select(null, C2_FEED, builder);
        } else {
            select(null, C2_EVENT, builder);
        }
    }

    @Override
    protected HashSet<String> getURLsToSync(Context context, Uri uri, int match) {
        HashSet<String> out = new HashSet<String>();
        // At most one URL is returned, and only for the feed or event URIs whose last sync is
        // older than SYNC_OFFSET; the plain table and item URIs yield an empty set, which
        // triggerSync ignores.
        if (match == C2_FEED
                && Database.getInstance(context).wasLastSyncBefore(SYNC_URL_FEED, AbstractHandler.SYNC_OFFSET))
        {
            out.add(SYNC_URL_FEED);
        } else if (match == C2_EVENT
                && Database.getInstance(context).wasLastSyncBefore(SYNC_URL_EVENTS, AbstractHandler.SYNC_OFFSET))
        {
            out.add(SYNC_URL_EVENTS);
        }
        return out;
    }

}
