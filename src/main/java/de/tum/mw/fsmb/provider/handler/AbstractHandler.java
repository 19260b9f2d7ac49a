/*
 * Base for the provider's per-table handlers. Each instance derives its MIME types and content URI
 * from one identifier, registers the URIs it serves, and answers provider calls, which throw
 * UnsupportedOperationException unless a subclass overrides them. It also drives remote refreshes:
 * triggerSync asks the subclass for URLs due for syncing, marks them as synced now and hands them
 * to SyncService. The onSync callbacks then record success or failure in Database, which the
 * subclasses consult when deciding whether a URL is due again.
 */
package de.tum.mw.fsmb.provider.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import de.tum.mw.fsmb.FsmbApplication;
import de.tum.mw.fsmb.provider.Database;
import de.tum.mw.fsmb.provider.SyncService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;

public abstract class AbstractHandler {
    static final String AUTHORITY = "de.tum.mw.fsmb.data";
    static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	static final long SYNC_OFFSET = 3000;
	final String mCursorItemType;
	final String mCursorListType;
	final String mIdentifier;
	final Uri mContentUri;
	private final UriMatcher mUriMatcher;

	AbstractHandler(String identifier) {
		mIdentifier = identifier;
		// For identifier "c2" these give vnd.android.cursor.dir/vnd.fsmb.c2 and
		// vnd.android.cursor.item/vnd.fsmb.c2.
		mCursorListType = "vnd.android.cursor.dir/vnd.fsmb." + mIdentifier;
		mCursorItemType = "vnd.android.cursor.item/vnd.fsmb." + mIdentifier;
		mContentUri = BASE_URI.buildUpon().appendPath(mIdentifier).build();

		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Runs inside the base constructor, before subclass constructors and instance field
		// initializers, so implementations may only rely on static state such as constants.
		initUriMatcher(mUriMatcher);
	}

	/**
	 * Initialize the provider handler's UriMatcher with the URIs it handles.
	 * 
	 * @param matcher
	 *            is the UriMatcher to initialize.
	 */
	protected abstract void initUriMatcher(UriMatcher matcher);

	public Uri getBaseUri() {
		return mContentUri;
	}

	public ParcelFileDescriptor openFile(Context context, Uri uri, int match, String mode)
			throws FileNotFoundException {
		return null;
	}

	public Uri getItemUri(long itemId) {
		return mContentUri.buildUpon().appendPath(Long.toString(itemId)).build();
	}

	protected abstract Set<String> getURLsToSync(Context context, Uri uri, int match);

	/**
	 * Triggers a sync by starting a {@link SyncService}
	 * and passing the handler class name
	 * and return value from {@link #getURLsToSync(Context, Uri, int)} to it.
	 * <p/>
	 * Does nothing when no synchronization URLs are provided by the implementation.
	 *
	 * @param context
	 * @param uri
	 * @param match
	 * @see #getURLsToSync(Context, Uri, int)
	 */
	public synchronized void triggerSync(Context context, final Uri uri, final int match) {
		// Nothing is fetched while offline, and the last-sync records are left untouched.
		if (FsmbApplication.hasNoInternet()) return;

		final Set<String> urls = getURLsToSync(context, uri, match);
		if (urls == null || urls.isEmpty()) return;

		final Bundle bundle = new Bundle();
		bundle.putString("handler", this.getClass().getName());
		bundle.putStringArray("urls", urls.toArray(new String[urls.size()]));

		// Add to the last sync tracker to avoid sync duplicates
		for (String url : urls) {
			Database.getInstance(context).storeLastSyncNow(url);
		}

		// The service receives the handler's class name and the URL array as extras under the keys
		// handler and urls.
		context.startService(
				new Intent(context, SyncService.class).putExtras(bundle)
		);
	}

	public void onSyncStart(Context context, String syncUrl) {
	}

	public void onSyncSuccess(Context context, String syncUrl) {
		// Observers of the base URI are told to reload after each successful sync.
		Database.getInstance(context).storeLastSyncNow(syncUrl);
		context.getContentResolver().notifyChange(getBaseUri(), null);
	}

	public void onSyncFail(Context context, String syncUrl, Throwable e) {
		// Marks the URL as never synced, replacing the mark set in triggerSync.
		Database.getInstance(context).storeLastSyncNever(syncUrl);
	}

	public int match(Uri uri) {
		return mUriMatcher.match(uri);
	}

	String getUriSegment(Uri uri, int position) {
		return uri.getPathSegments().get(position);
	}

	String getItemId(Uri uri) {
		// The second path segment, e.g. "42" for the path event/42; the first segment is the
		// identifier.
		return getUriSegment(uri, 1);
	}

    /**
     * The default ignores the downloaded stream; the JSON and XML subclasses parse it and replace
     * their rows.
     */
    public void parseAndApply(Context context, InputStream stream, String url) throws Exception {}

	public String getType(Uri uri, int match) {
		throw new UnsupportedOperationException();
	}

	public int delete(Context context, Uri uri, int match, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	public int update(Context context, Uri uri, int match, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	public Uri insert(Context context, Uri uri, int match, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	public Cursor query(Context context, Uri uri, int match, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}
}
