package de.tum.mw.fsmb.provider;

import android.app.Service;
import android.os.Bundle;

import de.tum.mw.fsmb.FsmbApplication;
import de.tum.mw.fsmb.provider.handler.AbstractHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads data from the network.
 */
public class RemoteSyncExecutor {

	private static final String TAG = "RemoteSyncExecutor";
	/** Service to work with. */
	private final Service mService;

	/**
	 * Creates a new executor.
	 * 
	 * @param context
	 *            Service context
	 */
	public RemoteSyncExecutor(Service context) {
		mService = context;
	}

	/**
	 * Loads data from all URLs of the sync intent.
	 * 
	 * @param handler
	 *            handler to sync for
	 * @param intent
	 *            bundle with sync intent extras (list URLs)
	 */
	public void sync(AbstractHandler handler, Bundle intent) {
		final String[] urls = intent
				.getStringArray(SyncService.SyncArgs.URLS);

		// Each URL is handled on its own. A failure goes to onSyncFail, and the loop continues
		// with the next URL.
		for (String url : urls) {
			HttpURLConnection conn = null;
			try {
				// Every URL that reaches this call ends in exactly one onSyncSuccess or
				// onSyncFail, including when offline.
				handler.onSyncStart(mService, url);
				if (FsmbApplication.hasNoInternet()) {
					throw new IOException("no connection"); //$NON-NLS-1$
				}

				final URL feed = new URL(url);
				conn = (HttpURLConnection) feed.openConnection();
				// Set timeout.
				conn.setConnectTimeout(5 * 1000);
				// The 10 s read timeout bounds each single read, not the whole download.
				conn.setReadTimeout(10 * 1000);

				// -1 means the reply was not valid HTTP, and it is handled like any other failed
				// sync.
				if (conn.getResponseCode() == -1) {
					throw new IOException("invalid server response code -1"); //$NON-NLS-1$
				}

				final InputStream input = new BufferedInputStream(
						conn.getInputStream());
				handler.parseAndApply(mService, input, url);

				handler.onSyncSuccess(mService, url);
			} catch (Exception e) {
				handler.onSyncFail(mService, url, e);
			} finally {
				if (conn != null) {
					// Runs after success and failure alike, so no connection stays open across
					// URLs.
					conn.disconnect();
				}
			}
		}
	}

}
