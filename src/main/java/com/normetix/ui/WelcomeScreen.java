/*
 * Names only the intent extra "mode" and its welcome value 0.
 */
package com.normetix.ui;

import android.app.Activity;

/**
 * The screen of builds without a SIP stack (NativeLibManager).
 */
public class WelcomeScreen extends Activity {

	public static final String KEY_MODE = "mode";
	public static final int MODE_WELCOME = 0;
}
