/*
 * Acts as a content provider that forwards each operation to a registered handler. For each call
 * it walks HandlerRegistry and passes the handler the code its match() returned, so the handler
 * can tell URI kinds apart. Queries also ask that handler to trigger a sync first. They attach the
 * handler's base URI as the cursor's notification URI, so observers such as CursorLoaders reload
 * when changes are announced there. A URI that no handler matches yields null for insert, query,
 * getType and openFile, and 0 for update and delete.
 */
package de.tum.mw.fsmb.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.tum.mw.fsmb.provider.handler.AbstractHandler;
import de.tum.mw.fsmb.provider.handler.HandlerRegistry;

import java.io.FileNotFoundException;

/**
 * Content provider.
 * <p>
 * Relays all requests to the registered handlers.
 */
public class Provider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// No setup is needed, because handlers are looked up from the registry on every call.
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final Context context = getContext();
		// The first handler whose match is not NO_MATCH takes the URI, so registry order decides
		// overlaps. If no handler matches, null is returned.
		for (final AbstractHandler handler : HandlerRegistry
				.getRegisteredHandlers()) {
			final int match = handler.match(uri);
			if (match != UriMatcher.NO_MATCH) {
				return handler.insert(context, uri, match, values);
			}
		}
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final Context context = getContext();
		for (final AbstractHandler handler : HandlerRegistry
				.getRegisteredHandlers()) {
			final int match = handler.match(uri);
			if (match != UriMatcher.NO_MATCH) {
				// The sync is only triggered here. The cursor returned below holds what is stored
				// now, and newer data arrives through the notification URI.
				handler.triggerSync(context, uri, match);
				final Cursor c = handler.query(context, uri, match, projection,
						selection, selectionArgs, sortOrder);
				// The cursor watches the handler's base URI rather than the exact requested URI.
				c.setNotificationUri(context.getContentResolver(),
						handler.getBaseUri());
				return c;
			}
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		for (final AbstractHandler handler : HandlerRegistry
				.getRegisteredHandlers()) {
			final int match = handler.match(uri);
			if (match != UriMatcher.NO_MATCH) {
				return handler.update(getContext(), uri, match, values,
						selection, selectionArgs);
			}
		}
		// Zero rows changed when no handler matches.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final Context context = getContext();
		for (final AbstractHandler handler : HandlerRegistry
				.getRegisteredHandlers()) {
			final int match = handler.match(uri);
			if (match != UriMatcher.NO_MATCH) {
				return handler.delete(context, uri, match, selection,
						selectionArgs);
			}
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		for (final AbstractHandler handler : HandlerRegistry
				.getRegisteredHandlers()) {
			final int match = handler.match(uri);
			if (match != UriMatcher.NO_MATCH) {
				return handler.getType(uri, match);
			}
		}
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		for (final AbstractHandler handler : HandlerRegistry
				.getRegisteredHandlers()) {
			final int match = handler.match(uri);
			if (match != UriMatcher.NO_MATCH) {
				return handler.openFile(getContext(), uri, match, mode);
			}
		}
		// No file when no handler matches.
		return null;
	}

}
