/*
 * onCreate loads the account by the intent's "id", instantiates its wizard through WizardUtils,
 * and lets the wizard fill the preference screen. It then binds to SipService. The wizard calls
 * need this order: addPreferencesFromResource loads the fields, setParent finds them, and
 * fillLayout and updateDescriptions then use them. On save the wizard writes its fields into the
 * account, the account is stored, and the SIP stack restarts when the wizard asks for it.
 */
package com.normetix.wizards;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.view.View;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.service.SipService;
import com.normetix.utils.Log;

import net.pellevan.R;

/**
 * Edits the saved account whose id the intent gives ("id") with the wizard that WizardUtils
 * names for it, and saves it.
 */
public class BasePrefsWizard extends PreferenceActivity implements View.OnClickListener {

	private static final String THIS_FILE = "BasePrefsWizard";

	private SipProfile account;
	private String wizardId;
	private WizardIface wizard;
	private ISipService service;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBAdapter db = new DBAdapter(this);
		db.open();
		account = db.getAccount(getIntent().getLongExtra("id", -1));
		db.close();
		// A missing extra, which defaults to -1, or a deleted account closes the screen at once.
		if (account == null) {
			finish();
			return;
		}
		wizardId = account.wizard;
		try {
			// An id unknown to WizardUtils gives null, so reading classObject throws, and the
			// catch then closes the screen.
			wizard = (WizardIface) WizardUtils.getWizardClass(wizardId).classObject.newInstance();
		} catch (Exception e) {
			Log.e(THIS_FILE, "Can't load wizard " + wizardId, e);
			finish();
			return;
		}
		setContentView(R.layout.wizard_prefs_base);
		addPreferencesFromResource(wizard.getBasePreferenceResource());
		wizard.setParent(this);
		wizard.fillLayout(account);
		wizard.updateDescriptions();
		findViewById(R.id.save_bt).setOnClickListener(this);
		findViewById(R.id.cancel_bt).setOnClickListener(this);
		bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// wizard is set only when onCreate got past its early returns, which is also when
		// bindService ran.
		if (wizard != null) {
			unbindService(connection);
		}
	}

	public String getWizardId() {
		return wizardId;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.save_bt) {
			saveAndFinish();
		} else {
			finish();
		}
	}

	private void saveAndFinish() {
		if (!wizard.canSave()) {
			return;
		}
		wizard.buildAccount(account);
		DBAdapter db = new DBAdapter(this);
		db.open();
		db.saveAccount(account);
		db.close();
		// service stays null until the bind connects, so a save made before then skips the
		// restart.
		if (wizard.needRestart() && service != null) {
			try {
				service.askThreadedRestart();
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Unable to restart the SIP stack", e);
			}
		}
		finish();
	}
}
