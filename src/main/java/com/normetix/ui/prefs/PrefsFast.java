package com.normetix.ui.prefs;

import android.app.Activity;

/**
 * The first setting screen of distributions that show one (CustomDistribution).
 */
public class PrefsFast extends Activity {
}
