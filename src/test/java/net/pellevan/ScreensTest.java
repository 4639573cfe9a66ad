/*
 * Launches the app's other screens in Robolectric through Host and checks what they show and where
 * their buttons and menus lead. Tests drive the screens with Host's text commands and read views
 * by id name. They also inspect Robolectric shadows of toasts, logs, windows, the package manager
 * and service binding. saveAccount writes SipProfile rows straight through DBAdapter, so screens
 * that read saved accounts find them without a login.
 */
package net.pellevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;
import com.normetix.ui.AccountsList;
import com.normetix.ui.Dialer;
import com.normetix.ui.HelpActivity;
import com.normetix.ui.SettingManagerActivity;
import com.normetix.ui.help.HelpUpdate;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.widgets.AccountChooserButton;
import com.normetix.widgets.PelleVanDialog;
import com.normetix.widgets.PelleVanToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import net.pellevan.ui.ChargeActivity;
import net.pellevan.ui.MainPrefsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The Robolectric application shared with the code under test; saveAccount writes to its
	 * database, and the preference checks read its SharedPreferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() {
		host = new Host(System.out);
	}

	/** Saves an account as the login does, logged in at lastLogin. */
	public static SipProfile saveAccount(Context context, String username, String password, long lastLogin) {
		// Filled like an account saved by the login: the password goes into data, the wizard is
		// PELLEVAN, acc_id is a sip address at the provider realm, and last_login orders the
		// accounts.
		SipProfile account = new SipProfile();
		account.username = username;
		account.display_name = username;
		account.data = password;
		account.wizard = "PELLEVAN";
		account.acc_id = "sip:" + username + "@sip.provider.example";
		account.last_login = lastLogin;
		// The database is opened for this one save and closed again, so a test can call this
		// before any screen exists.
		DBAdapter db = new DBAdapter(context);
		db.open();
		db.saveAccount(account);
		db.close();
		return account;
	}

	/**
	 * The title is the first child of the qq_top container; it is cast to TextView, so a layout
	 * with another first child fails here.
	 */
	private String title() {
		return ((TextView) ((ViewGroup) host.view("qq_top")).getChildAt(0)).getText().toString();
	}

	/**
	 * A screen's list is the first child of qq_body; the counts below are its rows.
	 */
	private ListView body() {
		return (ListView) ((ViewGroup) host.view("qq_body")).getChildAt(0);
	}

	private String text(String id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	@Test
	public void mainScreenAndDialerShowTheAccountLoggedInLast() {
		// 1001 gets the later last_login (2 against 1), and both the chooser and the dialer must
		// show it.
		saveAccount(app, "1002", "secret1", 1);
		saveAccount(app, "1001", "secret1", 2);
		host.launch(MainActivity.class);
		AccountChooserButton button = (AccountChooserButton) host.view("accountChooserButton");
		assertEquals("1001", button.getText().toString());
		assertEquals("余额", text("title"));

		// The dialer is launched alone, so it is handed the main screen's chooser button before
		// updateRegistrations; txt_account must then show 1001.
		Dialer dialer = (Dialer) host.launch(Dialer.class);
		dialer.setAccountChooserButton(button);
		dialer.updateRegistrations(button);
		assertEquals("1001", text("txt_account"));
	}

	@Test
	public void loginMenuOpensSettingsHelpAndSavedAccounts() {
		host.launch(LoginActivity.class);
		host.run("type login_edit_account 1003");
		host.run("click login_option");
		assertEquals("MenuDialog", host.dialog().getClass().getSimpleName());
		// The typed account must still be there with the menu dialog open.
		assertEquals("1003", text("login_edit_account"));
		// Menu item 0 opens the preferences; setText on an EditTextPreference persists the value,
		// so PreferencesWrapper must read the same 5070.
		host.run("item 0");
		assertTrue(host.current() instanceof MainPrefsActivity);
		EditTextPreference port = (EditTextPreference) ((PreferenceActivity) host.current())
				.findPreference("network_udp_transport_port");
		port.setText("5070");
		assertEquals("5070", new PreferencesWrapper(app).getPreferenceStringValue("network_udp_transport_port"));
		// Each menu item is reached again from the login screen after going back.
		host.run("back");

		host.run("click login_option");
		host.run("item 1");
		assertTrue(host.current() instanceof HelpUpdate);
		host.run("back");

		host.run("click login_option");
		host.run("item 2");
		assertTrue(host.current() instanceof AccountsList);
	}

	@Test
	public void helpShowsAboutUnderItsOwnTitleAndReachesFeedback() {
		host.launch(HelpUpdate.class);
		host.run("item 0");
		assertTrue(host.current() instanceof PelleVanViewActivity);
		// The about body shows version text, and its title bar must carry the about title rather
		// than the help title it was opened from.
		assertTrue(text("contentText").contains("Version:1.0 1"));
		assertEquals("关于", title());
		host.run("back");
		host.run("item 1");
		boolean feedback = false;
		// Feedback is visible only through the UMFeedbackService stub's log lines; only
		// openUmengFeedbackSDK logs a message containing feedback.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			feedback |= item.tag.equals("UMFeedbackService") && item.msg.contains("feedback");
		}
		assertTrue(feedback);
	}

	@Test
	public void savedAccountsCanBeRemovedAndTheLoginFormReloads() {
		saveAccount(app, "1002", "secret1", 1);
		saveAccount(app, "1001", "secret1", 2);
		host.launch(LoginActivity.class);
		assertEquals("1001", text("login_edit_account"));
		host.run("click login_option");
		host.run("item 2");
		// Long-pressing the first row removes one of the two saved accounts. Since the login form
		// then shows 1002, the removed row was 1001.
		host.run("longitem 0");
		assertEquals(1, ((AccountsList) host.current()).getListAdapter().getCount());
		// Back must make the login form reload from the remaining accounts rather than keep the
		// 1001 it showed.
		host.run("back");
		assertTrue(host.current() instanceof LoginActivity);
		assertEquals("1002", text("login_edit_account"));
	}

	@Test
	public void backKeyOnTheLoginFormAsksBeforeExiting() {
		host.launch(LoginActivity.class);
		// Back on the login form opens a PelleVanDialog instead of leaving; its cancel button must
		// close it and leave the activity running.
		host.run("back");
		assertTrue(host.dialog() instanceof PelleVanDialog);
		host.run("click qq_dialog_cancel_btn_id");
		assertNull(host.dialog());
		assertFalse(host.current().isFinishing());
		host.run("back");
		Activity login = host.current();
		// The OK button of the second exit dialog must finish the login activity.
		host.view("qq_dialog_ok_btn_id").performClick();
		assertTrue(login.isFinishing());

		// before the service has connected, too; the finished screen's dialog goes with it
		host.dialog().dismiss();
		// With the SipService action unbindable, bindService fails, so the exit is checked for a
		// login screen whose service never connected.
		shadowOf((Application) app).declareActionUnbindable("com.normetix.service.SipService");
		login = host.launch(LoginActivity.class);
		host.run("back");
		host.view("qq_dialog_ok_btn_id").performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void otherScreensOpenWithWhatTheyShow() {
		// ChargeActivity is given the account as an extra; its body list must hold three rows.
		host.launch(new Intent(app, ChargeActivity.class).putExtra("account", "1001"));
		assertEquals(3, body().getCount());
		host.launch(SettingManagerActivity.class);
		assertEquals("系统设置", title());
		host.launch(HelpActivity.class);
		assertEquals("帮助", title());
		assertEquals(2, body().getCount());
		// PelleVanViewActivity takes its title either as a string resource id under title or as
		// text under titleStr, and its body layout under bodyViewID.
		host.launch(new Intent(app, PelleVanViewActivity.class).putExtra("title", R.string.help)
				.putExtra("bodyViewID", R.layout.about_view_layout));
		assertEquals("帮助", title());
		host.launch(new Intent(app, PelleVanViewActivity.class).putExtra("titleStr", "标题")
				.putExtra("bodyViewID", R.layout.about_view_layout));
		assertEquals("标题", title());
	}

	@Test
	public void pelleVanToastShowsItsViewForItsDurationAndCancelHidesIt() {
		PelleVanToast toast = (PelleVanToast) PelleVanToast.makeToast(app, "消息", Toast.LENGTH_SHORT);
		toast.show();
		// The main looper is idled so that the show takes effect; idling 2100 ms must then be
		// enough for a LENGTH_SHORT toast to hide its view.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toast.isViewShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(toast.isViewShown());

		// A second show followed by cancel before its time is up must hide the view at once.
		toast.show();
		shadowOf(Looper.getMainLooper()).idle();
		toast.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toast.isViewShown());
	}

	@Test
	public void createFileIsUnderTheExternalStorageOrReportsIt() throws IOException {
		PelleVanApplication application = (PelleVanApplication) app;
		// With storage mounted, the file lies at the relative name under the external storage
		// directory, and its parent folders are created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = application.createFile("pellevan/log.txt", false);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "pellevan/log.txt").getPath(), file.getPath());
		assertTrue(file.getParentFile().isDirectory());

		// With storage removed, createFile throws IOException and shows a message; the text is
		// gathered from every window view that has a qq_message TextView.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		try {
			application.createFile("pellevan/log.txt", false);
			fail();
		} catch (IOException expected) {
		}
		// Idled so that the message window is attached before the window manager shadow is read.
		shadowOf(Looper.getMainLooper()).idle();
		String shown = "";
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			TextView message = (TextView) v.findViewById(R.id.qq_message);
			shown += message == null ? "" : message.getText();
		}
		assertEquals("SD卡不存在或不可用", shown);
	}

	@Test
	public void uiCoreOpensItsDialogAndKeepsOneToast() {
		Activity activity = host.launch(HelpActivity.class);
		UICore.getInstance().setContext(activity);
		// Message code 4 makes UICore open a PelleVanDialog on the context set just before.
		UICore.getInstance().handleMessages(Message.obtain(null, 4));
		assertTrue(host.dialog() instanceof PelleVanDialog);

		// Two toasts in a row use one Toast object: the latest is the same instance, now showing
		// the second text.
		UICore.showToastMessage("一");
		Toast first = ShadowToast.getLatestToast();
		UICore.showToastMessage("二");
		assertSame(first, ShadowToast.getLatestToast());
		assertEquals("二", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void skinsGiveTheDefaultBackgroundAndFallBackToIt() {
		Activity activity = host.launch(HelpActivity.class);
		// The default skin gives the window decor a bitmap background, checked by its width.
		BitmapDrawable background = (BitmapDrawable) activity.getWindow().getDecorView().getBackground();
		assertNotNull(background);
		assertEquals(32, background.getBitmap().getWidth());

		((SkinActivity) activity).setSkin("com.example.missing.skin");
		host.settle(0);
		// A skin package that is not installed makes the activity finish and a fresh HelpActivity
		// take its place, with the stored skin set back to default.
		assertTrue(activity.isFinishing());
		assertTrue(host.current() instanceof HelpActivity);
		assertEquals("default", app.getSharedPreferences("PelleVanSharePrefs", Context.MODE_PRIVATE).getString("skin", null));

		// an installed skin loads
		PackageInfo skin = new PackageInfo();
		// A bare PackageInfo whose applicationInfo names the same package is enough for the shadow
		// package manager to list the skin. Choosing it then restarts into HelpActivity and keeps
		// the choice stored.
		skin.packageName = "com.example.skin";
		skin.applicationInfo = new ApplicationInfo();
		skin.applicationInfo.packageName = skin.packageName;
		shadowOf(app.getPackageManager()).installPackage(skin);
		((SkinActivity) host.current()).setSkin("com.example.skin");
		host.settle(0);
		assertTrue(host.current() instanceof HelpActivity);
		assertEquals("com.example.skin", app.getSharedPreferences("PelleVanSharePrefs", Context.MODE_PRIVATE).getString("skin", null));
	}
}
