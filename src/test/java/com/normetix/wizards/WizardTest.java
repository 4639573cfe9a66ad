/*
 * Opens the saved account 1001 in BasePrefsWizard through the login screen's menu, then checks
 * what the wizard shows. It also checks that the wizard saves a changed username but refuses an
 * empty one and leaves the database as it was.
 */
package com.normetix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;

import com.normetix.db.DBAdapter;

import net.pellevan.Host;
import net.pellevan.LoginActivity;
import net.pellevan.ScreensTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private Host host;
	private BasePrefsWizard wizard;

	@Before
	public void openTheSavedAccountInItsWizard() throws Exception {
		Provider.start();
		// The account the wizard opens; the last argument is its last-login time.
		ScreensTest.saveAccount(RuntimeEnvironment.getApplication(), "1001", "secret1", 1);
		host = new Host(System.out);
		host.launch(LoginActivity.class);
		host.run("click login_option");
		host.run("item 2");
		host.run("item 0");
		// After the menu steps, item 2 and then item 0, the wizard is on top of the host's stack.
		wizard = (BasePrefsWizard) host.current();
	}

	private EditTextPreference username() {
		return (EditTextPreference) wizard.findPreference("username");
	}

	@Test
	public void theWizardShowsTheAccountAndSavesAChangedUsername() {
		assertEquals("1001", username().getSummary());
		assertNull(wizard.findPreference("display_name"));
		assertNull(wizard.findPreference("password"));
		// The balance query runs in the background; a second of settling lets its toast appear.
		host.settle(1000);
		assertEquals("余额：12.5", Host.toastText());

		username().setText("1003");
		host.run("click save_bt");
		// A non-empty username lets save finish the wizard.
		assertTrue(wizard.isFinishing());
		host.run("back");
		assertTrue(host.current() instanceof LoginActivity);
		assertEquals("1003", ((android.widget.TextView) host.view("login_edit_account")).getText().toString());
	}

	@Test
	public void anEmptiedUsernameIsNotSaved() {
		username().setText("");
		host.run("click save_bt");
		// An empty username keeps the wizard open and puts the error text into the preference's
		// summary instead.
		assertFalse(wizard.isFinishing());
		assertEquals("不能为空", username().getSummary());
		DBAdapter db = new DBAdapter(wizard);
		db.open();
		// The database still holds the old username.
		assertEquals("1001", db.getAccountsOrderByLastLogin().get(0).username);
		db.close();
	}
}
