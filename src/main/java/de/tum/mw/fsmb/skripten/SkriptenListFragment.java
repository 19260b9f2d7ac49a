/*
 * Lists upcoming script sales from the SkriptenHandler provider through a CursorLoader, showing
 * title, date and HTML description per row. The loader keeps only rows whose end has not passed
 * and orders them by start, and the custom view binder replaces the title with a highlighted
 * "open" label while a sale is running. A long press queries the pressed row again and offers a
 * menu item that opens the calendar's edit screen prefilled with the sale's times and plain-text
 * description. The adapter is created in onCreate before the loader starts, so the loader
 * callbacks always have an adapter to swap cursors into.
 */
package de.tum.mw.fsmb.skripten;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.SkriptenHandler;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.DateView;
import de.tum.mw.fsmb.util.StyledListFragment;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

import java.text.ParseException;
import java.util.Date;

public class SkriptenListFragment extends StyledListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SkriptenHandler.Column {
    /**
     * Obtained once when the class is initialized, so every instance of this fragment uses the
     * same loader id.
     */
    private static final int LOADER_ID = UniqueLoaderIds.obtain();

    private SimpleCursorAdapter mAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cursor starts as null and is supplied by onLoadFinished; each listed column is bound
        // to the view at the same position in the id array.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_sale, null,
                new String[] { TITLE, DATE, DESCRIPTION },
                new int[] { R.id.title, R.id.date, R.id.description }, 0);
        mAdapter.setViewBinder(new SkriptenViewBinder());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until the first load finishes with an empty adapter, the list is hidden so a progress
        // state shows instead of the empty text.
        setEmptyText(getText(R.string.msgNoOpeningTimes));
        if(mAdapter.isEmpty())
            setListShownNoAnimation(false);
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        ContentResolver cres = getActivity().getContentResolver();
        // info.id is the row's _ID, because the adapter's cursor includes the _ID column.
        Cursor curs = cres.query(SkriptenHandler.Handler.getItemUri(info.id),
                new String[] { DATE, END, DESCRIPTION }, null, null, null);
        if(curs.moveToFirst()) {
            try {
                long start = DateUtil.convertSQLTimestampToMilliseconds(curs.getString(0));
                long end = DateUtil.convertSQLTimestampToMilliseconds(curs.getString(1));
                // Markup is stripped so the calendar gets plain text.
                String desc = Html.fromHtml(curs.getString(2)).toString();

                // If either timestamp fails to parse, the ParseException skips this block and no
                // menu item is added.
                Intent intent = new Intent(Intent.ACTION_EDIT)
                        .setType("vnd.android.cursor.item/event")
                        .putExtra(CalendarContract.Events.TITLE, getString(R.string.descSkriptenSale))
                        .putExtra(CalendarContract.Events.DESCRIPTION, desc)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);

                MenuItem item = menu.add(R.string.descAddEvent);
                item.setIcon(R.drawable.ic_action_event);
                item.setIntent(intent);
            } catch(ParseException e) {
            }
        }
        // Closed whether or not a row was found or parsing failed.
        curs.close();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items created by onCreateContextMenu carry an intent; anything else goes to the
        // default handling.
        if(item.getIntent()!=null) {
            startActivity(item.getIntent());
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Projection order matters: the view binder reads DATE at index 2 and END at index 4. The
        // filter compares END text with SQLite's date('now'), a date with no time, so a sale
        // ending at any time today still compares greater and stays listed.
        return new CursorLoader(getActivity(),
                SkriptenHandler.Handler.getBaseUri(),
                new String[] {_ID, TITLE, DATE, DESCRIPTION, END},
                END+" >=date('now')", null,
                DATE+" ASC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Shows the list once data exists, ending the hidden state set in onViewCreated.
        mAdapter.swapCursor(data);
        setListShownNoAnimation(true);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the old cursor.
        mAdapter.swapCursor(null);
    }

    private class SkriptenViewBinder extends DateView.Binder {
        private final int mColor;
        private final int mHighlightColor;
        /**
         * Fixed when the binder is built, so the "open" check compares against that moment rather
         * than the time each row is bound.
         */
        private final Date mNow = new Date();

        SkriptenViewBinder() {
            mColor = getResources().getColor(android.R.color.primary_text_light);
            mHighlightColor = getResources().getColor(R.color.highlightSkripten);
        }

        @Override
        public boolean setViewValue(View view, Cursor curs, int col) {
            // The description column holds HTML, so it is rendered rather than shown as raw text.
            if(view.getId()==R.id.description) {
                ((TextView)view).setText(Html.fromHtml(curs.getString(col)));
                return true;
            } else if(view.getId() == R.id.title) {
                // highlight the title while the sale is currently running
                try {
                    // Indices 2 and 4 are DATE and END in the loader's projection, whatever column
                    // is being bound.
                    Date startDate = DateUtil.parseSQLTimestamp(curs.getString(2));
                    Date endDate = DateUtil.parseSQLTimestamp(curs.getString(4));
                    // Both bounds are strict, e.g. a sale from 9:00 to 12:00 is highlighted at
                    // 10:30 but not at exactly 9:00.
                    if(startDate.before(mNow) && endDate.after(mNow)) {
                        ((TextView)view).setText(R.string.descOpen);
                        ((TextView)view).setTextColor(mHighlightColor);
                        ((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
                        // Returning true stops the default binder from overwriting the "open"
                        // label with the title.
                        return true;
                    }
                } catch(ParseException e) {
                }
                ((TextView)view).setTextColor(mColor);
                ((TextView)view).setTypeface(Typeface.DEFAULT);
            }
            // Colour and typeface are reset first because list rows are reused, and a row that was
            // highlighted would otherwise keep bold highlighted text; the default binder then sets
            // the title or date text.
            return super.setViewValue(view, curs, col);
        }
    }
}
