/*
 * Lists news articles newest first and decides on a tap where each one opens. It keeps the cursor
 * from the last load so onListItemClick can read the tapped row's description and link.
 */
package de.tum.mw.fsmb.news;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.AbstractDbHandler;
import de.tum.mw.fsmb.provider.handler.FsmbHandler;
import de.tum.mw.fsmb.util.AbstractArticlesListFragment;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

public class FsmbListFragment extends AbstractArticlesListFragment implements
		FsmbHandler.Column {

	/**
	 * Unique ID for Loader
	 */
	private static final int LOADER_ID = UniqueLoaderIds.obtain();

	/**
	 * The same cursor the adapter shows, so list positions map to its rows; set to null when the
	 * loader resets.
	 */
	private Cursor mCursor;

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
	 * android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// description and link are requested for click handling, though the adapter binds neither.
		return new CursorLoader(getActivity(), FsmbHandler.Handler.getBaseUri(),
				new String[] { "_id", "title", "date", "teaser", "description", "link" },
				null, null, "date DESC");
	}

	@Override
	protected AbstractDbHandler getHandler() {
		return FsmbHandler.Handler;
	}

	@Override
	public String getEmptyText() {
		return getActivity().getString(R.string.msgNoFsmbNews);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// news without description are opened in the web browser, the others
		// in the article view
		mCursor.moveToPosition(position);
		String description = mCursor.getString(mCursor
				.getColumnIndex("description"));

		// A null or empty description sends the link to ACTION_VIEW; any other row goes to the
		// base class handling.
		if (TextUtils.isEmpty(description)) {
			String url = mCursor.getString(mCursor
					.getColumnIndex("link"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			startActivity(intent);
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}

	@Override
	protected int getLoaderId() {
		return LOADER_ID;
	}

	@Override
	public SimpleCursorAdapter onCreateAdapter() {
		// Only title, date and teaser are bound; the teaser fills R.id.info1.
		return new SimpleCursorAdapter(getActivity(),
				R.layout.list_item_article, null, new String[] { "title", "date",
						"teaser" },
				new int[] { R.id.title, R.id.date, R.id.info1 }, 0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		mCursor = cursor;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		super.onLoaderReset(loader);
		mCursor = null;
	}
}
