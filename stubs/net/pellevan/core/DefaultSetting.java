/*
 * setContext only stores the context.
 */
package net.pellevan.core;

import android.content.Context;

/**
 * Stand-in for the ad SDK's settings: it keeps the context and sets nothing.
 */
public class DefaultSetting {

	private static Context context;

	public static void setContext(Context aContext) {
		context = aContext;
	}
}
