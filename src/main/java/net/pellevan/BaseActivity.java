package net.pellevan;

import android.app.Activity;

/**
 * The root of the app's activities.
 */
public class BaseActivity extends Activity {
}
