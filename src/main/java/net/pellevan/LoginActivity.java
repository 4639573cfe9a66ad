/*
 * Login screen that fills its form from the saved accounts, most recent login first, lets the user
 * pick another account from a drop-down dialog, and passes the credentials to
 * LoginProcessActivity. Setup is deferred: onCreate inflates the page and posts message 0, which
 * loads the accounts and attaches the listeners; onPrepareOptionsMenu runs the same setup if it
 * has not happened yet. An account picked in the drop-down comes back to the handler as message
 * 13. The activity binds the SIP service in onResume, logs the current account out as soon as the
 * service connects, and unbinds in onPause.
 */
package net.pellevan;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.ui.AccountsList;
import com.normetix.ui.SaveAccountDialog;
import com.normetix.ui.help.HelpUpdate;
import com.normetix.ui.prefs.PrefsFast;
import com.normetix.utils.Compatibility;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.widgets.PelleVanDialog;
import com.normetix.wizards.WizardUtils;

import java.util.List;
import java.util.Vector;

import net.pellevan.core.PelleVan;
import net.pellevan.ui.MainPrefsActivity;

public class LoginActivity extends PelleVanActivity implements DialogInterface.OnCancelListener,
		View.OnClickListener {

	private static final String THIS_FILE = "LoginActivity";
	private PreferencesWrapper prefWrapper;
	private LayoutInflater inflater = null;
	private EditText login_edit_account;
	private EditText login_edit_pwd;
	private CheckBox login_cb_savepwd;
	private CheckBox login_cb_auto;
	private CheckBox login_cb_encrypt;
	private String login_edit_account_str;
	private String login_edit_pwd_str;

	private View mainView;
	private String msg;

	private Bundle savedInstanceState;

	/**
	 * The dialog ids and the activity request codes are separate number spaces, so
	 * ACCOUNT_LIST_DIALOG and RELOAD_ACCOUNT can both be 1; RESTART_SIP is used both as a dialog
	 * id and as a request code.
	 */
	private static final int ACCOUNT_LIST_DIALOG = 1;

	private boolean menuCreated = false;
	/**
	 * Overwritten from the "SwitchAccount" extra whenever the intent has extras; a missing key
	 * then yields false, not the default true.
	 */
	private boolean switchAccount = true;

	private static final int RESTART_SIP = 2;

	private ImageView faceImageView;

	private Handler handler;
	private Dialog dialog = null;

	private LayerDrawable faceDrawable;

	private static final int RELOAD_ACCOUNT = 1;
	/**
	 * Set by startServiceAndListener so that initialize runs the deferred setup at most once
	 * through that path.
	 */
	private boolean initialized;
	private ISipService service;
	
	// Things to manage service connection through aidl
	private ServiceConnection connection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			service = ISipService.Stub.asInterface(iservice);
			try {
				// Every bind logs the current account out right away, so returning to this screen
				// always starts signed out.
				service.accountLogout();
			} catch (RemoteException e) { 
				e.printStackTrace();
			}
			
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}

	};
	
	/**
	 * Static, so it is shared by all instances of the activity. It is cleared and refilled by
	 * initializeData together with avatarVector, which keeps index i of both lists pointing at the
	 * same account.
	 */
	private static Vector userVector;
	private static Vector avatarVector;
	/**
	 * Account whose settings are shown in the form; accountLogin sends it as the "account" extra.
	 */
	private SipProfile currentSelectedaccount;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		prefWrapper = new PreferencesWrapper(this);
		// Sets the app context before any other setup in onCreate, even before super.onCreate
		// runs.
		PelleVan.setAppContext(this.getApplicationContext());
		OffLineModeController.getInstance().reset();
		
		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears any notifications that were posted under these drawable ids.
		mgr.cancel(R.drawable.icon);
		mgr.cancel(R.drawable.icon_unread_msg);
		mgr.cancel(R.drawable.icon_unread_system_msg);


		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			switchAccount = extras.getBoolean("SwitchAccount");
		}
		
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;

		handler = new LoginHandler(this);
		// Message 0 is handled after onCreate returns, so initPage has already set the content
		// view and bound the checkboxes when initializeData writes to them.
		handler.sendEmptyMessageDelayed(0, 10);
		
		inflater = LayoutInflater.from(this);
		initPage();

	}

	private class LoginHandler extends Handler{

		LoginActivity activity;
		
		public LoginHandler(LoginActivity aActivity){
			
			activity = aActivity;
			
		}
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			
			// an account was picked from the saved account list
			case 13:
				SipProfile account = (SipProfile)msg.obj;
				
				if(null != account){
					
					login_edit_account.setText(account.display_name);
					
					if (account.save_pwd==1)
						login_edit_pwd.setText(account.data);
					else 
						login_edit_pwd.setText("");
					login_cb_auto.setChecked(account.auto_login == 1);
					login_cb_savepwd.setChecked(account.save_pwd == 1);
					login_cb_encrypt.setChecked(account.sip_encrypt == 1);
					currentSelectedaccount = account;
					
					WizardUtils.WizardInfo wizardinfo = WizardUtils
							.getWizardClass(account.wizard);
					
					Drawable accountDrawable = LoginActivity.this.getResources().getDrawable(wizardinfo.icon);
					
					// The account icon takes the bounds of layer 1 so it fills the same area
					// inside the face image. faceDrawable is set only in setListeners, so this
					// case relies on the deferred setup having run first.
					accountDrawable.setBounds(faceDrawable.getDrawable(1).getBounds());
					
					faceDrawable.setDrawableByLayerId(R.id.user_face_drawable, accountDrawable);
					
					
					faceDrawable.invalidateSelf();

				}
				break;
				
			case 0:
				activity.startServiceAndListener();
				break;
			}
			
			super.handleMessage(msg);
		}
		
	}

	private void bindEditFields(){ 
		
		login_edit_account = (EditText) findViewById(R.id.login_edit_account);
		login_edit_pwd = (EditText) findViewById(R.id.login_edit_pwd);
		
	}
	
	/**
	 * Index 0 of the list is the last account that logged in; its settings fill the form, and the
	 * password is shown only when save_pwd is 1.
	 */
	private void initializeData() {
		DBAdapter dbAdapter = new DBAdapter(this);
		
		// init user list
		if (userVector == null) {
			userVector = new Vector();
		}
		userVector.clear();
		// init avatar list
		if (avatarVector == null) {
			avatarVector = new Vector();
		}
		avatarVector.clear();

		synchronized (dbAdapter) { 
			dbAdapter.open(); 
			List<SipProfile> listAccount = dbAdapter.getAccountsOrderByLastLogin();
			int nbrOfAccount = listAccount.size();

			Log.d(THIS_FILE, "NbrOfAccount:" + nbrOfAccount);

			// The list size can't be negative, so the zero branch covers every other case and
			// resets the form to blank.
			if (nbrOfAccount > 0) {
				SipProfile lastLoginAccount = listAccount.get(0);
				for (int i = 0; i < nbrOfAccount; i++) {

					SipProfile account = listAccount.get(i);

					// add user to user list.
					userVector.add(account);

					// add avatarDrawable to avatar list.
					WizardUtils.WizardInfo wizard = WizardUtils
							.getWizardClass(account.wizard);
					Bitmap avatarBitmap = BitmapFactory.decodeResource(
							getResources(), wizard.icon);
					BitmapDrawable avatarDrawable = new BitmapDrawable(
							avatarBitmap);

					avatarVector.add(avatarDrawable);
				}

				login_edit_account.setText(lastLoginAccount.display_name);
				
				// set option for last login.
				login_cb_auto.setChecked(lastLoginAccount.auto_login == 1);
				login_cb_savepwd.setChecked(lastLoginAccount.save_pwd == 1);
				login_cb_encrypt.setChecked(lastLoginAccount.sip_encrypt == 1);
				login_edit_pwd
						.setText(lastLoginAccount.save_pwd == 1 ? lastLoginAccount.data
								: "");
				
				// update selected account to last login account.
				currentSelectedaccount = lastLoginAccount;

			} else if (nbrOfAccount == 0) {
				login_edit_account.setText("");
				login_cb_auto.setChecked(false);
				login_cb_savepwd.setChecked(false);
				login_cb_encrypt.setChecked(false);
				login_edit_pwd.setText("");
			}

			dbAdapter.close(); 
			
		}
	}

	private void setListeners() {

		faceImageView = (ImageView) findViewById(R.id.faceImg);

		faceDrawable = (LayerDrawable) faceImageView.getBackground();
		
		
		Button login_btn_login = (Button) findViewById(R.id.login_btn_login);
		login_btn_login.setOnClickListener(this);

		Button register = (Button) findViewById(R.id.register_btn_login);
		register.setOnClickListener(this);

		View option = findViewById(R.id.login_option);
		option.setOnClickListener(this);

	}

	/**
	 * Loads the account data, attaches the button listeners, then binds the edit fields again; the
	 * order matters because initializeData writes to the checkboxes bound in initPage.
	 */
	private void startServiceAndListener() {
		initialized = true;
		initializeData();
		setListeners();
		bindEditFields();
	}

	private void initialize() {
		if (!initialized) {
			startServiceAndListener();
		}
	}

	/*
	 * 横竖屏切换的时候调用此方法
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ACCOUNT_LIST_DIALOG:

			// Positions the drop-down relative to the window. For example, with the edit field at
			// x 20, the button at x 260 and y 100, the button 40 wide and 40 tall, and the root
			// top at 0: xpos is 16, ypos is 138 and width is 260 + 40 - 20 + 6 = 286.
			ImageButton button = (ImageButton)findViewById(R.id.ImageButton02);

			login_edit_account = (EditText) findViewById(R.id.login_edit_account);

			int loc[] = new int[2];
			
			button.getLocationInWindow(loc);
			
			int[] loginEditAccountLoc = new int[2];
			
			login_edit_account.getLocationInWindow(loginEditAccountLoc);

			// place the account list right under the account field and drop-down button
			int top = findViewById(R.id.loginRoot).getTop();
			int xpos = loginEditAccountLoc[0] - 4;
			int ypos = loc[1] - top + button.getHeight() - 2;
			int width = loc[0] +button.getWidth()  - loginEditAccountLoc[0] + 6;
			
			dialog = new SaveAccountDialog(this, userVector, avatarVector,
					xpos, ypos, width, handler);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					 // Removing the dialog on cancel makes onCreateDialog build it again next
					 // time, with fresh positions and the current account lists.
					 removeDialog(ACCOUNT_LIST_DIALOG);
				}
			});
			return dialog;

		default:
			return super.onCreateDialog(id);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuCreated = true;
		getMenuInflater().inflate(R.menu.login_menu_list, menu);
		
		setUseDefaultMenu(true);
		return super.onCreateOptionsMenu(menu);
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Makes sure the data and listeners exist before the menu is used, even if message 0 has
		// not been handled yet.
		initialize();

		boolean ret = true;

		// When the inherited menu-created flag is set, the flag is cleared, a click on the option
		// view is performed instead, and false is returned so the menu is not shown this time.
		if (getMenuCreated()){
			setMenuCreated(false);
			findViewById(R.id.login_option).performClick();
			ret = false;
		}


		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // Start loading the service
        bindService(new Intent("com.normetix.service.SipService").setPackage(getPackageName()), connection, Context.BIND_AUTO_CREATE);
		
		if(CustomDistribution.showFirstSettingScreen()){
            // Show Preferences form by default if no account configured
            if (! prefWrapper.hasAlreadySetup()) {
                // Display Preferences menu
                Intent i = new Intent(this, PrefsFast.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }

        }else{
            // Distributions that skip the first settings screen are marked as set up, and
            // first-run defaults are applied on every resume.
            prefWrapper.setPreferenceBooleanValue("has_already_setup", true);
            Compatibility.setFirstRunParameters(prefWrapper);
        }
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d(THIS_FILE, "Pausing dialer");
		 
        
		try {
			// Unbinding can throw, for example when the service was never bound; the exception is
			// logged and the pause continues.
			unbindService(connection);
		} catch (Exception e) {
			// Just ignore that
			Log.w(THIS_FILE, "Unable to un bind", e);
		}
	}

	@Override
	public void onClick(View v) {

		UICore.setCurrentView(v);
		
		switch (v.getId()) {
		case R.id.login_btn_login:
			this.accountLogin();
			break;

		case R.id.login_option:
			if (!menuCreated)
				setMenuCreated(true);
			this.openOptionsMenu();
			break;
		case R.id.register_btn_login:
			Intent in = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(in);
			break;

		case R.id.ImageButton02:
			showDialog(ACCOUNT_LIST_DIALOG);
			break;
		}

	}

	private void accountLogin() {

		login_edit_account_str = ((EditText) findViewById(R.id.login_edit_account))
				.getText().toString();

		login_edit_pwd_str = ((EditText) findViewById(R.id.login_edit_pwd))
				.getText().toString();

		// Both fields must be non-empty before the login activity is started.
		if (login_edit_account_str.length() == 0 || login_edit_pwd_str.length() == 0 ){
			UICore.showToastMessage("帐号或密码不能为空");
			return ;
		}
		
		Intent intent = new Intent(LoginActivity.this,
				LoginProcessActivity.class);

		intent.putExtra("uin", login_edit_account_str);
		intent.putExtra("pwd", login_edit_pwd_str);
		intent.putExtra("savePwdIsChecked", ((CheckBox)findViewById(R.id.login_cb_savepwd)).isChecked());
		intent.putExtra("isAutoLogin", ((CheckBox)findViewById(R.id.login_cb_auto)).isChecked());
		intent.putExtra("sipEncrypt", ((CheckBox)findViewById(R.id.login_cb_encrypt)).isChecked());

		// Fall back to the first saved account, or a new unsaved one built from the form
		if (currentSelectedaccount == null && userVector != null) {
			if (! userVector.isEmpty()) 
				currentSelectedaccount = (SipProfile) userVector.get(0);
			else{
				currentSelectedaccount = new SipProfile();
				currentSelectedaccount.username = login_edit_account_str;
				// Id -1 marks this account as unsaved; the PelleVan wizard skips its credit lookup
				// for that id.
				currentSelectedaccount.id = -1;
				currentSelectedaccount.data = login_edit_pwd_str;
				currentSelectedaccount.save_pwd = ((CheckBox)findViewById(R.id.login_cb_savepwd)).isChecked() ? 1 : 0;
				currentSelectedaccount.auto_login = ((CheckBox)findViewById(R.id.login_cb_auto)).isChecked() ? 1 : 0;
				currentSelectedaccount.sip_encrypt = ((CheckBox)findViewById(R.id.login_cb_encrypt)).isChecked() ? 1 :0; 
			}
		}
		if (currentSelectedaccount != null) {
			intent.putExtra("account", currentSelectedaccount);
		}

		startActivity(intent);
		// Finishing removes the login screen, so going back from the login process does not return
		// to it.
		finish();

	}
	private void finishApp(){
		
		try {
			Log.d(THIS_FILE, "Dialer Stop Service");
			if (service != null)
				service.forceStopService();
			finish();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;

		switch (item.getItemId()) {
		case R.id.system_opt:
			intent = new Intent(LoginActivity.this,
					MainPrefsActivity.class);
			intent.putExtra("ComFrom", "MainPrefsActivity");
			startActivity(intent);
			break;

		case R.id.help:
			intent = new Intent(LoginActivity.this, HelpUpdate.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ComFrom", "LoginActivity");
			startActivity(intent);
			break;
		case R.id.clear_account:
			intent = new Intent(LoginActivity.this, AccountsList.class);
			startActivityForResult(intent, RELOAD_ACCOUNT);
			break;
		case R.id.exit:
			finishApp();
			break;
		default: 
			break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case RELOAD_ACCOUNT:
			// Reloads the account list after AccountsList returns, whatever the result code.
			initializeData();
			break;
		case RESTART_SIP:
			if (service != null) {
				try {
					service.askThreadedRestart();
				} catch (RemoteException e) {
					Log.w(THIS_FILE, "Unable restart sip stack", e);
				}
			}
			break;
		}

	}

	private void initPage() {

		mainView = inflater.inflate(R.layout.loginpage, null);
		mainView.invalidate();
		setContentView(mainView);

		ResProvider.initInstance(getResources());
		
		ImageButton imgButton = (ImageButton) findViewById(R.id.ImageButton02);
		imgButton.setOnClickListener(this);

		login_edit_account = (EditText) findViewById(R.id.login_edit_account);
		login_edit_pwd = (EditText) findViewById(R.id.login_edit_pwd);
		login_cb_savepwd = (CheckBox) findViewById(R.id.login_cb_savepwd);
		login_cb_auto = (CheckBox) findViewById(R.id.login_cb_auto);
		login_cb_encrypt = (CheckBox) findViewById(R.id.login_cb_encrypt);
		if (savedInstanceState != null) {
			// A saved "isWait" flag reopens dialog RESTART_SIP, which onCreateDialog passes to the
			// superclass.
			if (savedInstanceState.getBoolean("isWait"))
				showDialog(RESTART_SIP);
			msg = savedInstanceState.getString("msg");
			login_edit_account.setText(savedInstanceState.getString("number"));
			login_edit_pwd.setText(savedInstanceState.getString("password"));
			login_cb_savepwd.setChecked(savedInstanceState
					.getBoolean("savepwd"));
			// This focus listener is attached only when restoring from saved state.
			login_cb_savepwd
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton v,
								boolean isChecked) {
							v.requestFocus();
						}
					});
		}
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// Cancelling a dialog that uses this activity as its cancel listener asks whether to exit.
		showConfirmDialog();
	}

	@Override
	protected boolean shouldGoBack() {
		// Returns true after showing the exit confirmation; the exit itself happens only when OK
		// is clicked.
		showConfirmDialog();
		
		return true;
	}
	
	
	/**
	 * 确定是否退出app的窗口
	 */
	public void showConfirmDialog() {
		String strTitle = getText(R.string.confirm_exit).toString();
		String strOk = getString(R.string.button_ok);
		String strBack = getString(R.string.button_back);
		PelleVanDialog dialog = new PelleVanDialog(LoginActivity.this,
				R.string.comfirm_exit_title, 2, strTitle, strOk, strBack);
		dialog.show();
		dialog.setOkClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				stopApp();
			}

		});
	}
	
	private void stopApp() {

	
		// The service is force-stopped only while bound, and finish runs even if the remote call
		// throws.
		try {
			if (service != null)
				service.forceStopService();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
				
		finish();
	
	}

	private void initUiContext(){
		UICore.getInstance().setContext(this);
	}
	/**
	 * Get an account object with it's displayname
	 * @param aDisplayname
	 * @return the matching account, or null if none
	 */
	private SipProfile getAccountByDisplayName(String aDisplayname){
		// Linear search that returns the first account whose display_name matches, or null when
		// the list is empty or has no match.
		if (userVector.size() > 0){
			for (int p = 0; p < userVector.size(); p++){
				if (((SipProfile)userVector.get(p)).display_name.equals(aDisplayname)){
					return ((SipProfile)userVector.get(p));
				}
			}
		}
		
		return null;
	}
}
