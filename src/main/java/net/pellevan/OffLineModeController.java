/*
 * A single shared controller that moves the user from the current activity to a login screen and
 * finishes the caller. startMainActivity reads the saved accounts, most recently logged-in first.
 * If that account has auto_login set, it starts LoginProcessActivity with the stored credentials
 * and flags; otherwise it starts LoginActivity. reset clears the held context, listener and dialog
 * references.
 */
package net.pellevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.utils.Log;

import java.util.List;

public class OffLineModeController {
	private StatusChangeListener statusListener;
	private Dialog dialog;
	private Context context;
	private static OffLineModeController instance;
	
	/**
	 * The instance is created on the first call and the same one is returned afterwards.
	 */
	public static OffLineModeController getInstance(){
		if(instance==null){
			instance = new OffLineModeController();
		}
		return instance;
	}
	
	public void startLoginActivity(Activity activity)
	{
		Intent loginIntent=new Intent(activity, LoginActivity.class);
		activity.startActivity(loginIntent);
		activity.finish();
	}

	public void startMainActivity(Activity activity) {
		// The database is opened only for this one query and closed before any intent is built.
		DBAdapter db = new DBAdapter(activity);
		db.open();
		List<SipProfile> accountlist = db.getAccountsOrderByLastLogin();
		db.close();
		
		Intent loginIntent;
		int nbrOfAccount = accountlist.size();
		Log.d("OfflineController","NbrOfAccount:" + nbrOfAccount);
		if (nbrOfAccount > 0) {
			SipProfile account = accountlist.get(0);
			// When the first entry is null, no activity is started and the caller is not finished.
			if (account != null) {
				if (account.auto_login == 1) {
					// try to login

					loginIntent = new Intent(activity,
							LoginProcessActivity.class);
					loginIntent.putExtra("uin", account.username);
					// The stored data field is passed as the password extra. The saved flags are
					// integers compared with 1 and passed on as booleans.
					loginIntent.putExtra("pwd", account.data);
					loginIntent.putExtra("savePwdIsChecked",
							account.save_pwd == 1);
					loginIntent.putExtra("isAutoLogin", account.auto_login == 1);
					loginIntent
							.putExtra("sipEncrypt", account.sip_encrypt == 1);
					activity.startActivity(loginIntent);
					activity.finish();
				} else {
					loginIntent = new Intent(activity, LoginActivity.class);
					activity.startActivity(loginIntent);
					activity.finish();
				}
			}
		} else {
			loginIntent = new Intent(activity, LoginActivity.class);
			activity.startActivity(loginIntent);
			activity.finish();
		}
	}

	public void reset() {
		context = null;
		statusListener = null;
		dialog = null;
	}
}
