/*
 * Lists meals from the C2 feed, newest first, on top of the article list base class. The overrides
 * give it a loader, handler, empty text, adapter and view binder. C2MealsViewBinder renders the
 * description as HTML, hides the date, and hands any other view to DateView.Binder.
 */
package de.tum.mw.fsmb.mensa;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.AbstractDbHandler;
import de.tum.mw.fsmb.provider.handler.C2Handler;
import de.tum.mw.fsmb.util.AbstractArticlesListFragment;
import de.tum.mw.fsmb.util.DateView;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

public class C2MealsListFragment extends AbstractArticlesListFragment implements C2Handler.Column {

    /**
     * Unique ID for Loader
     */
    private static final int LOADER_ID = UniqueLoaderIds.obtain();

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // _id is requested because SimpleCursorAdapter needs that column; date DESC puts the
        // newest meal first.
        return new CursorLoader(getActivity(), C2Handler.FEED_URI, new String[] {
                "_id", "title", "date", "description" }, null, null,
                "date DESC");
    }

    @Override
    protected AbstractDbHandler getHandler() {
        return C2Handler.Handler;
    }

    @Override
    public CharSequence getEmptyText() {
        return getActivity().getString(R.string.msgNoC2Meals);
    }

    /**
     * Left empty, so tapping a meal row starts no action.
     */
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }

    @Override
    protected SimpleCursorAdapter onCreateAdapter() {
        // Starts without a cursor; columns and view IDs pair by index: title to R.id.title, date
        // to R.id.date, description to R.id.info1.
        return new SimpleCursorAdapter(getActivity(),
                R.layout.list_item_article, null, new String[] { "title", "date",
                        "description" }, new int[] { R.id.title, R.id.date, R.id.info1 }, 0);
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder getViewBinder() {
        // Maps the cursor data to the view and formats them somehow
        return new C2MealsViewBinder();
    }

    public class C2MealsViewBinder extends DateView.Binder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // Description as HTML
            if (view.getId() == R.id.info1) {
                TextView tv = (TextView) view;
                // The description is parsed as HTML so markup from the feed is rendered rather
                // than shown as tags.
                tv.setText(Html.fromHtml(cursor.getString(columnIndex)));
            } else if (view.getId() == R.id.date) {
                // hide date
                view.setVisibility(View.GONE);
            } else {
                return super.setViewValue(view, cursor, columnIndex);
            }
            // Returning true tells SimpleCursorAdapter the view is handled, so it does not write
            // the raw column text over the HTML or into the hidden date.
            return true;
        }
    }
}
