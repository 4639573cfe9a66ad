package com.normetix.wizards;

import com.normetix.api.SipProfile;
import com.normetix.utils.PreferencesWrapper;

/**
 * An interface for wizard
 */
public interface WizardIface {
	/**
	 * Attach a base pref activity to the wizard.
	 * @param parent the parent prefs activity
	 */
	void setParent(BasePrefsWizard parent);
	
	/**
	 * Set the default params for the wizard.
	 * @param prefWrapper
	 */
	void setDefaultParams(PreferencesWrapper prefWrapper);
	
	/**
	 * Specify the wished preference file resource xml file.
	 * @return the id of the xml file
	 */
	int getBasePreferenceResource();
	
	/**
	 * Fill profile with currently filled informations of the wizard
	 * @param acc the profile where to set information
	 */
	SipProfile buildAccount(SipProfile acc);
	
	/**
	 * Fill the layout from the given profile
	 * @param account the profile to read from
	 */
	void fillLayout(SipProfile account);
	
	/**
	 * Can the wizard save settings or not.
	 * @return true if can save
	 */
	boolean canSave();
	
	/**
	 * Do we need to restart application to use this wizard
	 * @return true if we need restart
	 */
	boolean needRestart();
	
	/**
	 * Called when updating descriptions
	 * @see #getDefaultFieldSummary(String)
	 */
	void updateDescriptions();
	
	/**
	 * Used to fetch default summaries for fields
	 * @param fieldName the name of the field id from xml
	 * @return the default summary to display for the specified field
	 */
	String getDefaultFieldSummary(String fieldName);
}
