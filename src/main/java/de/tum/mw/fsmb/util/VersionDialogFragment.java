/*
 * Builds an alert dialog titled with the app's label whose message is "Version " plus the
 * versionName that the package manager reports for the app's own package, or "?" when that lookup
 * throws NameNotFoundException. The OK button has no listener and only closes the dialog.
 */
package de.tum.mw.fsmb.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the version name of the app from its manifest.
 */
public class VersionDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String version;
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()))
				.setMessage("Version " + version)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
