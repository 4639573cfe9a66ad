/*
 * Lists the saved accounts, newest login first. The accounts field keeps the loaded list so that a
 * row's position maps back to its profile. The list is reloaded on every resume, so edits made in
 * the wizard show on return.
 */
package com.normetix.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.wizards.BasePrefsWizard;

import java.util.ArrayList;
import java.util.List;

import net.pellevan.R;

/**
 * The saved accounts, one row each: a tap opens the account in its wizard, a long press removes
 * it.
 */
public class AccountsList extends ListActivity implements AdapterView.OnItemLongClickListener {

	private List<SipProfile> accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts_list);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadAccounts();
	}

	private void loadAccounts() {
		DBAdapter db = new DBAdapter(this);
		db.open();
		// The adapter's rows come from this list in the same order, so one position indexes both.
		accounts = db.getAccountsOrderByLastLogin();
		db.close();
		List<String> names = new ArrayList<String>();
		for (SipProfile account : accounts) {
			names.add(account.display_name);
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.accounts_list_item, R.id.AccTextView, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, BasePrefsWizard.class);
		intent.putExtra("id", accounts.get(position).id);
		startActivity(intent);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		DBAdapter db = new DBAdapter(this);
		db.open();
		// Deletes at once, with no confirmation, then rebuilds the list and adapter.
		db.deleteAccount(accounts.get(position).id);
		db.close();
		loadAccounts();
		// Returning true consumes the long press, so no normal click follows.
		return true;
	}
}
