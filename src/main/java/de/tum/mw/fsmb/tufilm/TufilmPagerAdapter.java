/*
 * Feeds a ViewPager with one TufilmDisplayFragment per upcoming film entry. The constructor starts
 * a loader on the activity for the ids and titles of up to MAX_SHOWS rows. Each finished load
 * replaces the cursor and notifies the pager, so page count, titles and fragments follow the
 * latest cursor. Each page's fragment receives its row id and its own detail loader id.
 */
package de.tum.mw.fsmb.tufilm;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;

import de.tum.mw.fsmb.provider.handler.TufilmHandler;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

public class TufilmPagerAdapter extends FragmentPagerAdapter implements LoaderManager.LoaderCallbacks<Cursor>, TufilmHandler.Column {

    /**
     * Caps the query, and also the count of detail loader ids reserved below; positions run from 0
     * to MAX_SHOWS - 1.
     */
    private static final int MAX_SHOWS = 20;

    private static final int LOADER_BASE_ID = UniqueLoaderIds.obtain();
    private static final int LOADER_DETAIL_BASE_ID = UniqueLoaderIds.obtain(MAX_SHOWS);

    private final Context mContext;
    private Cursor mCursor;

    public TufilmPagerAdapter(ActionBarActivity activity) {
		super(activity.getSupportFragmentManager());
        mContext = activity;
		activity.getSupportLoaderManager().initLoader(LOADER_BASE_ID, null, this);
    }

	@Override
	public Fragment getItem(int position) {
		if (mCursor.moveToPosition(position)) {
			Bundle args = new Bundle(2);
			// Each position gets the base id plus its index, so position 3 gets
			// LOADER_DETAIL_BASE_ID + 3.
			args.putInt(TufilmDisplayFragment.ARG_LOADER_ID, LOADER_DETAIL_BASE_ID + position);
			args.putLong(TufilmDisplayFragment.ARG_ID, mCursor.getInt(mCursor.getColumnIndex("_id")));
			return Fragment.instantiate(mContext, TufilmDisplayFragment.class.getName(), args);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are shifted positions, so position 0 maps to 128. FragmentPagerAdapter reuses the
		// fragment already stored under an id, so a page keeps its fragment while its position
		// stays the same.
		return position + 128;
	}

	@Override
	public int getCount() {
		// Before the first load, or after a reset, the cursor is null: the pager shows no pages,
		// and titles fall back to a dash.
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor.getString(mCursor.getColumnIndex("title"));
		} else {
			return "-";
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Keeps only rows whose date compares at or after SQLite's current date, oldest first.
		// Because date('now') has no time part, entries later today still match.
		return new CursorLoader(mContext, TufilmHandler.Handler.getBaseUri(),
				new String[] {"_id", "title"}, "date>=date('now')", null,
				"date ASC LIMIT " + MAX_SHOWS);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mCursor = data;
		notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursor = null;
		notifyDataSetChanged();
	}

}
