/*
 * Keeps Mensa data for each supported location in two tables: mensa_meta holds one row per place
 * and day (opening time, link), and mensa_meal holds one row per meal. For a MENSA_DAYS request,
 * getURLsToSync asks for the place's API URL when the last sync is old and fewer than three
 * upcoming days are cached. parseAndApply then reads the whole JSON day array and replaces that
 * place's rows in one transaction. select serves day lists from the meta table and one day's meals
 * from the meal table.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.handler.model.DayMenu;
import de.tum.mw.fsmb.provider.handler.model.Meal;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Download and store the opening times and meals of each <em>supported</em> Mensa.
 *
 * Meals and opening times/metadata are stored in separate tables.
 */
public class MensaHandler extends AbstractJsonDbHandler {
	public static final MensaHandler Handler = new MensaHandler();

    // definitions
	private static final String IDENTIFIER   = "mensa";
    private static final String TABLE_MEAL = "mensa_meal";
    private static final String TABLE_META = "mensa_meta";
    private static final int MENSA = 501;
    private static final int MENSA_DAY = 503;
    private static final int MENSA_DAYS = 504;

    /** Defines which places we support */
    public static enum Location {
        Mensa("Mensa Garching", "422"),
        CafeteriaBoltz("Caf\u00e9teria Boltzmannstr.", "527"),
        CafeteriaMensa("Caf\u00e9teria Mensa Garching", "524");

        public final String mName;
        public final String mId;

        Location(String name, String id) {
            mName = name;
            mId = id;
        }

        public static Location forName(CharSequence name) {
            for (Location p : Location.values()) {
                if (p.mName.equals(name)) {
                    return p;
                }
            }

            return null;
        }

        public static Location forId(CharSequence id) {
            for (Location p : Location.values()) {
                if (p.mId.equals(id)) {
                    return p;
                }
            }

            return null;
        }
    }

	/**
	 * Column names
	 */
    public interface Column extends BaseColumns {
        String META_PLACE = "place";

        /** ISO 8601 date string */
        String META_DATE    = "date";
        String META_OPENING = "opening";
        String META_LINK    = "link";
        
        /** id of the place serving the meal */
        String MEAL_PLACE = "place";

        /** ISO 8601 date string */
        String MEAL_DATE = "date";
        String MEAL_NAME = "name";
        String MEAL_PRICE = "price";

        /** comma separated list with additions */
        String MEAL_ADDITIONS = "additions";
    }

	private MensaHandler() {
		super(IDENTIFIER);
	}

	@Override
	public String getType(Uri uri, int match) {
		switch(match) {
			case MENSA_DAY:
				// A single day's meal list gets its own subtype by suffixing the list type; the
				// bare mensa URI gets no type here.
				return mCursorListType + ".singleDay";
			case MENSA_DAYS:
				return mCursorListType;
			default:
				return null;
		}
	}

	@Override
	protected void initUriMatcher(UriMatcher matcher) {
		matcher.addURI("de.tum.mw.fsmb.data", IDENTIFIER, MENSA);
		matcher.addURI("de.tum.mw.fsmb.data", IDENTIFIER + "/day/#/*", MENSA_DAY);
        matcher.addURI("de.tum.mw.fsmb.data", IDENTIFIER + "/days/#", MENSA_DAYS);
	}
	
