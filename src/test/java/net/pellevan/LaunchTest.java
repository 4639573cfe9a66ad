/*
 * Checks that the launcher's start screen ends on an empty login form, and that DBAdapter gives
 * saved accounts back sorted by their last-login value, newest first.
 */
package net.pellevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchReachesTheLoginForm() {
		Host host = new Host(System.out);
		host.launch(SplashActivity.class);
		// A second and a half of settling lets the start screen move on to the login form.
		assertTrue(host.settle(1500) instanceof LoginActivity);
		assertEquals("", ((EditText) host.view("login_edit_account")).getText().toString());
		assertEquals("登录", ((android.widget.Button) host.view("login_btn_login")).getText().toString());
	}

	@Test
	public void savedAccountsComeBackNewestLoginFirst() {
		// Last-login values 20, 30 and 10 are saved out of order, so the expected 1003, 1001, 1002
		// can only come from the sort.
		ScreensTest.saveAccount(RuntimeEnvironment.getApplication(), "1001", "secret1", 20);
		ScreensTest.saveAccount(RuntimeEnvironment.getApplication(), "1003", "secret1", 30);
		ScreensTest.saveAccount(RuntimeEnvironment.getApplication(), "1002", "secret1", 10);
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		List<SipProfile> accounts = db.getAccountsOrderByLastLogin();
		db.close();
		assertEquals("1003", accounts.get(0).username);
		assertEquals("1001", accounts.get(1).username);
		assertEquals("1002", accounts.get(2).username);
	}
}
