package com.normetix.ui;

import android.app.Activity;

/**
 * The recent calls tab of the main screen.
 */
public class CallLogsList extends Activity {
}
