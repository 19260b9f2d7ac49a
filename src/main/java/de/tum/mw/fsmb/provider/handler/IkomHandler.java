/*
 * Stores the IKOM blog and student news RSS feeds in one ikom table, told apart by the category
 * column. Blog and news URIs each map to one feed URL in getURLsToSync and to a category filter in
 * select. selectForDeleteStatement reuses those filters, so syncing one feed clears only that
 * feed's rows. addRssEntryBuilderValue maps parsed tags to columns and takes the row id from the
 * guid URL.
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

/**
 * Fetch and store IKOM RSS feeds into a local SQLite table for offline access
 */
public class IkomHandler extends AbstractRssXmlDbHandler {
	public static final IkomHandler Handler = new IkomHandler();
	
	private static final String TABLE = "ikom";
	private static final int IKOM = 401;
	private static final int IKOM_ID = 402;
	private static final int IKOM_BLOG = 403;
	private static final int IKOM_NEWS = 404;

    private static final String SYNC_URL_BLOG = "http://www.ikom.tum.de/blog/rss";
    private static final String SYNC_URL_NEWS = "http://www.ikom.tum.de/rss_students";
	
	/**
	 * These URIs end in blog and news, so they resolve to the IKOM_BLOG and IKOM_NEWS patterns
	 * registered below.
	 */
	public static final Uri BLOG_URI = BASE_URI.buildUpon().appendPath(TABLE).appendPath("blog").build();
	public static final Uri NEWS_URI = BASE_URI.buildUpon().appendPath(TABLE).appendPath("news").build();

	/**
	 * Column names
	 */
    public interface Column extends BaseColumns {
        String LINK = "link";
        String AUTHOR = "author";
        String TITLE = "title";
        String CATEGORY = "category";
        String DESCRIPTION = "description";

        /** ISO 8601 date string */
        String DATE = "date";
    }

	private IkomHandler() {
		super(TABLE);
	}
	
	@Override
	protected void initUriMatcher(UriMatcher matcher) {
		matcher.addURI("de.tum.mw.fsmb.data", TABLE, IKOM);
		// UriMatcher tries sibling patterns in the order they were added. The blog and news paths
		// therefore have to be registered before the wildcard, which would otherwise also take
		// them as item ids.
		matcher.addURI("de.tum.mw.fsmb.data", TABLE + "/blog", IKOM_BLOG);
		matcher.addURI("de.tum.mw.fsmb.data", TABLE + "/news", IKOM_NEWS);
		matcher.addURI("de.tum.mw.fsmb.data", TABLE + "/*", IKOM_ID);
	}
	
	@Override
	public String getType(Uri uri, int match) {
		switch(match) {
            case IKOM:
            case IKOM_NEWS:
            case IKOM_BLOG:
                return mCursorListType;
			case IKOM_ID:
				return mCursorItemType;
			default:
				return null;
		}
	}

	@Override
	public void onCreateDb(SQLiteDatabase db) {
		db.execSQL(String.format(
				"CREATE TABLE %s (%s INTEGER PRIMARY KEY," +
				"%s VARCHAR(255),%s VARCHAR(255),%s TEXT,%s VARCHAR(255),%s VARCHAR(64),%s DATETIME)",
                TABLE, Column._ID, Column.LINK, Column.TITLE, Column.DESCRIPTION,
				Column.AUTHOR, Column.CATEGORY, Column.DATE));
	}
	
	@Override
	protected SelectionBuilder select(Uri uri, int match, SelectionBuilder builder) {
		builder.table(TABLE);

        switch (match) {
            case IKOM_ID:
                builder.where("_id=?", getItemId(uri));
                break;

            case IKOM_BLOG:
                // Both filters compare against literal category texts, so an entry whose category
                // holds other text shows only under the plain ikom URI.
                builder.where("category='IKOM Blog'");
                break;

            case IKOM_NEWS:
                builder.where("category='IKOM - Studentennews'");
                break;
        }
		return builder;
	}

    @Override
    protected void selectForDeleteStatement(SelectionBuilder builder, String parseUrl) {
        // Any URL other than the blog feed is treated as the news feed. select gets a null URI
        // here, and neither category case reads it.
        if (SYNC_URL_BLOG.equals(parseUrl)) {
            select(null, IKOM_BLOG, builder);
        } else {
            select(null, IKOM_NEWS, builder);
        }
    }

    @Override
    protected void addRssEntryBuilderValue(ContentValues builder, String currentTag, String value) {
        if (Column.LINK.equals(currentTag)) {
            builder.put(Column.LINK, value);

        } else if ("guid".equals(currentTag)) {
            // The row id is not autoincremented but taken from a path segment of the guid URL, so
            // an item fetched again keeps the same _id.
            builder.put(Column._ID, getUriSegment(Uri.parse(value), 2));

        } else if (Column.TITLE.equals(currentTag)) {
            builder.put(Column.TITLE, value);

        } else if (Column.DESCRIPTION.equals(currentTag)) {
            builder.put(Column.DESCRIPTION, value);

        } else if (Column.AUTHOR.equals(currentTag)) {
            builder.put(Column.AUTHOR, value);

        } else if (Column.CATEGORY.equals(currentTag)) {
            builder.put(Column.CATEGORY, value);

        } else if ("pubDate".equals(currentTag)) {
            builder.put(Column.DATE, DateUtil.fromRssToSQLiteDateFormat(value));
        }
    }

	@Override
	protected HashSet<String> getURLsToSync(Context context, Uri uri, int match) {
		// An empty set, never null, is returned when nothing is due. This includes the plain list
		// and item URIs, which never start a fetch.
		HashSet<String> requests = new HashSet<String>();
		if (match == IKOM_BLOG && Database.getInstance(context).wasLastSyncBefore(SYNC_URL_BLOG, AbstractHandler.SYNC_OFFSET)) {
			requests.add(SYNC_URL_BLOG);

		} else if (match == IKOM_NEWS && Database.getInstance(context).wasLastSyncBefore(SYNC_URL_NEWS, AbstractHandler.SYNC_OFFSET)) {
			requests.add(SYNC_URL_NEWS);
		}
		return requests;
	}
}
