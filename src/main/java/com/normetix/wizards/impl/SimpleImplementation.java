/*
 * Base for wizards with display name, username and password fields. setParent must run after the
 * parent has loaded w_simple_preferences, since it finds the three fields by key. fillLayout
 * copies an account into the fields, updateDescriptions sets their summaries, and buildAccount
 * copies them back and derives acc_id from the username and getDomain. getDefaultName and
 * getDomain give "" here and are protected for subclasses.
 */
package com.normetix.wizards.impl;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import com.normetix.api.SipProfile;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.WizardIface;

import net.pellevan.R;

/**
 * A wizard over three fields: display name, username and password; the account it builds is
 * on the wizard's own domain.
 */
public abstract class SimpleImplementation implements WizardIface {

	protected BasePrefsWizard parent;
	protected EditTextPreference accountDisplayName;
	protected EditTextPreference accountUsername;
	protected EditTextPreference accountPassword;

	public void setParent(BasePrefsWizard aParent) {
		parent = aParent;
		accountDisplayName = (EditTextPreference) parent.findPreference("display_name");
		accountUsername = (EditTextPreference) parent.findPreference("username");
		accountPassword = (EditTextPreference) parent.findPreference("password");
	}

	public int getBasePreferenceResource() {
		return R.xml.w_simple_preferences;
	}

	public void fillLayout(SipProfile account) {
		accountDisplayName.setText(TextUtils.isEmpty(account.display_name) ? getDefaultName() : account.display_name);
		accountUsername.setText(account.username);
		accountPassword.setText(account.data);
	}

	public SipProfile buildAccount(SipProfile account) {
		account.display_name = accountDisplayName.getText().trim();
		account.username = accountUsername.getText().trim();
		account.data = accountPassword.getText();
		account.acc_id = "sip:" + account.username + "@" + getDomain();
		// Taken from the screen, so the account keeps the wizard it was opened with.
		account.wizard = parent.getWizardId();
		return account;
	}

	public void updateDescriptions() {
		setStringFieldSummary(accountDisplayName, "display_name");
		setStringFieldSummary(accountUsername, "username");
		// The password's summary is always its description, so its text never shows.
		accountPassword.setSummary(getDefaultFieldSummary("password"));
	}

	public String getDefaultFieldSummary(String fieldName) {
		if ("display_name".equals(fieldName)) {
			return parent.getString(R.string.w_common_display_name_desc);
		} else if ("username".equals(fieldName)) {
			return parent.getString(R.string.w_common_username_desc);
		} else if ("password".equals(fieldName)) {
			return parent.getString(R.string.w_common_password_desc);
		}
		return "";
	}

	private void setStringFieldSummary(EditTextPreference field, String fieldName) {
		// A blank field shows its description, and a filled one its own text.
		field.setSummary(isEmpty(field) ? getDefaultFieldSummary(fieldName) : field.getText());
	}

	/**
	 * Takes a field off the screen, from the group named parentGroup or from the screen itself.
	 */
	protected void hidePreference(String parentGroup, String fieldName) {
		PreferenceGroup group = parentGroup == null ? parent.getPreferenceScreen()
				: (PreferenceGroup) parent.findPreference(parentGroup);
		Preference field = parent.findPreference(fieldName);
		if (group != null && field != null) {
			group.removePreference(field);
		}
	}

	protected boolean isEmpty(EditTextPreference field) {
		// A field holding only spaces counts as empty; the first test keeps trim from running on
		// null.
		return TextUtils.isEmpty(field.getText()) || TextUtils.isEmpty(field.getText().trim());
	}

	/**
	 * Marks an empty field; gives false for it, so that canSave fails.
	 */
	protected boolean checkField(EditTextPreference field, boolean empty) {
		if (empty) {
			field.setSummary(parent.getString(R.string.w_common_field_empty));
		}
		// True when the field is filled, so the results for several fields can be combined with
		// &&.
		return !empty;
	}

	protected String getDefaultName() {
		return "";
	}

	protected String getDomain() {
		return "";
	}
}
