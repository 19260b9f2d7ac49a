/*
 * Base list fragment that feeds a subclass-built SimpleCursorAdapter from a cursor loader and
 * opens a tapped row in ArticleDisplayActivity. onCreate builds the adapter, installs the view
 * binder, sets the adapter on the list and starts the loader under the subclass's id with this
 * fragment as callbacks. onLoadFinished and onLoaderReset swap the cursor into and out of the
 * adapter. A click turns the row id into a URI through the subclass's handler and sends it as the
 * intent data.
 */
package de.tum.mw.fsmb.util;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import de.tum.mw.fsmb.news.ArticleDisplayActivity;
import de.tum.mw.fsmb.provider.handler.AbstractDbHandler;

/**
 * List of a handler's rows, loaded by the subclass's loader. A tapped item opens in
 * ArticleDisplayActivity.
 */
public abstract class AbstractArticlesListFragment extends StyledListFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set once in onCreate; the loader callbacks and the list both use this one adapter.
	 */
	private SimpleCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter must exist before initLoader runs, since initLoader can call onLoadFinished
		// at once when a loader with data already exists, and that callback uses mAdapter.
		mAdapter = onCreateAdapter();
		mAdapter.setViewBinder(getViewBinder());
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(getLoaderId(), null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set here and not in onCreate because the ListFragment's empty view exists only once the
		// view has been created.
		setEmptyText(getEmptyText());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the old cursor when the loader resets, so the list no longer
		// reads from it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent details = new Intent(getActivity(), ArticleDisplayActivity.class);
		// The id is the row id the cursor adapter reports for the clicked row.
		details.setData(getArticleUri(id));
		startActivity(details);
	}

	protected Uri getArticleUri(long id) {
		return getHandler().getItemUri(id);
	}

	/** The rows hold DateViews, so the default binder fills them. */
	protected SimpleCursorAdapter.ViewBinder getViewBinder() {
		return new DateView.Binder();
	}

	public abstract CharSequence getEmptyText();

	protected abstract SimpleCursorAdapter onCreateAdapter();

	protected abstract AbstractDbHandler getHandler();

	protected abstract int getLoaderId();
}
