/*
 * Lists C2 events from C2Handler.EVENT_URI, newest first, as title and date rows with no info
 * line. The base list fragment does the loading, using the loader id, adapter and handler supplied
 * here.
 */
package de.tum.mw.fsmb.events;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.handler.AbstractDbHandler;
import de.tum.mw.fsmb.provider.handler.C2Handler;
import de.tum.mw.fsmb.util.AbstractArticlesListFragment;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

public class C2ListFragment extends AbstractArticlesListFragment {
    /**
     * Taken once when the class loads and shared by every instance of this fragment.
     */
    private static final int LOADER_ID = UniqueLoaderIds.obtain();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The _id column is required by cursor adapters. Sorting on date descending puts the
        // latest event first.
        return new CursorLoader(getActivity(), C2Handler.EVENT_URI, new String[]{"_id", "title", "date"}, null, null, "date DESC");
    }

    @Override
    public CharSequence getEmptyText() {
        return getText(R.string.msgNoEvents);
    }

    @Override
    public SimpleCursorAdapter onCreateAdapter() {
        // The two columns are bound in order, title to R.id.title and date to R.id.date; the
        // cursor is null until the loader delivers one.
        return new SimpleCursorAdapter(getActivity(), R.layout.list_item_article_noinfo, null, new String[]{"title", "date"}, new int[]{R.id.title, R.id.date}, 0);
    }

    @Override
    protected AbstractDbHandler getHandler() {
        return C2Handler.Handler;
    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }
}
