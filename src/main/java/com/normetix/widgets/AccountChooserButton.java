/*
 * updateService stores the service, reloads the saved accounts, selects the first by last login
 * and shows its name. Nothing is selected until updateService is called.
 */
package com.normetix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;

import java.util.List;

/**
 * Shows the account logged in last, the one that the main screen works with.
 */
public class AccountChooserButton extends Button {

	private ISipService service;
	private SipProfile selectedAccount;

	public AccountChooserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateService(ISipService aService) {
		service = aService;
		DBAdapter db = new DBAdapter(getContext());
		db.open();
		List<SipProfile> accounts = db.getAccountsOrderByLastLogin();
		db.close();
		// With no saved account the selection is null and the text is empty, which Dialer then
		// shows as an empty name.
		selectedAccount = accounts.isEmpty() ? null : accounts.get(0);
		setText(selectedAccount == null ? "" : selectedAccount.display_name);
	}

	public SipProfile getSelectedAccount() {
		return selectedAccount;
	}
}
