/*
 * Serves up to three upcoming departures from memory instead of a table. Each query runs a remote
 * sync of the departures API and then builds a MatrixCursor of destination and remaining time from
 * the list that parseAndApply fills. lastSyncFailed, set by onSyncSuccess and onSyncFail, decides
 * whether that list is shown at all. select and getURLsToSync return null because nothing here
 * goes through SQLite or triggerSync.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.tum.mw.fsmb.R;
import de.tum.mw.fsmb.provider.RemoteSyncExecutor;
import de.tum.mw.fsmb.provider.handler.model.Departure;
import de.tum.mw.fsmb.util.SelectionBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class DeparturesHandler extends AbstractJsonDbHandler {
    private static final String IDENTIFIER = "metro";
    private static final int MATCH_CODE = 1;
    private static final int SYNC_OFFSET_LONG = 60 * 1000;
    private static final int SYNC_OFFSET_SHORT = 2 * 1000;

    public static final DeparturesHandler Handler = new DeparturesHandler();

    /**
     * Shared by all queries through the singleton; parseAndApply replaces its contents. Both run
     * under the handler's lock, so one query never reads a list that another is refilling.
     */
    private final List<Departure> departures = new ArrayList<Departure>(3);
    /**
     * Set by the sync callbacks; while true, query returns an empty cursor whose count is -1.
     */
    private boolean lastSyncFailed = false;

    DeparturesHandler() {
        super(IDENTIFIER);
    }

    @Override
    protected void initUriMatcher(UriMatcher matcher) {
        matcher.addURI(AUTHORITY, IDENTIFIER, MATCH_CODE);
    }

    @Override
    public synchronized Cursor query(Context context, Uri uri, final int match, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String url = context.getString(R.string.fsmbWebsiteUri) + context.getString(R.string.apiDepartures);
        Bundle updateParams = new Bundle(1);
        updateParams.putStringArray("urls", new String[] {url});
        // The URL is the site base plus the departures API path from resources; the sync runs on
        // every query, with no last-sync check.
        new RemoteSyncExecutor(null).sync(this, updateParams);

        MatrixCursor cursor;
        if (lastSyncFailed) {
            cursor = new MatrixCursor(new String[] {Column._ID, Column.DESTINATION, Column.TIME}) {
                @Override
                public int getCount() {
                    // -1 signals that no data is available
                    return -1;
                }
            };
        } else {
            cursor = new MatrixCursor(new String[] {Column._ID, Column.DESTINATION, Column.TIME});
            int id = 1;
            for (Departure departure : departures) {
                // departure.time is in seconds, so the current millisecond time is divided by
                // 1000; e.g. 125 seconds ahead gives "2:05 min". Departures at or before now are
                // dropped, and ids stay consecutive from 1 over the rows actually added.
                int diff = (int) (departure.time - (new Date()).getTime() / 1000);
                if (diff > 0) {
                    // todo: address proper localization, e.g. use Resource.getQuantityString or so
                    String time = String.format("%d:%02d min", diff / 60, diff % 60);
                    cursor.newRow().add(id++).add(departure.destination).add(time);
                }
            }
        }

        return cursor;
    }

    @Override
    public void onSyncSuccess(Context context, String syncUrl) {
        lastSyncFailed = false;
    }

    @Override
    public void onSyncFail(Context context, String syncUrl, Throwable e) {
        lastSyncFailed = true;
    }

    @Override
    protected synchronized void parseAndApply(Context context, JsonReader reader, String url) throws IOException {
        // Cleared first, so an empty array leaves no stale departures behind.
        departures.clear();
        Gson gson = new Gson();

        reader.beginArray();
        // Gson binds one array element at a time straight from the reader, stopping after three.
        while (reader.hasNext() && departures.size() < 3) {
            Departure departure = gson.fromJson(reader, Departure.class);
            departures.add(departure);
        }
        // Entries past the first three are skipped, so the array can still be closed.
        while (reader.hasNext()) {
            reader.skipValue();
        }
        reader.endArray();
        reader.close();
    }

    @Override
    protected ContentValues parseJsonEntry(JsonReader reader, Gson gson) {
        // Not called by this class's parseAndApply, which binds Departure objects itself.
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    protected Set<String> getURLsToSync(Context context, Uri uri, int match) {
        return null;
    }

    @Override
    protected SelectionBuilder select(Uri uri, int match, SelectionBuilder builder) {
        return null;
    }

    public interface Column {
        String _ID = "_id";
        String DESTINATION = "destination";
        String TIME = "time";
    }
}
