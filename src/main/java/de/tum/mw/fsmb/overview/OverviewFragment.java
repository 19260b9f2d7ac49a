/*
 * Shows a list of departures read through a CursorLoader from the departures handler's base URI,
 * and keeps it fresh while the fragment is resumed. A self-reposting Runnable on a main-thread
 * Handler reloads every two minutes. Each run shows the progress bar, empties the list and
 * restarts the loader, and a tap on the reload target runs it at once. onLoadFinished then binds
 * the new cursor and switches between the list, an empty message and a no-connection message. The
 * adapter and both views come from onViewCreated, and the reload task uses them.
 */
package de.tum.mw.fsmb.overview;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.tum.mw.fsmb.FsmbApplication;
import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.DeparturesHandler;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

public class OverviewFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, DeparturesHandler.Column {

	/** Interval to reload departures. */
	private static final long RELOAD_INTERVAL = 2 * 60 * 1000;

	/** Loader ID. */
	private static final int LOADER_ID = UniqueLoaderIds.obtain();

	/** Handler for repeated departures reloading. */
	private final Handler mHandler = new Handler();

	/** Adapter to show database contents. */
	private SimpleCursorAdapter mAdapter;

	/** Message (no departures, no connection,...). */
	private TextView mMessageView;
	/** Progress bar for departures reloading. */
	private ProgressBar mProgressBar;

	/** Runnable for repeated departures reloading. */
	private final Runnable mReloadTask = new Runnable() {
		@Override
		public void run() {
			// Restarting the loader drops its old data and builds a new loader through
			// onCreateLoader. Reposting itself at the end keeps the periodic chain going until
			// onPause or a click removes it.
			mProgressBar.setVisibility(View.VISIBLE);
			mMessageView.setVisibility(View.GONE);
			// Clear adapter, otherwise listview shows outdated content until
			// update is complete.
			mAdapter.swapCursor(null);
			getLoaderManager().restartLoader(LOADER_ID, null,
					OverviewFragment.this);
			// reload
			mHandler.postDelayed(this, RELOAD_INTERVAL);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The first load is not waited for here: its result arrives in onLoadFinished like every
		// later reload.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first periodic reload comes one full interval after resuming, not at once, so the
		// list shown meanwhile comes from the loader's current data.
		mHandler.postDelayed(mReloadTask, RELOAD_INTERVAL); // first reload
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending task also ends the chain, because the task only reposts itself
		// while it runs.
		mHandler.removeCallbacks(mReloadTask); // no reloading if paused
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_overview, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mMessageView = (TextView) view.findViewById(R.id.message);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

		// Pairs by position: the "destination" column fills R.id.destination and "time" fills
		// R.id.time, so both arrays must keep the same length and order. The adapter starts with
		// no cursor until a load finishes.
		String[] UI_DEPARTURE_COLUMNS = new String[] { "destination", "time" };
		int[] UI_DEPARTURE_VIEW_IDS = new int[] { R.id.destination, R.id.time };
		mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.list_item_departure, null, UI_DEPARTURE_COLUMNS,
				UI_DEPARTURE_VIEW_IDS, 0);
		((ListView) view.findViewById(R.id.departuresList))
				.setAdapter(mAdapter);

		view.findViewById(R.id.reloadClickTarget).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (FsmbApplication.hasNoInternet()) {
							Toast.makeText(getActivity(),
									R.string.msgNoConnectionForDepartures,
									Toast.LENGTH_SHORT).show();
						} else {
							// Cancelling the pending run first stops a second chain from starting,
							// and the two-minute countdown begins again from this click.
							mHandler.removeCallbacks(mReloadTask);
							mHandler.post(mReloadTask); // click causes reload
						}
					}
				});

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection, arguments and sort order ask the provider for all columns
		// and rows in its default order.
		return new CursorLoader(getActivity(),
				DeparturesHandler.Handler.getBaseUri(), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader stays responsible for closing
		// it.
		mAdapter.swapCursor(data); // swapping allows reusing views

		// moveToFirst returns false for an empty cursor, so zero rows take the message branch.
		if (data != null && data.moveToFirst()) {
			mProgressBar.setVisibility(View.GONE);
			mMessageView.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.GONE);
			mMessageView.setVisibility(View.VISIBLE);
			// A count of -1 is read as the no-connection case. A null cursor or zero rows show the
			// no-departures text instead.
			if (data != null && data.getCount() == -1) {
				mMessageView.setText(R.string.msgNoConnectionForDepartures);
			} else {
				mMessageView.setText(R.string.msgNoDepartures);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null unbinds the loader's cursor before it goes away. The fragment then shows
		// the no-departures message.
		onLoadFinished(loader, null);
	}

}
