/*
 * Keeps stored settings in step with the running app. setFirstRunParameters fills in missing
 * string settings from PreferencesWrapper.STRING_DEFAULTS, and updateVersion records the version
 * now running.
 */
package com.normetix.utils;

import android.os.Build;

public class Compatibility {

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Stores the default of each setting that was never stored, so that the settings screen
	 * shows what the app uses.
	 */
	public static void setFirstRunParameters(PreferencesWrapper prefWrapper) {
		for (String key : PreferencesWrapper.STRING_DEFAULTS.keySet()) {
			// The presence of the key decides, not its value, so a setting stored as an empty
			// string is kept.
			if (!prefWrapper.prefs.contains(key)) {
				prefWrapper.setPreferenceStringValue(key, PreferencesWrapper.STRING_DEFAULTS.get(key));
			}
		}
	}

	/**
	 * Records the version now running, so that the next check sees no change.
	 */
	public static void updateVersion(PreferencesWrapper prefWrapper, int lastVersion, int runningVersion) {
		// Only runningVersion is stored; commit writes before returning.
		prefWrapper.prefs.edit().putInt("last_known_version", runningVersion).commit();
	}

	/**
	 * No setting depends on the platform's API level: nothing to move.
	 */
	public static void updateApiVersion(PreferencesWrapper prefWrapper, int lastApiLevel, int apiLevel) {
	}
}
