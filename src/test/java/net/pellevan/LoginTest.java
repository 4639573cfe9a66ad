/*
 * Logs in through the real screens against the test provider's registrar and checks where each
 * path ends: the main screen, the progress screen on errors or timeouts, the login form after
 * cancel, or a stopped service on exit. Every test starts on the login form reached from the start
 * screen, and destroys the service afterwards so its threads don't carry into the next test. Tests
 * that need a silent server stop the registrar and restart it in finally, so a failed assertion
 * can't leave it down.
 */
package net.pellevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.widget.CheckBox;
import android.widget.TextView;

import com.normetix.utils.PreferencesWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import provider.Provider;
import provider.SipRegistrar;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		Provider.start();
		host = new Host(System.out);
		host.launch(SplashActivity.class);
		// The start screen needs about a second to hand over to the login form.
		host.settle(1000);
	}

	@After
	public void tearDown() {
		host.service.onDestroy();
	}

	private void type(String account, String password) {
		host.run("type login_edit_account " + account);
		host.run("type login_edit_pwd " + password);
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	private boolean checked(String id) {
		return ((CheckBox) host.view(id)).isChecked();
	}

	/** Keeps the progress screens that start from now on. */
	private static Instrumentation.ActivityMonitor progressMonitor() {
		// A non-blocking monitor: starts go through as usual while it counts hits and keeps the
		// last activity. It only sees starts made after it is added.
		return ShadowInstrumentation.getInstrumentation().addMonitor(LoginProcessActivity.class.getName(), null, false);
	}

	@Test
	public void loginOpensMainActivity() {
		// Added before the click so this login's progress screen is caught.
		Instrumentation.ActivityMonitor progress = progressMonitor();
		type("1001", "secret1");
		host.run("click login_btn_login");
		assertTrue(host.settle(1000) instanceof MainActivity);
		// getLastActivity keeps the progress screen even after the main screen covers it, so its
		// last tip can still be read.
		assertEquals("登录SIP服务成功...", ((TextView) progress.getLastActivity().findViewById(R.id.logining_tip_textview)).getText().toString());
		assertTrue(SipRegistrar.isRegistered("1001"));
	}

	@Test
	public void wrongPasswordStaysOnProgressScreen() {
		type("1001", "wrong");
		host.run("click login_btn_login");
		assertTrue(host.settle(1000) instanceof LoginProcessActivity);
		assertEquals("密码错误...", text("logining_tip_textview"));
	}

	@Test
	public void noAnswerMovesThePortOnAndLogsInAgain() throws Exception {
		// With no registrar, register requests go unanswered.
		SipRegistrar.stop();
		try {
			type("1001", "secret1");
			host.run("click login_btn_login");
			assertEquals("正在连接服务器...", text("logining_tip_textview"));
			// Polls up to four seconds while the tip still shows the in-progress text, until the
			// timeout message replaces it.
			for (int i = 0; i < 40 && text("logining_tip_textview").startsWith("正在"); i++) {
				host.settle(100);
			}
			assertEquals("注册超时,更换端口...", text("logining_tip_textview"));
			// The timeout has moved the saved UDP port on to 5061.
			assertEquals("5061", new PreferencesWrapper(host.current()).getPreferenceStringValue("network_udp_transport_port"));
		} finally {
			// Restarting the registrar lets the retry on the new port succeed.
			SipRegistrar.start(Provider.start());
		}
		assertTrue(host.settle(2000) instanceof MainActivity);
	}

	@Test
	public void cancelLogsOutAndGoesBackToTheForm() throws Exception {
		SipRegistrar.stop();
		try {
			type("1002", "secret2");
			host.run("click login_btn_login");
			// Cancels at once, while the register request is still unanswered.
			host.run("click cancel_btn_id");
			assertTrue(host.current() instanceof LoginActivity);
		} finally {
			// The login, still sent again, now gets through; the logout after it removes it
			SipRegistrar.start(Provider.start());
		}
		host.settle(2000);
		assertFalse(SipRegistrar.isRegistered("1002"));
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void nextLaunchFillsTheFormAndItsDropDown() {
		type("1002", "secret2");
		host.run("click login_btn_login");
		host.settle(1000);
		host.launch(SplashActivity.class);
		host.settle(1000);
		// Without save-password the next launch fills in only the username.
		assertEquals("1002", text("login_edit_account"));
		assertEquals("", text("login_edit_pwd"));
		type("1001", "secret1");
		// Turns on save-password and encryption for 1001.
		host.run("click login_cb_savepwd");
		host.run("click login_cb_encrypt");
		host.run("click login_btn_login");
		host.settle(1000);
		host.launch(SplashActivity.class);
		assertTrue(host.settle(1000) instanceof LoginActivity);
		assertEquals("1001", text("login_edit_account"));
		assertEquals("secret1", text("login_edit_pwd"));
		assertTrue(checked("login_cb_savepwd") && checked("login_cb_encrypt") && !checked("login_cb_auto"));
		// Opens the saved accounts' drop-down; item 1 is 1002, the older login, which brings back
		// its own empty password and unchecked boxes.
		host.run("click ImageButton02");
		host.run("item 1");
		assertEquals("1002", text("login_edit_account"));
		assertEquals("", text("login_edit_pwd"));
		assertFalse(checked("login_cb_savepwd") || checked("login_cb_encrypt"));
	}

	@Test
	public void autoLoginGoesStraightToLogin() {
		type("1001", "secret1");
		host.run("click login_cb_auto");
		host.run("click login_btn_login");
		assertTrue(host.settle(1000) instanceof MainActivity);
		// Added after the first login, so it counts only the relaunch; one hit shows the relaunch
		// went through the progress screen instead of stopping at the form.
		Instrumentation.ActivityMonitor progress = progressMonitor();
		host.launch(SplashActivity.class);
		assertTrue(host.settle(2000) instanceof MainActivity);
		assertEquals(1, progress.getHits());
	}

	@Test
	public void leavingTheMainScreenPostsTheNotificationThatLeadsBack() {
		type("1001", "secret1");
		host.run("click login_btn_login");
		MainActivity main = (MainActivity) host.settle(1000);
		host.run("home");
		// The notification posted on leaving uses the app icon's resource id as its notification
		// id.
		Notification n = shadowOf(host.notificationManager()).getNotification(R.drawable.icon);
		assertEquals("PelleVan", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		host.run("notification");
		// The same instance: the tap brings back the existing main screen rather than a new one.
		assertSame(main, host.current());
		host.launch(SplashActivity.class);
		assertTrue(host.settle(1000) instanceof LoginActivity);
		// Returning to the form clears the notification.
		assertEquals(0, shadowOf(host.notificationManager()).size());
	}

	@Test
	public void menuExitStopsTheService() {
		host.run("click login_option");
		host.run("item 3");
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		// Exit finishes every screen, so the host's stack is empty.
		assertEquals(null, host.current());
	}

	@Test
	public void backKeyDialogExitStopsTheService() {
		// Back on the form shows a confirmation dialog, whose OK button exits.
		host.run("back");
		host.run("click qq_dialog_ok_btn_id");
		assertTrue(shadowOf(host.service).isStoppedBySelf());
		assertEquals(null, host.current());
	}
}
