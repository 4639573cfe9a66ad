package net.pellevan.phone.base.util;

import android.app.Application;

/**
 * The root of the app's Application.
 */
public class BaseApplication extends Application {
}
