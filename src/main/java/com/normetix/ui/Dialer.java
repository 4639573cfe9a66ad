/*
 * Shows the selected account's name in txt_account. updateRegistrations reads the choice from the
 * AccountChooserButton passed to it, and shows an empty name when no account is saved.
 */
package com.normetix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.normetix.widgets.AccountChooserButton;

import net.pellevan.R;

/**
 * The dial tab of the main screen; it shows the account that calls go out with.
 */
public class Dialer extends Activity {

	private AccountChooserButton accountChooserButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_activity);
	}

	public void setAccountChooserButton(AccountChooserButton aButton) {
		accountChooserButton = aButton;
	}

	public void updateRegistrations(AccountChooserButton aButton) {
		// Reads the button given as the argument, not the stored accountChooserButton.
		SipProfile account = aButton.getSelectedAccount();
		((TextView) findViewById(R.id.txt_account)).setText(account == null ? "" : account.display_name);
	}
}
