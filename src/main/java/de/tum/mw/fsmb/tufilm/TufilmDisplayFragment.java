/*
 * Shows one film entry on a pager page. The fragment loads a single row by the id in its
 * arguments, fills the title, description, date and image when the row arrives, and keeps the
 * YouTube id, title, link and time in fields. The three buttons read those fields, so they act on
 * whatever the last finished load stored. If the row is missing, the hosting activity is finished.
 * Both argument keys must be set before onCreate, as TufilmPagerAdapter does.
 */
package de.tum.mw.fsmb.tufilm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.TufilmHandler;
import de.tum.mw.fsmb.util.BackgroundHack;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.DateView;

import java.text.ParseException;
import java.util.Date;

public class TufilmDisplayFragment extends Fragment
		implements LoaderManager.LoaderCallbacks<Cursor>, TufilmHandler.Column, View.OnClickListener {

	private static final String TAG = "TufilmDisplayFragment";

	/**
	 * ARG_LOADER_ID holds an int passed to initLoader, and ARG_ID holds the long row id used to
	 * build the item URI.
	 */
	public static final String ARG_LOADER_ID = "loader_id";
	public static final String ARG_ID = "id";

	/**
	 * Copied from the cursor in onLoadFinished and read by the click handlers; they stay null or
	 * zero until the first load finishes.
	 */
	private String mYoutubeId;
	private String mTitle;
	private Uri mLink;
	private long mTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the load under the id the adapter passed in. onCreateLoader ignores the id and
		// bundle it receives and reads the row id from the arguments instead.
		getLoaderManager().initLoader(getArguments().getInt(ARG_LOADER_ID), null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_tufilm_display, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.youtube).setOnClickListener(this);
		view.findViewById(R.id.calendar).setOnClickListener(this);
		view.findViewById(R.id.web).setOnClickListener(this);

		// Converts 4 dp to whole pixels, rounding half up: at density 1.5 this gives 6.5, which
		// the cast turns into 6.
		int padding = (int) (getResources().getDisplayMetrics().density * 4 + 0.5f);

		// The background has no top border and a gray band of padding height at the bottom. The
		// doubled bottom padding below leaves one padding of stripes above that band, matching the
		// other three sides.
		view.findViewById(R.id.image).setBackgroundDrawable(
				BackgroundHack.getStripedBackgroundWithBorder(
						getResources(), false, 0, padding));
		view.findViewById(R.id.image).setPadding(padding, padding, padding, padding * 2);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries only the row under ARG_ID; the projection lists the columns onLoadFinished later
		// looks up by name.
		return new CursorLoader(getActivity(), TufilmHandler.Handler.getItemUri(getArguments().getLong(ARG_ID)),
				new String[]{"_id", "title", "description", "date", "youtube", "link"}, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// With no row for this id, the activity is finished instead of showing an empty page.
		// getActivity is null once the fragment is detached.
		if (data == null || !data.moveToFirst()) {
			if (getActivity() != null) {
				getActivity().finish();
			}
		} else {
			mYoutubeId = data.getString(data.getColumnIndex("youtube"));
			mTitle = data.getString(data.getColumnIndex("title"));
			mLink = Uri.parse(data.getString(data.getColumnIndex("link")));

			// Date might fail.
			try {
				// An unparsable date falls back to 0, the epoch instant, which the date view and
				// the calendar event then use.
				mTime = DateUtil.convertSQLTimestampToMilliseconds(data.getString(data.getColumnIndex("date")));
			} catch (ParseException e) {
				mTime = 0;
			}

			// The fields are set first so the buttons work even without a view; the widgets are
			// filled only when a view exists.
			if (getView() != null) {
				((TextView) getView().findViewById(R.id.tufilmTitle)).setText(mTitle);

				// Want to show text, but not the weird XML stuff:
				if (data.getString(data.getColumnIndex("description")) != null) {
					((TextView) getView().findViewById(R.id.description))
							.setText(Html.fromHtml(data.getString(data.getColumnIndex("description"))));
				}

				((DateView) getView().findViewById(R.id.date)).setDate(new Date(mTime));
				((ImageView) getView().findViewById(R.id.image))
						.setImageURI(TufilmHandler.getImageUri(data.getString(data.getColumnIndex("_id"))));
			}
		}
	}

	/**
	 * The cursor is never kept by this fragment, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing to do here really..
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id to the three buttons wired in onViewCreated; any other id is
		// ignored.
		if (v.getId() == R.id.youtube) {
			showYoutube();
		} else if (v.getId() == R.id.calendar) {
			addEvent();
		} else if (v.getId() == R.id.web) {
			showWeb();
		}
	}

	/**
	 * Open the calendar to create an event for this show, prefilled with its title and a three hour slot.
	 */
	public void addEvent() {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", getString(R.string.descTufilmCalendarPrefix) + mTitle);
		// Times are milliseconds since the epoch; the end lies 10,800,000 ms after the start.
		intent.putExtra("beginTime", mTime);
		intent.putExtra("endTime", mTime + 3 * DateUtils.HOUR_IN_MILLIS);

		startActivity(intent);
	}

	/**
	 * Open a browser to show more information about the item.
	 */
	public void showWeb() {
		Intent intent = new Intent(Intent.ACTION_VIEW, mLink);
		startActivity(intent);
	}

	/**
	 * Try to show the video this item is linked to in a YouTube app, else in a browser.
	 */
	public void showYoutube() {
		// The vnd.youtube scheme is tried first; when no activity handles it,
		// ActivityNotFoundException leads to the web watch URL with the same id.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mYoutubeId));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + mYoutubeId)));
		}
	}

}
