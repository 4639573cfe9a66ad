/*
 * Maps the wizard id that an account keeps to the wizard's class and icon; BasePrefsWizard looks
 * the id up and instantiates the class by reflection.
 */
package com.normetix.wizards;

import com.normetix.wizards.impl.PelleVan;

import java.util.HashMap;

import net.pellevan.R;

/**
 * The account wizards, by the id that an account keeps in its wizard field.
 */
public class WizardUtils {

	public static class WizardInfo {
		public String id;
		public int icon;
		public Class<?> classObject;

		public WizardInfo(String id, int icon, Class<?> classObject) {
			this.id = id;
			this.icon = icon;
			this.classObject = classObject;
		}
	}

	private static final HashMap<String, WizardInfo> WIZARDS = new HashMap<String, WizardInfo>();
	static {
		WIZARDS.put("PELLEVAN", new WizardInfo("PELLEVAN", R.drawable.ic_wizard_pellevan, PelleVan.class));
	}

	public static WizardInfo getWizardClass(String wizardId) {
		// An unknown id gives null.
		return WIZARDS.get(wizardId);
	}
}
