/*
 * Runs sync requests one at a time on the IntentService worker thread. Each intent names a handler
 * class and carries the URL list in its extras. It looks up the handler and hands both to a
 * RemoteSyncExecutor. Creation and destruction of the service are reported to the application as
 * sync running or stopped.
 */
package de.tum.mw.fsmb.provider;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import de.tum.mw.fsmb.FsmbApplication;
import de.tum.mw.fsmb.provider.handler.AbstractHandler;
import de.tum.mw.fsmb.provider.handler.HandlerRegistry;

/**
 * Syncs ContentProvider with a handler.
 */
public class SyncService extends IntentService {

	/** Arguments used for an sync intent. */
	public interface SyncArgs {
		/** String array of URLs to sync from. */
		static final String URLS = "urls"; //$NON-NLS-1$
		/** handler name */
		static final String HANDLER = "handler"; //$NON-NLS-1$

		/** user-triggered sync. */
		static final String MANUAL_SYNC = "manual"; //$NON-NLS-1$
	}

	private static final String TAG = "FsmbSyncServie";

	private RemoteSyncExecutor mRemoteExecuter;

	public SyncService() {
		super("SyncService"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One executor serves every intent handled during this service's lifetime.
		mRemoteExecuter = new RemoteSyncExecutor(this);
		((FsmbApplication) getApplication()).onSyncServiceStateUpdate(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String handlerName = intent.getStringExtra(SyncArgs.HANDLER);
		// Any exception, including a failed handler lookup, is logged and swallowed, so the next
		// queued intent still runs.
		try {
			AbstractHandler handler = HandlerRegistry
					.getForClassName(handlerName);
			mRemoteExecuter.sync(handler, intent.getExtras());
		} catch (Exception e) {
			Log.e(TAG, "sync failed for handler " + handlerName, e);
		}
	}

	@Override
	public void onDestroy() {
		((FsmbApplication) getApplication()).onSyncServiceStateUpdate(false);
		// The stopped state is reported before the superclass tears the service down.
		super.onDestroy();
	}

}
