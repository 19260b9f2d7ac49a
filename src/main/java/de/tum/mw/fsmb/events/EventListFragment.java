/*
 * Shows upcoming events in ascending date order, each with its title, date and HTML description
 * rendered as text. Tapping a row opens ArticleDisplayActivity on that event's URI, flagged as an
 * event. Long-pressing a row queries that event again by row id. When both of its dates parse, the
 * context menu offers an item carrying a calendar insert intent filled with the event's data, and
 * onContextItemSelected launches that intent.
 */
package de.tum.mw.fsmb.events;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.news.ArticleDisplayActivity;
import de.tum.mw.fsmb.provider.handler.AbstractDbHandler;
import de.tum.mw.fsmb.provider.handler.EventHandler;
import de.tum.mw.fsmb.util.AbstractArticlesListFragment;
import de.tum.mw.fsmb.util.DateUtil;
import de.tum.mw.fsmb.util.DateView;
import de.tum.mw.fsmb.util.UniqueLoaderIds;

import java.text.ParseException;

public class EventListFragment extends AbstractArticlesListFragment implements EventHandler.Column {
    private static final int LOADER_ID = UniqueLoaderIds.obtain();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needed so that long presses on rows build the context menu below.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        long requestedEventId = getClickedEventId(menuInfo);
        // The adapter's row id is the event's _id, because the loader projection includes _id.
        Cursor data = getEventFromDbById(requestedEventId);
        // Nothing is added when no row matches the id; the cursor is closed in either case.
        if (data.moveToFirst()) {
            addItemToContextMenuWithData(menu, data);
        }
        data.close();
    }

    private Cursor getEventFromDbById(long id) {
        ContentResolver resolver = getActivity().getContentResolver();
        Uri requestUri = EventHandler.Handler.getItemUri(id);
        // This column order fixes the indices read in addItemToContextMenuWithData: 0 title, 1
        // date, 2 end, 3 description, 4 location.
        String[] projection = new String[]{"title", "date", "end", "description", "location"};
        return resolver.query(requestUri, projection, null, null, null);
    }

    @SuppressWarnings("ConstantConditions")
    private long getClickedEventId(ContextMenu.ContextMenuInfo menuInfo) {
        // A list view's context menu carries AdapterContextMenuInfo, whose id is the long-pressed
        // row's id.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return info.id;
    }

    private void addItemToContextMenuWithData(ContextMenu menu, Cursor data) {
        String title = data.getString(0);
        String rawDescription = data.getString(3);
        // The description is stored as HTML and is flattened to plain text for the calendar; a
        // null description becomes an empty string.
        String description = rawDescription != null ? Html.fromHtml(rawDescription).toString() : "";
        String location = data.getString(4);
        try {
            // If either timestamp fails to parse, the whole item is skipped, so the menu gets no
            // add-event entry.
            long timeStart = DateUtil.convertSQLTimestampToMilliseconds(data.getString(1));
            long timeEnd = DateUtil.convertSQLTimestampToMilliseconds(data.getString(2));

            // Calendar insert intent with the event's data
            Intent createEventIntent = new Intent(Intent.ACTION_EDIT);
            // The MIME type and extra keys are those of the calendar provider's event insert
            // screen; beginTime and endTime are epoch milliseconds.
            createEventIntent.setType("vnd.android.cursor.item/event");
            createEventIntent.putExtra("title", title);
            createEventIntent.putExtra("description", description);
            createEventIntent.putExtra("location", location);
            createEventIntent.putExtra("beginTime", timeStart);
            createEventIntent.putExtra("endTime", timeEnd);
            MenuItem item = menu.add(R.string.descAddEvent);
            item.setIcon(R.drawable.ic_action_event);
            // The intent is only attached here; onContextItemSelected starts it and returns true.
            item.setIntent(createEventIntent);
        } catch (ParseException ignored) {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items that carry an intent, such as the add-to-calendar one, are launched here; all
        // others go to the superclass.
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // date('now') is SQLite's current date in UTC, so only events dated from today onward
        // pass, sorted ascending.
        return new CursorLoader(getActivity(), EventHandler.Handler.getBaseUri(), new String[]{"_id", "title", "date", "description"}, "date>=date('now')", null, "date ASC");
    }

    @Override
    public CharSequence getEmptyText() {
        return getResources().getString(R.string.msgNoEvents);
    }

    @Override
    public SimpleCursorAdapter onCreateAdapter() {
        // The description column feeds the info1 line, which the view binder renders from HTML.
        return new SimpleCursorAdapter(getActivity(), R.layout.list_item_article, null, new String[]{"title", "date", "description"}, new int[]{R.id.title, R.id.date, R.id.info1}, 0);
    }

    @Override
    protected SimpleCursorAdapter.ViewBinder getViewBinder() {
        // Extends DateView.Binder so every other view keeps the parent binder's handling, while
        // info1 is intercepted.
        return new DateView.Binder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.info1) {
                    String content = cursor.getString(columnIndex);
                    if (content != null) {
                        ((TextView) view).setText(Html.fromHtml(content));
                    } else {
                        ((TextView) view).setText("");
                    }
                    // Returning true tells SimpleCursorAdapter the view is already bound, so it
                    // doesn't set the raw HTML text itself.
                    return true;
                }
                return super.setViewValue(view, cursor, columnIndex);
            }
        };
    }

    @Override
    protected AbstractDbHandler getHandler() {
        return EventHandler.Handler;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent newsDetails = new Intent(getActivity(), ArticleDisplayActivity.class);
        // The extra marks this request as an event for the display activity.
        newsDetails.setData(getArticleUri(id));
        newsDetails.putExtra("event", true);
        startActivity(newsDetails);
    }

    @Override
    protected int getLoaderId() {
        return LOADER_ID;
    }
}
