package net.pellevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import provider.Accounts;
import provider.Provider;
import provider.WebServices;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private Accounts accounts;
	private Host host;

	@Before
	public void setUp() throws Exception {
		accounts = Provider.start();
		host = new Host(System.out);
		host.launch(LoginActivity.class);
		host.run("click register_btn_login");
		assertTrue(host.current() instanceof RegisterActivity);
		host.settle(500);
	}

	/**
	 * Reads the account field as shown; once a suggestion is picked it holds the chosen number.
	 */
	private String account() {
		return ((TextView) host.view("register_edit_account")).getText().toString();
	}

	@Test
	public void registerASuggestedNumber() {
		host.run("click register_btn");
		assertEquals("帐号或密码不能为空", Host.toastText());
		// Picks the first suggested number; WebServices only suggests numbers that no account
		// holds, so no password exists for it yet.
		host.run("click regImageButton02");
		host.run("item 0");
		String number = account();
		assertNull(accounts.password(number));
		host.run("type register_edit_pwd 12345");
		host.run("click register_btn");
		assertEquals("密码不能少于6位", Host.toastText());
		host.run("type register_edit_pwd 123456");
		host.run("type register_edit_email me@mail");
		host.run("click register_btn");
		assertEquals("Email 错误 me@mail", Host.toastText());
		host.run("type register_edit_email me@mail.example");
		host.run("click register_btn");
		host.settle(500);
		assertEquals("注册成功", Host.toastText());
		assertTrue(host.current() instanceof LoginActivity);
		assertEquals("123456", accounts.password(number));
		// lastAddress holds only the URI of the last request, so this checks that the password did
		// not travel in the final request's address.
		assertFalse(WebServices.lastAddress.contains("123456"));
	}

	@Test
	public void aTakenNumberShowsTheNote() {
		host.run("type register_edit_account 1001");
		host.run("type register_edit_pwd 123456");
		host.run("type register_edit_email me@mail.example");
		host.run("click register_btn");
		host.settle(500);
		assertEquals("帐号已被注册", Host.toastText());
		assertEquals("secret1", accounts.password("1001"));
		// the refused form stays open with what was typed
		assertTrue(host.current() instanceof RegisterActivity);
	}
}
