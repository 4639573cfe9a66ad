/*
 * Reads and writes the app's settings in the default shared preferences and supplies defaults for
 * string settings. Compatibility reaches prefs and STRING_DEFAULTS through package access.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * The app's settings, kept in the default shared preferences; a string setting that was never
 * stored reads as its default.
 */
public class PreferencesWrapper {

	/**
	 * Compatibility copies these entries into storage on first run; a key missing from this map
	 * reads as null when never stored.
	 */
	static final HashMap<String, String> STRING_DEFAULTS = new HashMap<String, String>();
	static {
		STRING_DEFAULTS.put("network_udp_transport_port", "5060");
		STRING_DEFAULTS.put("log_level", "1");
	}

	final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, STRING_DEFAULTS.get(key));
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit stores the value before returning.
		prefs.edit().putString(key, value).commit();
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean hasAlreadySetup() {
		return prefs.getBoolean("has_already_setup", false);
	}

	public int getLogLevel() {
		// With the default "1" this gives 1; a stored value that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(getPreferenceStringValue("log_level"));
	}
}
