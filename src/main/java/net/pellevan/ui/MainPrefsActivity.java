/*
 * Shows the network settings screen, filled from the prefs_network preference XML, whenever the
 * activity is created.
 */
package net.pellevan.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.pellevan.R;

/**
 * The app's settings: the ones that PreferencesWrapper reads.
 */
public class MainPrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_network);
	}
}
