/*
 * A new PelleVan per call.
 */
package net.pellevan.core;

import net.pellevan.core.config.UIInterface4ADConfig;

/**
 * Stand-in for the ad SDK's manager: one PelleVan for the app's UI.
 */
public class PelleVanManager {

	public static PelleVan getPellevan(UIInterface4ADConfig ui) {
		return new PelleVan();
	}
}
