package de.tum.mw.fsmb.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.tum.mw.fsmb.provider.handler.AbstractDbHandler;
import de.tum.mw.fsmb.provider.handler.AbstractHandler;
import de.tum.mw.fsmb.provider.handler.HandlerRegistry;

/**
 * Database for all handlers. Calls {@link AbstractDbHandler#onCreateDb} when
 * creating the database and {@link AbstractDbHandler#onUpgradeFrom} with
 * the version to upgrade, when upgrading the database. Maintains also the table
 * with last synchronization times.
 */
public class Database extends SQLiteOpenHelper {

	private static final String TAG = "FsmbDatabase";

	/** Name of database file. */
	private static final String DATABASE_NAME = "fsmb.db";
	/** Version of database. Increment if database has to change. */
	private static final int DATABASE_VERSION = 7;

	/** Singleton instance. */
	private static Database sInstance;

	/** Get singleton/reused Database instance. */
	public static Database getInstance(Context context) {
		// The context of the first call is kept for every later getInstance call.
		if (sInstance == null) {
			sInstance = new Database(context);
		}
		return sInstance;
	}

	/** Get new Database instance, which should not be reused. */
	public static Database getNeverReusedInstance(Context context) {
		return new Database(context);
	}

	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each database handler creates its own tables first. _sync is created here because a
		// fresh install never passes through onUpgradeFrom.
		for (AbstractHandler handler : HandlerRegistry.getRegisteredHandlers()) {
			if (handler instanceof AbstractDbHandler)
				((AbstractDbHandler) handler).onCreateDb(db);
		}
		// Table of when sync worked per URL.
		db.execSQL("CREATE TABLE _sync (url VARCHAR(255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)"); //$NON-NLS-1$
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade steps one version at a time. For example, 4 to 7 runs oldV 4, 5 and 6, and
		// each handler and then this class sees every step, so upgrade code must test a single
		// version.
		for (int oldV = oldVersion; oldV < newVersion; oldV++) {
			for (AbstractHandler handler : HandlerRegistry
					.getRegisteredHandlers()) {
				if (handler instanceof AbstractDbHandler)
					((AbstractDbHandler) handler).onUpgradeFrom(db, oldV);
			}
			onUpgradeFrom(db, oldV);
		}
	}

	private void onUpgradeFrom(SQLiteDatabase db, int oldVersion) {
		// Databases of version 4 have no _sync table yet; new installs get it from onCreate.
		if (oldVersion == 4) {
			// Add table of when sync worked per URL.
			db.execSQL("CREATE TABLE _sync (url VARCHAR(255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)"); //$NON-NLS-1$
		}
		// Every later upgrade step empties _sync. Upgrading from 4 first creates the table and
		// then clears it in steps 5 and 6.
		if (oldVersion > 4) {
			// Trigger re-sync of every URL.
			db.execSQL("DELETE FROM _sync");
		}
	}

	/** Removes an existing sync timestamp. */
	public void storeLastSyncNever(String url) {
		getWritableDatabase().delete("_sync", "url = ?", //$NON-NLS-1$ //$NON-NLS-2$
				new String[] { url });
	}

	/** Sets a sync timestamp to now. */
	public void storeLastSyncNow(String url) {
		// The url column is the primary key, so REPLACE keeps one row per URL holding its latest
		// time.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO _sync (url, time) VALUES(?, ?)", //$NON-NLS-1$
				new Object[] { /* url */url, /* time */System.currentTimeMillis() });
	}

	/** Gets a sync timestamp for an URL. */
	long readLastSync(String url) {
		Cursor lastSynccursor = getReadableDatabase().rawQuery(
				"SELECT time FROM _sync WHERE url=?", new String[] { url });//$NON-NLS-1$
		// 0 stands for never synced when no row exists for the URL.
		long lastSyncTime = 0;
		if (lastSynccursor.moveToFirst()) {
			lastSyncTime = lastSynccursor.getLong(0);
		}
		lastSynccursor.close();
		return lastSyncTime;
	}

	/**
	 * Gets whether a last sync for an URL was more than a given time offset ago.
	 * 
	 * @param url
	 *            url to get the last synchronization time for
	 * @param diff
	 *            time offset
	 * @return true if last sync was more than <code>diff</code> time ago or has
	 *         never been
	 */
	public boolean wasLastSyncBefore(String url, long diff) {
		long lastSyncTime = readLastSync(url);
		// A never-synced URL has lastSyncTime 0, so the difference is the full epoch time in ms.
		// That is larger than any realistic diff, so the URL counts as stale.
		return (System.currentTimeMillis() - lastSyncTime) > diff;
	}

}
