/*
 * Stand-in for the ad network's full-screen interstitial, which is a service that is not rebuilt
 * here: a plain closable dialog with the word "Ad", and a log line of what was shown.
 */
package stubs.adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Interstitial {
	private final Activity activity;
	private AlertDialog dialog;

	public Interstitial(Activity activity) {
		this.activity = activity;
	}

	public void show(String name) {
		Log.i("AdNetworkStandIn", "interstitial shown: " + name);
		dialog = new AlertDialog.Builder(activity).setMessage("Ad")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void destroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
