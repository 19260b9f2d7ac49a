/*
 * Keeps app-wide state: a connectivity manager captured at startup for a static network check, and
 * the last reported sync-service running flag. The flag is stored and passed on to at most one
 * registered listener, on that listener's UI thread.
 */
package de.tum.mw.fsmb;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class FsmbApplication extends Application {
    private static ConnectivityManager sConnectivityManager;
    private SyncServiceStateListener mSyncServiceStateListener;
    private boolean mSyncServiceRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any hasNoInternet call, since the static field stays null until the
        // application is created.
        sConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    public static boolean hasNoInternet() {
        NetworkInfo netInfo = sConnectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, and so does a network that exists but is not yet
        // connected.
        return netInfo == null || !netInfo.isConnected();
    }

    public void setSyncServiceStateListener(SyncServiceStateListener listener) {
        mSyncServiceStateListener = listener;
        // A newly set listener gets the stored state at once, so it doesn't wait for the next
        // update; passing null just unregisters.
        if (listener != null)
            listener.onSyncServiceStateUpdate(mSyncServiceRunning);
    }

    public void onSyncServiceStateUpdate(final boolean stateRunning) {
        mSyncServiceRunning = stateRunning;
        // Copied to a local so the runnable keeps this listener even if it is replaced or cleared
        // before the posted call runs. The listener must be an Activity, since it is cast to one
        // to reach its UI thread.
        final SyncServiceStateListener listener = mSyncServiceStateListener;
        if (listener != null) {
            ((Activity) listener).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSyncServiceStateUpdate(stateRunning);
                }
            });
        }
    }

    public static interface SyncServiceStateListener {
        public void onSyncServiceStateUpdate(boolean syncInProgress);
    }
}
