/*
 * g just stores the flag; a returns false.
 */
package net.pellevan.core;

import android.content.Context;

/**
 * Stand-in for the ad SDK's PelleVan object: it keeps the app context and shows no ads.
 */
public class PelleVan {

	private static Context appContext;
	private boolean flag;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public void g(boolean value) {
		flag = value;
	}

	/**
	 * Asks for the ad of a view: none is shown.
	 */
	public boolean a(int viewId) {
		return false;
	}
}
