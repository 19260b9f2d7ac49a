package de.tum.mw.fsmb.util;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import de.tum.mw.fsmb.FsmbApplication;

/**
 * Shows the indeterminate progress spinner while the application's sync service runs, unless
 * hidden with setShowSyncSpinner.
 */
public abstract class AbstractSyncActivity extends ActionBarActivity
		implements FsmbApplication.SyncServiceStateListener {

	private boolean mRunning = false;
	private boolean mShowSyncSpinner = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and restoring fragments in
		// super.onCreate can already set it, so the feature is requested first. Subclasses set
		// their layout after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onResume() {
		((FsmbApplication) getApplication()).setSyncServiceStateListener(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		((FsmbApplication) getApplication()).setSyncServiceStateListener(null);
		super.onPause();
	}

	@Override
	public void onSyncServiceStateUpdate(boolean running) {
		mRunning = running;
		setProgressBarIndeterminateVisibility(mShowSyncSpinner && mRunning);
	}

	public boolean isSyncRunning() {
		return mRunning;
	}

	public void setShowSyncSpinner(boolean show) {
		mShowSyncSpinner = show;
		// Reapplies the last known state so the change shows at once.
		onSyncServiceStateUpdate(mRunning);
	}

}
