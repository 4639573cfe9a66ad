/*
 * Registers accounts for the screens that bind to it. Each binder call queues a task on the one
 * network thread, so socket, registrar and loggedIn change in call order without locks;
 * saveAccount alone runs on the caller's thread. accountLogin resolves the account's domain into
 * registrar, which openSocket needs. Until a first login, sipStart therefore does nothing and
 * accountLogout has nothing to unregister. Each login's status code goes out as a broadcast to
 * this package.
 */
package com.normetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.impl.PelleVan;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Logs the accounts in: saves them and registers them with their SIP registrar over UDP, then
 * broadcasts the outcome. The socket and the registrations are handled on one network thread.
 */
public class SipService extends Service {

	private static final String THIS_FILE = "SipService";
	private static final String ACTION_REGISTRATION_CHANGED = "com.normetix.service.REGISTRATION_CHANGED";
	private static final int SIP_PORT = 5060;
	private static final int EXPIRES = 3600;

	/**
	 * With one thread, a login waits behind the one before it, up to two requests of TIMEOUT_MS
	 * each.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	// Touched on the network thread only
	private DatagramSocket socket;
	private InetSocketAddress registrar;
	/**
	 * The account of the last login that got 200; accountLogout unregisters it.
	 */
	private SipProfile loggedIn;

	private final ISipService.Stub binder = new ISipService.Stub() {
		public void sipStart() {
			network.execute(new Runnable() {
				public void run() {
					try {
						if (registrar != null) {
							openSocket();
						}
					} catch (IOException e) {
						Log.w(THIS_FILE, "Unable to open the SIP socket", e);
					}
				}
			});
		}

		public void sipStop() {
			network.execute(new Runnable() {
				public void run() {
					if (socket != null) {
						socket.close();
						socket = null;
					}
				}
			});
		}

		public void accountLogin(long accountId, String username, String password, boolean autoLogin,
				boolean savePassword, boolean sipEncrypt) {
			final SipProfile account = saveAccount(accountId, username, password, autoLogin, savePassword, sipEncrypt);
			network.execute(new Runnable() {
				public void run() {
					// Stays 408 when the domain cannot be resolved or the socket cannot open, the
					// same code a silent registrar gives.
					int statuscode = 408;
					try {
						registrar = new InetSocketAddress(InetAddress.getByName(account.getDomain()), SIP_PORT);
						statuscode = new SipRegistration(openSocket(), registrar, account).register(EXPIRES);
					} catch (IOException e) {
						Log.w(THIS_FILE, "Unable to reach the registrar", e);
					}
					Log.d(THIS_FILE, "Registration of " + account.acc_id + ": " + statuscode);
					// Any code other than 200 clears the previously logged-in account.
					loggedIn = statuscode == 200 ? account : null;
					// Receivers read the result from the "statuscode" extra.
					sendBroadcast(new Intent(ACTION_REGISTRATION_CHANGED).setPackage(getPackageName())
							.putExtra("statuscode", statuscode));
				}
			});
		}

		public void accountLogout() {
			network.execute(new Runnable() {
				public void run() {
					try {
						if (loggedIn != null) {
							// Expires 0 removes the registration; the answer is not checked, and
							// loggedIn is cleared either way.
							new SipRegistration(openSocket(), registrar, loggedIn).register(0);
						}
					} catch (IOException e) {
						Log.w(THIS_FILE, "Unable to open the SIP socket", e);
					}
					loggedIn = null;
				}
			});
		}

		public void forceStopService() {
			// The logout task is queued before the stop task, so the unregister goes out before
			// the socket closes.
			accountLogout();
			sipStop();
			stopSelf();
		}

		public void askThreadedRestart() {
			new Thread("RestartSip") {
				public void run() {
					// Both tasks are queued from this thread in order, so the socket closes before
					// it reopens with the current port setting.
					sipStop();
					sipStart();
				}
			}.start();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Lets the registrations under way end, then closes the socket
		try {
			binder.sipStop();
			network.shutdown();
			// Waits up to 4000 ms, enough for both requests of one registration.
			network.awaitTermination(2 * SipRegistration.TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Saves the account that logs in: the saved one with that id when the username is its own,
	 * else the saved one with that username, else a new one on the provider's domain.
	 */
	private SipProfile saveAccount(long accountId, String username, String password, boolean autoLogin,
			boolean savePassword, boolean sipEncrypt) {
		DBAdapter db = new DBAdapter(this);
		db.open();
		SipProfile account = db.getAccount(accountId);
		// A login with another username on that id picks, or creates, the account of that username
		// instead.
		if (account == null || !username.equals(account.username)) {
			account = db.getAccountByUsername(username);
		}
		if (account == null) {
			account = new SipProfile();
			account.wizard = "PELLEVAN";
			account.username = username;
			account.display_name = username;
			// A new account is placed on the built-in wizard's domain, so username "alice" gives
			// "sip:alice@" followed by that domain.
			account.acc_id = "sip:" + username + "@" + new PelleVan().getDomain();
		}
		account.data = password;
		account.auto_login = autoLogin ? 1 : 0;
		account.save_pwd = savePassword ? 1 : 0;
		account.sip_encrypt = sipEncrypt ? 1 : 0;
		// Every login overwrites the password and options, and the new last_login puts this
		// account first in getAccountsOrderByLastLogin.
		account.last_login = System.currentTimeMillis();
		db.saveAccount(account);
		db.close();
		return account;
	}

	/**
	 * The socket, opened when closed: on the port of network_udp_transport_port and the local
	 * address that faces the registrar.
	 */
	private DatagramSocket openSocket() throws IOException {
		if (socket == null) {
			// Connecting a UDP socket sends nothing but fixes the local address that routes to the
			// registrar; binding that address makes Via and Contact name it.
			DatagramSocket probe = new DatagramSocket();
			probe.connect(registrar);
			InetAddress local = probe.getLocalAddress();
			probe.close();
			// The port is read each time the socket opens, so a changed port takes effect after
			// sipStop; a setting never stored reads as "5060".
			int port = Integer.parseInt(new PreferencesWrapper(this).getPreferenceStringValue("network_udp_transport_port"));
			socket = new DatagramSocket(new InetSocketAddress(local, port));
		}
		return socket;
	}
}
