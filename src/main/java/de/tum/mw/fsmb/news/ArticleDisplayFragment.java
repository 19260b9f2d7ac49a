/*
 * Loads one article or event from the content URI in an intent and shows its title, date line and
 * HTML body. The host calls updateContent, which stores the intent and starts loader 0.
 * onCreateLoader reads the URI from it, and onLoadFinished fills the WebView, card and action bar.
 * For an event with a parsed date it turns on the options menu, whose add-event item opens a
 * calendar edit screen.
 */
package de.tum.mw.fsmb.news;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArticleDisplayFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String ARG_EVENT = "event";

	/**
	 * Set by updateContent; onCreateLoader and isEvent read it, so updateContent must run before
	 * the loader is created.
	 */
	private Intent mIntent;
	/**
	 * Stays null if the timestamp cannot be parsed; the event menu is enabled only when it is set,
	 * so onOptionsItemSelected can read it.
	 */
	private Date mDate;
	private String mTitle, mContent;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Options menu (event) is enabled once an event has been loaded
		setHasOptionsMenu(false);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.event, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.addEvent) {
			// create event, if the user clicked the event icon
			long timestamp = mDate.getTime();
			// Html.fromHtml(...).toString() strips the markup so the calendar receives plain text.
			String desc = Html.fromHtml(mContent).toString();
			Intent cal = new Intent(Intent.ACTION_EDIT);
			cal.setType("vnd.android.cursor.item/event");
			cal.putExtra("title", mTitle);
			cal.putExtra("description", desc);
			cal.putExtra("beginTime", timestamp);
			// A one-hour slot: a begin of 18:00 gives an end of 19:00.
			cal.putExtra("endTime", timestamp + DateUtils.HOUR_IN_MILLIS);
			startActivity(cal);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_article_display, null);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		WebView wv = (WebView) view.findViewById(R.id.content);
		WebSettings ws = wv.getSettings();
		// UTF-8 matches the encoding onLoadFinished passes along with the HTML.
		ws.setDefaultTextEncodingName("utf-8");
		ws.setDefaultFontSize(18);
		wv.setBackgroundColor(Color.TRANSPARENT);
	}

	public void updateContent(Intent intent) {
		mIntent = intent;
		getLoaderManager().initLoader(0, null, this);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), mIntent.getData(),
				new String[] { "title",
						"description",
						"date" }, null, null, null);
	}

	private boolean isEvent() {
		return mIntent.getBooleanExtra(ARG_EVENT, false);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

		// An empty cursor leaves the view unchanged.
		if (c.moveToFirst()) {
			String dateString;
			mContent = c.getString(c
					.getColumnIndex("description"));
			mTitle = c.getString(c
					.getColumnIndex("title"));
			dateString = c.getString(c
					.getColumnIndex("date"));
			// On a parse failure mDate keeps its previous value and dateString stays the raw
			// stored text, which then appears in the subtitle.
			try {
				mDate = DateUtil.parseSQLTimestamp(dateString);
				SimpleDateFormat eventDateFormat = new SimpleDateFormat(
						"dd. MMM yyyy");
				dateString = eventDateFormat.format(mDate);
			} catch (ParseException e) {
				// Thrown if the database contains no parsable timestamp
			}

			WebView wv = (WebView) getView().findViewById(R.id.content);
			// The content is HTML, so it goes to the WebView as UTF-8 text/html, as it is: loadData
			// would read '%' and '#' in it as URL encoding.
			wv.loadDataWithBaseURL(null, mContent, "text/html", "UTF-8", null);
			wv.setBackgroundColor(Color.TRANSPARENT); // avoid white
			// background

			// action bar
			((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(
					mTitle);

			// card title
			((TextView) getView().findViewById(R.id.title)).setText(mTitle);

			// card subtitle
			int verbRessourceId = isEvent() ? R.string.descEventOn
					: R.string.descArticleWritten;
			((TextView) getView().findViewById(R.id.date)).setText(getString(
					verbRessourceId)
					+ dateString);

			// The calendar entry needs mDate, so an event whose date did not parse gets no menu.
			if (isEvent() && mDate != null) {
				setHasOptionsMenu(true);
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setTitle(R.string.titleEvent);
			}

		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Not used
	}
}