	@Override
	public void onUpgradeFrom(SQLiteDatabase db, int oldVersion) {
        // Runs on every upgrade whatever oldVersion is: the mensa table and both current tables
        // are dropped and recreated, so all cached menus are fetched again.
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", IDENTIFIER));

        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_MEAL));

        db.execSQL(String.format("DROP TABLE IF EXISTS %s", TABLE_META));

        onCreateDb(db);
	}
	
    @Override
    public void onCreateDb(SQLiteDatabase db) {
        // UNIQUE(place, date, name) with ON CONFLICT REPLACE makes a second meal of the same name,
        // day and place replace the first instead of failing the insert.
        db.execSQL(String.format(
                "CREATE TABLE %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER NOT NULL, %s DATETIME NOT NULL, %s VARCHAR(255) NOT NULL, %s VARCHAR(255) NOT NULL," +
                        "%s VARCHAR(16) NOT NULL, UNIQUE (%s, %s, %s) ON CONFLICT REPLACE)",
                TABLE_MEAL, Column.MEAL_PLACE, Column.MEAL_DATE, Column.MEAL_NAME, Column.MEAL_ADDITIONS,
                Column.MEAL_PRICE,
                Column.MEAL_PLACE, Column.MEAL_DATE, Column.MEAL_NAME));

        // The meta table holds at most one row per place and day, again replacing on conflict.
        db.execSQL(String.format(
                "CREATE TABLE %s (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER NOT NULL, %s DATETIME NOT NULL, %s VARCHAR(255) NOT NULL, %s VARCHAR(255) NOT NULL," +
                        "UNIQUE (%s, %s) ON CONFLICT REPLACE)",
                TABLE_META, Column.META_PLACE, Column.META_DATE, Column.META_OPENING, Column.META_LINK,
                Column.META_PLACE, Column.META_DATE));
    }

	@Override
	public SelectionBuilder select(Uri uri, int match, SelectionBuilder builder) {
		switch (match) {
			case MENSA:
				builder = builder.table(TABLE_META);
				break;

			case MENSA_DAY:
				builder = builder.table(TABLE_MEAL)
                        .where("place=?", getUriSegment(uri, 2))
                        .where("date=?", getUriSegment(uri, 3));
				break;

			case MENSA_DAYS:
				builder = builder.table(TABLE_META)
                        .where("place=?", getUriSegment(uri, 2))
                        .groupBy(Column.META_DATE);
				break;

			default:
				builder = null;
		}
		
		return builder;
	}

    /**
     * @return in this case we won't support to synchronize a single entry as it is
     * considered following:
     * It doesn't make sense to handle the whole mechanism of parsing a URL to check whether
     * it is for a certain place/date etc. Therefore synchronizing a single entry will
     * throw an exception in this case.
     */
    @Override
    protected ContentValues parseJsonEntry(JsonReader reader, Gson gson) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    protected void parseAndApply(Context context, JsonReader reader, String parseUrl) throws Exception {
        // determine place for this result
        Location location = Location.Mensa;
        // The place is found by rebuilding each location's API URL and comparing it with parseUrl;
        // if none matches, the data is filed under Location.Mensa. For example, CafeteriaBoltz
        // owns fsmbWebsiteUri + apiMensa + "mid/527/".
        for (Location t : Location.values()) {
            String apiUrl = context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.apiMensa) + "mid/" + t.mId + "/";
            if (apiUrl.equals(parseUrl)) {
                location = t;
                break;
            }
        }

        final ArrayList<ContentValues> mealBuilder = new ArrayList<ContentValues>();
        final ArrayList<ContentValues> metaBuilder = new ArrayList<ContentValues>();

        Gson gson = new Gson();
        // The whole array is parsed into memory before the database is touched, so a parse error
        // thrown here leaves this place's stored rows unchanged.
        reader.beginArray();
        while (reader.hasNext()) {
            DayMenu day = gson.fromJson(reader, DayMenu.class);

            ContentValues metaBuild = new ContentValues(4);
            metaBuild.put(Column.META_PLACE, location.mId);
            // day.day is in seconds; multiplying by 1000L gives milliseconds in long arithmetic.
            // The meal rows below use the same value, so meals and meta rows share the date text.
            metaBuild.put(Column.META_DATE, DateUtil.serializeToSQLTimestamp(day.day * 1000L));
            // The opening column is NOT NULL, so a day without an opening time is stored as
            // "geschlossen" (German for closed).
            metaBuild.put(Column.META_OPENING, day.openingTime == null ? "geschlossen" : day.openingTime);
            metaBuild.put(Column.META_LINK, day.link);

            metaBuilder.add(metaBuild);

            for (Meal meal : day.meals) {
                // create a new content for the meal
                ContentValues mealBuild = new ContentValues(5);
                mealBuild.put(Column.MEAL_PLACE, location.mId);
                mealBuild.put(Column.MEAL_DATE, DateUtil.serializeToSQLTimestamp(day.day * 1000L));
                mealBuild.put(Column.MEAL_NAME, meal.name);
                // The price and additions columns are NOT NULL: a missing price becomes an empty
                // string, and the additions are joined with comma and space.
                mealBuild.put(Column.MEAL_PRICE, meal.price == null ? "" : meal.price);
                mealBuild.put(Column.MEAL_ADDITIONS, TextUtils.join(", ", meal.additions));

                mealBuilder.add(mealBuild);
            }
        }
        reader.endArray();

        reader.close();

        // delete related old data for this place and insert new values
        SQLiteDatabase db = getDb(context);
        // Delete and insert run in one transaction. If anything throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back, so this place's old rows stay; the exception
        // is only logged, not rethrown.
        db.beginTransaction();
        try {
            // Only rows of this place are removed; data of other locations stays.
            db.delete(TABLE_META, Column.META_PLACE + "=" + location.mId, null);

            // insert parsed data to meta table
            for (ContentValues mBuild : metaBuilder) {
                db.insert(TABLE_META, null, mBuild);
            }

            db.delete(TABLE_MEAL, Column.MEAL_PLACE + "=" + location.mId, null);

            // insert parsed data to meals table, which are really usually many entries
            for (ContentValues mBuild : mealBuilder) {
                db.insert(TABLE_MEAL, null, mBuild);
            }

            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.e("MENSA", e.getMessage());

        } finally {
            db.endTransaction();
        }
    }

	@Override
	protected HashSet<String> getURLsToSync(Context context, Uri uri, int match) {
		HashSet<String> requests = null;

        switch (match) {
            // Only a place's days list can start a fetch; every other match returns null.
            case MENSA_DAYS:
                // determine last sync time and if the threshold is matched make request
                final Location location = Location.forId(getUriSegment(uri, 2));
                // The URL is built as in parseAndApply, so the place found there matches the one
                // requested here. The URL is also the key for the last sync time.
                final String apiUrl = context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.apiMensa) + "mid/" + location.mId + "/";

                // Within the SYNC_OFFSET threshold no query is made and requests stays null.
                if (Database.getInstance(context).wasLastSyncBefore(apiUrl, AbstractHandler.SYNC_OFFSET)) {
                    // check via database whether entries for the upcoming days already exist
                    // define a set with URLs to synchronize in case we need to fetch data
                    Cursor cursor = Database.getInstance(context).getReadableDatabase().query(true, TABLE_META,
                            new String[] {Column.MEAL_DATE}, Column.MEAL_DATE + ">=date('now') AND " + Column.META_PLACE + "=?",
                            new String[] {location.mId}, null, null, null, "3");

                    requests = new HashSet<String>();

                    // error occurred - try to recover with remote data
                    if (cursor == null) {
                        requests.add(apiUrl);

                    } else {
                        // The query asks for at most three distinct dates from today on, with
                        // date('now') being the current UTC date compared as text. If only today
                        // and tomorrow are cached, the count is 2 and the feed is fetched.
                        // MEAL_DATE and META_DATE both name the date column, so the query fits the
                        // meta table.
                        if (cursor.getCount() < 3) {
                            requests.add(apiUrl);
                        }

                        // close cursor to release resources
                        cursor.close();
                    }
                }
                break;
        }
		// null means nothing to fetch: either another match or a sync within SYNC_OFFSET. An empty
		// set results when three upcoming days are already stored.
		return requests;
	}
	
	public static Uri getDaysSelectUri(Location location) {
		// Produces mensa/days/<id> under BASE_URI, which the MENSA_DAYS pattern matches.
		return Uri.withAppendedPath(BASE_URI, IDENTIFIER + "/days/" + location.mId);
	}
	
	public static Uri getDaySelectUri(String date, String mensaId) {
		// Produces mensa/day/<mensaId>/<date>. The date must be in the same text form as the
		// stored date column for select to find rows.
		return BASE_URI.buildUpon().appendPath(IDENTIFIER).appendPath("day").appendPath(mensaId).appendPath(date).build();
	}

	public static String getMetaValue(Context context, String date, String mensaId, String key) {
		// key is used as the selected column name, so it has to be one of the meta columns. Only
		// the first row for the date and place is read, and null is returned when none exists.
		Cursor cursor = Database.getInstance(context).getReadableDatabase().query(true, TABLE_META, new String[]{key}, Column.META_DATE + "=? AND " + Column.META_PLACE + "=?", new String[]{date, mensaId}, null, null, null, "1");
		String ret = null;
		if(cursor != null && cursor.moveToFirst()){
			ret = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return ret;
	}
}
