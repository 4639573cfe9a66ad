/*
 * Declares only getADContext and setBundle.
 */
package net.pellevan.core.config;

import android.content.Context;

import net.pellevan.utils.coreui.ConfigDialog;

/**
 * Stand-in for the ad SDK's view of the app's UI (UICore implements it).
 */
public interface UIInterface4ADConfig {

	Context getADContext();

	void setBundle(ConfigDialog dialog, boolean flag);
}
