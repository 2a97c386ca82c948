/*
 * Displays a settings screen built from the preferences XML resource, loaded once in onCreate
 * after the superclass has set up the activity.
 */
package de.lanrotro.peopleradar;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity {
	private static final String APP_TAG = "de.lanrotro.peopleradar";

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(APP_TAG, "PrefsActivity");
		
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.preferences);
    }
}
