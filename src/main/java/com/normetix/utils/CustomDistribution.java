/*
 * Fixed answers for this build; showFirstSettingScreen is always false.
 */
package com.normetix.utils;

public class CustomDistribution {

	/**
	 * This distribution sets itself up at its login screen: no first setting screen.
	 */
	public static boolean showFirstSettingScreen() {
		return false;
	}
}
