/*
 * Each method only logs one line.
 */
package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: it sends nothing.
 */
public class MobclickAgent {

	public static void onError(Context context) {
		android.util.Log.d("MobclickAgent", "error reports not sent");
	}

	public static void update(Context context) {
		android.util.Log.d("MobclickAgent", "no update check");
	}
}
