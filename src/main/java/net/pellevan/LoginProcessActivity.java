/*
 * Runs the login progress screen. It binds to and starts the SIP service, and once the binder
 * arrives it starts SIP and submits the credentials taken from the launching intent's extras.
 * Registration broadcasts are turned into handler messages, so every status change and retry runs
 * through handleMessage on the main thread. Code 0 only sets the status text, 1 also opens
 * MainActivity, 2 moves to the next UDP port and logs in again, and 4 is passed on to UICore.
 * Cancel logs out and returns to LoginActivity.
 */
package net.pellevan;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.service.SipService;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.widgets.PelleVanDialog;

public class LoginProcessActivity extends PelleVanActivity implements
		Handler.Callback {

	/**
	 * Progress animation taken from the image's background; it is restarted by AnimationRunnable
	 * after every resume.
	 */
	AnimationDrawable anim;
	Dialog dialog;

	private static final String THIS_FILE = "LoginProgressActivity";
	private int currentAccountId = -1;
	/**
	 * These are reread from the extras on every attempt, so a timeout retry sends the same
	 * credentials and flags again.
	 */
	private String uin;
	private String pwd;
	private boolean autologinIsChecked;
	private boolean savepwdIsChecked;
	private boolean sipencrypt;

	private PreferencesWrapper prefsWrapper;
	// DB adapter
	private DBAdapter db = null;
	/**
	 * Set only in onServiceConnected and null until the bind completes, which is why
	 * restartActivity checks it before logging out.
	 */
	private ISipService service;
	private BroadcastReceiver registrationReceiver;
	

	private Handler handler;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			// Login starts from this callback because the remote interface cannot be used until
			// the binder is delivered.
			startServiceAndLogin();
		}

		public void onServiceDisconnected(ComponentName className) {

		}
	};

	private void startServiceAndLogin() {
		try {
			// Start the service
			service.sipStart();
			Bundle extras = getIntent().getExtras();	
			SipProfile account = (SipProfile)extras.getParcelable("account");
			uin = extras.getString("uin");
			pwd = extras.getString("pwd");
			savepwdIsChecked = extras.getBoolean("savePwdIsChecked");
			autologinIsChecked = extras.getBoolean("isAutoLogin");
			sipencrypt = extras.getBoolean("sipEncrypt");
			// The account extra is optional; without it, id -1 is passed to accountLogin.
			if(account != null) {			
				Log.d(THIS_FILE,"Login account wizard:"+ account.wizard);
				service.accountLogin(account.id, uin, pwd, autologinIsChecked, savepwdIsChecked, sipencrypt);
			}
			else {
				service.accountLogin(-1, uin, pwd, autologinIsChecked, savepwdIsChecked, sipencrypt);
			}
			
		} catch (RemoteException e) {
			// The failure is only printed, so the screen keeps waiting with its current status
			// text.
			e.printStackTrace();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(THIS_FILE,"Unbind from service");
		try {
			// Any exception from unbinding, for example when no binding is registered, is ignored.
			unbindService(connection);
		}catch(Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		if(dialog != null) {
			dialog.dismiss();
		}
		// Only pending status-text messages (what 0) are removed before the handler reference is
		// dropped.
		handler.removeMessages(0);
		handler = null;
		super.onDestroy();
	}
	private void restartActivity() {
		Intent intent = new Intent(LoginProcessActivity.this, LoginActivity.class);
		// CLEAR_TOP reuses an existing LoginActivity in the task and closes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("SwitchAccount", false);
		if (service != null){
			try {
				service.accountLogout();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		startActivity(intent);
		finish();
		
		
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(THIS_FILE, "Pausing dialer");

		try {
			// Paired with the registration in onResume, so status broadcasts are handled only
			// between resume and pause.
			unregisterReceiver(registrationReceiver);
		} catch (Exception e) {
			Log.e(THIS_FILE, "Not possible to unregister ", e);
		}

	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		registerReceiver(registrationReceiver, new IntentFilter(
				"com.normetix.service.REGISTRATION_CHANGED"));
		UICore.setHandlers(handler);

		AnimationRunnable animation = new AnimationRunnable();
		// The animation starts from a runnable 200 ms later, not directly, because an
		// AnimationDrawable not yet attached to a window may not animate when started.
		handler.postDelayed(animation, 200);

		
	}
	
	private void gotoMainActivity(){
		Thread t = new Thread() {
			   @Override
			   public void run() {
				  try {
					  // The half-second pause leaves the success text visible, and finish removes
					  // this screen so Back does not return to it.
					  sleep(500);
					  Intent intent = new Intent(LoginProcessActivity.this, MainActivity.class);
					  startActivity(intent);
					  finish();
				   } catch (InterruptedException e) {
				   
				   }
			    	
			   }
		};
		t.start();
				
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		prefsWrapper = new PreferencesWrapper(this);
		Intent serviceIntent = new Intent(this, SipService.class);
		try {
			// With flags 0 the bind does not create the service; startService creates it, and the
			// connection callback fires once it is running.
			bindService(serviceIntent, connection, 0);
			startService(serviceIntent);
		} catch (Exception e) {
		}
		UICore.getInstance().setContext(this);

		handler = new Handler(this);
		
		View cancel = createCancelPanel(new View.OnClickListener() {
			
			public void onClick(View view) {
				
				UICore.setCurrentView(view);
				restartActivity();
			}
		});
		
		View main_view = makeView(-1, null,
				R.layout.logining_layout, null, -1, cancel);
		setContentView(main_view);
		View content = main_view.getRootView();		
		content.setBackgroundColor(Color.WHITE);
		
		ImageView logining_anim = (ImageView) findViewById(R.id.logining_anim_imgview);		
		anim = (AnimationDrawable) logining_anim.getBackground();
		

		// The first status text goes through the same handler path that the broadcasts later use.
		Message msg = Message.obtain(handler, 0, "正在连接服务器...");
		handler.sendMessage(msg);

		

		UICore.getInstance().setContext(this);
		
		registrationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle args = intent.getExtras();
				if (args != null) {
					// A missing statuscode reads as 0, so it changes nothing here, as does any
					// code other than 200, 401 or 408.
					int statuscode = args.getInt("statuscode");
					if (statuscode == 200) {
						Message msg = Message.obtain(handler, 1, "登录SIP服务成功...");
						handler.sendMessage(msg);
					} else if (statuscode == 401) {
						Message msg = Message.obtain(handler, 0, "密码错误...");
						handler.sendMessage(msg);
					}
					else if(statuscode == 408) {
						
						Message msg = Message.obtain(handler, 2, "注册超时,更换端口...");
						handler.sendMessage(msg);
					}
				}
			}
		};

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		// Id 0 builds the exit confirmation dialog, and other ids fall back to the superclass.
		case 0: {
			
			String message = getText(R.string.confirm_exit).toString();
			String pos = getString(R.string.button_ok);
			String neg = getString(R.string.button_back);
			dialog = new PelleVanDialog(this, R.string.comfirm_exit_title,  2, message, pos, neg);
			
			
		}
			break;
		default:
			dialog = super.onCreateDialog(id);

		}
		return dialog;
	}

	private void checkValid(boolean shouldSaveConfig) {
	}

	public boolean hasBackground() {
		return false;
	}

	

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0: {
			TextView textview = (TextView)this.findViewById(R.id.logining_tip_textview);
			textview.setText(msg.obj.toString());

		}
			break;
		case 1: {
			TextView textview = (TextView)this.findViewById(R.id.logining_tip_textview);
			textview.setText(msg.obj.toString());
			gotoMainActivity();
		}
			break;
		case 2: {
			TextView textview = (TextView)this.findViewById(R.id.logining_tip_textview);
			textview.setText(msg.obj.toString());
			// Registration timed out: try the next UDP port, wrapping back to 5060
			String port_str = prefsWrapper.getPreferenceStringValue("network_udp_transport_port");
			// For example, 5100 becomes 5101, while 6000 becomes 6001, which is over the limit and
			// wraps to 5060. A missing or non-numeric value makes parseInt throw
			// NumberFormatException.
			Integer port = Integer.parseInt(port_str);
			port += 1;
			if(port > 6000)port = 5060;
			prefsWrapper.setPreferenceStringValue("network_udp_transport_port",port.toString());
			try {
				// SIP is stopped here and started again by startServiceAndLogin, which also
				// resends the login.
				service.sipStop();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			startServiceAndLogin();
			
		}
			break;
		case 4:
			UICore.getInstance().handleMessages(msg);
			break;
		default:
			break;
		}
		// Returning false lets the Handler fall through to its own handleMessage, which does
		// nothing for a plain Handler.
		return false;
	}

	private class AnimationRunnable implements Runnable {

		public AnimationRunnable() {

		}

		public void run() {
			if (anim != null) {
				// Stopping first makes start replay from the first frame, since start has no
				// effect on a drawable that is already running.
				anim.stop();
				anim.start();
			}
		}

	}
	

}
