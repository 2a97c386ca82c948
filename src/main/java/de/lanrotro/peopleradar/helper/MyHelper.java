/*
 * Reports whether the device has a connected active network, using the system ConnectivityManager
 * of a context given once at construction.
 */
package de.lanrotro.peopleradar.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyHelper {
	private final Context context;

	public MyHelper(Context context) {
		this.context = context;
	}

	/**
	 * @return true when the active network is connected
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo, meaning no active network, counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}
}
