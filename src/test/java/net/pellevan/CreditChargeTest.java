/*
 * End-to-end tests of the balance query and the card charge screens, run through Host against the
 * test provider's accounts and web services. Accounts are written straight into the database with
 * the current time as their last login, so the screens pick them up. Toasts are awaited by
 * polling, since the queries answer off the main thread.
 */
package net.pellevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.normetix.wizards.BasePrefsWizard;

import net.pellevan.ui.ChargeActivity;
import net.pellevan.ui.ChargeCardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import provider.Accounts;
import provider.Provider;
import provider.WebServices;

@RunWith(RobolectricTestRunner.class)
public class CreditChargeTest {

	private Accounts accounts;
	private Host host;

	@Before
	public void setUp() throws Exception {
		accounts = Provider.start();
		host = new Host(System.out);
	}

	/** Saves an account as the last logged in, as the login does. */
	private long save(String username, String password) {
		return ScreensTest.saveAccount(RuntimeEnvironment.getApplication(), username, password, System.currentTimeMillis()).id;
	}

	/** Carries out the command and waits for its toast, up to two seconds; gives its text. */
	private String toast(String command) {
		// Clearing the shown toasts makes toastText null until a new one appears, so an older
		// toast can't pass for this command's answer.
		ShadowToast.reset();
		host.run(command);
		return awaitToast();
	}

	private String awaitToast() {
		// Polls up to twenty times 100 ms and stops early at the first toast; gives null if none
		// came.
		for (int i = 0; i < 20 && Host.toastText() == null; i++) {
			host.settle(100);
		}
		return Host.toastText();
	}

	@Test
	public void creditShowsTheBalance() {
		save("1001", "secret1");
		host.launch(MainActivity.class);
		assertEquals("余额：" + accounts.balance("1001"), toast("click to_change_status"));
		// The query's address must not carry the password as typed.
		assertFalse(WebServices.lastAddress.contains("secret1"));
	}

	@Test
	public void chargeWithACard() {
		save("1002", "secret2");
		host.launch(MainActivity.class);
		host.run("click to_news_area");
		host.run("click to_sys_option_area");
		assertTrue(host.current() instanceof ChargeActivity);
		host.run("item 1");
		host.run("item 2");
		host.run("item 0");
		assertTrue(host.current() instanceof ChargeCardActivity);
		assertEquals("1002", ((TextView) host.view("charge_edit_account")).getText().toString());
		host.run("click buycard_btn");
		// The news button and the charge list's items 1 and 2 each open a page outside the app, in
		// that order; buycard_btn adds the fourth.
		assertEquals("http://news.example/top/", host.outside.get(0).getDataString());
		assertEquals("http://webservice.payhub.example/aliWapBankPay.jsp?username=1002", host.outside.get(1).getDataString());
		assertEquals("http://www.voipco.example/card/MobileCardsPaywap.html?&account=1002", host.outside.get(2).getDataString());
		assertEquals("http://s.m.taobao.com/search.htm?q=pellevan", host.outside.get(3).getDataString());
		for (Intent it : host.outside) {
			assertEquals(Intent.ACTION_VIEW, it.getAction());
		}

		host.run("click charge_btn");
		// The card number is checked before the account.
		assertEquals("卡号不能为空", Host.toastText());
		// type with no text empties the prefilled account field.
		host.run("type charge_edit_account");
		host.run("type charge_edit_cardnum 80010002");
		host.run("click charge_btn");
		assertEquals("充值帐号不能为空", Host.toastText());
		double before = accounts.balance("1002");
		host.run("type charge_edit_account 1002");
		host.run("type charge_edit_pwd 222222");
		// After a successful charge the card screen finishes, leaving the charge list on top.
		assertEquals("充值成功，充入30元", toast("click charge_btn"));
		assertTrue(host.current() instanceof ChargeActivity);
		host.run("back");
		// The balance is now 30 more than before the charge.
		assertEquals("余额：" + (before + 30), toast("click to_change_status"));

		host.run("click to_sys_option_area");
		host.run("item 0");
		host.run("type charge_edit_cardnum 80010002");
		host.run("type charge_edit_pwd 222222");
		// The same card and password a second time are refused as already used.
		assertEquals("该卡已被使用", toast("click charge_btn"));
	}

	@Test
	public void creditAnswersGoodAndRefused() {
		Intent wizard = new Intent(RuntimeEnvironment.getApplication(), BasePrefsWizard.class);
		ShadowToast.reset();
		// The same Intent is reused, and putExtra replaces its id; the toast is reset before
		// launch because the wizard starts its query while it is being created.
		host.launch(wizard.putExtra("id", save("1001", "secret1")));
		assertEquals("余额：" + accounts.balance("1001"), awaitToast());
		assertFalse(WebServices.lastAddress.contains("secret1"));
		host.run("back");
		ShadowToast.reset();
		// The same username with a wrong password becomes the last saved login.
		host.launch(wizard.putExtra("id", save("1001", "wrong")));
		assertEquals("用户名或密码错误", awaitToast());
		host.run("back");
		// the main screen shows no balance for a refused query
		host.launch(MainActivity.class);
		// toast waits its full two seconds and gives null.
		assertNull(toast("click to_change_status"));
	}
}
