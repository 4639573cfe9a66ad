/*
 * Tells callers that the SIP stack needs no separate library: hasStackLibFile always gives true,
 * whatever the context.
 */
package com.normetix.pjsip;

import android.content.Context;

public class NativeLibManager {

	/**
	 * The SIP stack is inside the app (com.normetix.service), not a library to fetch.
	 */
	public static final boolean USE_BUNDLE = true;

	public static boolean hasStackLibFile(Context ctx) {
		return USE_BUNDLE;
	}
}
