/*
 * Fetches a JSON message from a URL on a background thread, then on the UI thread shows it in a
 * dialog when its time is later than the stored last check. doRequest reads the whole body, parses
 * it and posts showIfNew through runOnUiThread. Any network or parse failure is only logged, so
 * neither showIfNew nor its preference write runs.
 */
package de.lanrotro.peopleradar.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.lanrotro.peopleradar.R;

/**
 * Asks the developer's site for a new app or message, a JSON object with "time" (seconds since the
 * epoch), "title", "text" and "link", and shows it when it is newer than the last check.
 */
public class MyNewAppsChecker {
	private static final String APP_TAG = "de.lanrotro.peopleradar";

	private final Activity activity;

	public MyNewAppsChecker(Activity activity) {
		this.activity = activity;
	}

	public void doRequest(final String url) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					try {
						InputStream in = connection.getInputStream();
						byte[] buffer = new byte[4096];
						// Reads in 4096-byte chunks until read returns no bytes; the body is
						// decoded as UTF-8 only once complete, so characters split across chunks
						// stay whole.
						for (int n; (n = in.read(buffer)) > 0; ) {
							body.write(buffer, 0, n);
						}
						in.close();
					} finally {
						connection.disconnect();
					}
					final JSONObject message = new JSONObject(body.toString("UTF-8"));
					activity.runOnUiThread(new Runnable() {
						public void run() {
							showIfNew(message);
						}
					});
				} catch (Exception e) {
					Log.e(APP_TAG, "MyNewAppsChecker.doRequest " + url + ": " + e);
				}
			}
		}).start();
	}

	private void showIfNew(JSONObject message) {
		SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE);
		int lastCheck = prefs.getInt("appLastNewMsg", 0);
		// The check time is stored before the comparison, so even an old message moves
		// appLastNewMsg to now, in whole seconds.
		prefs.edit().putInt("appLastNewMsg", (int)(System.currentTimeMillis() / 1000)).apply();

		// A missing time counts as 0 and never shows. With a stored 100, a time of 100 is skipped
		// and 101 shows. A finishing activity gets no dialog.
		if (message.optLong("time", 0) <= lastCheck || activity.isFinishing()) {
			return;
		}
		final String link = message.optString("link");
		new AlertDialog.Builder(activity)
			.setTitle(message.optString("title"))
			.setMessage(message.optString("text"))
			.setPositiveButton(R.string.dialog_button_open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
			})
			.setNegativeButton(R.string.dialog_button_cancel, null)
			.show();
	}
}
