/*
 * Drives the real SipService through its AIDL binder while the test provider runs, and checks the
 * saved accounts in the database and the registrar's state. Each test gets a fresh service,
 * started with sipStart, and an open DBAdapter; both are closed or destroyed afterwards.
 */
package com.normetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.db.DBAdapter;

import net.pellevan.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import provider.Provider;
import provider.SipRegistrar;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

	private Host host;
	private ISipService sip;
	private DBAdapter db;

	@Before
	public void setUp() throws Exception {
		Provider.start();
		host = new Host(System.out);
		// The binder from onBind, wrapped as ISipService, takes the same calls a bound client
		// makes.
		sip = ISipService.Stub.asInterface(host.service.onBind(null));
		db = new DBAdapter(host.service).open();
		sip.sipStart();
	}

	@After
	public void tearDown() {
		db.close();
		host.service.onDestroy();
	}

	@Test
	public void savesTheAccountByIdOnlyForItsOwnUsername() throws Exception {
		sip.accountLogin(-1, "1001", "secret1", false, true, false);
		SipProfile first = db.getAccountByUsername("1001");
		assertEquals("PELLEVAN", first.wizard);
		assertEquals("sip:1001@sip.provider.example", first.acc_id);
		assertEquals("1001", first.display_name);
		// Another username typed over the saved account makes a new one
		sip.accountLogin(first.id, "1002", "secret2", true, false, true);
		SipProfile second = db.getAccountByUsername("1002");
		assertTrue(second.id != first.id);
		// data holds the password, so the first account still has its own after another username
		// logged in over it.
		assertEquals("secret1", db.getAccount(first.id).data);
		assertEquals(1, second.auto_login);
		assertEquals(0, second.save_pwd);
		assertEquals(1, second.sip_encrypt);
		// Its own username updates it; with no id its username finds it
		sip.accountLogin(first.id, "1001", "new1", false, false, false);
		sip.accountLogin(-1, "1002", "new2", false, false, false);
		assertEquals(2, db.getAccountsOrderByLastLogin().size());
		assertEquals("new1", db.getAccount(first.id).data);
		// data is updated even though every flag is false.
		assertEquals("new2", db.getAccount(second.id).data);
		// 1002 logged in last, so the last-login order puts it first.
		assertEquals("1002", db.getAccountsOrderByLastLogin().get(0).username);
	}

	@Test
	public void logoutUnregisters() throws Exception {
		sip.accountLogin(-1, "1002", "secret2", false, false, false);
		// Half a second lets the service's registration reach the test registrar before it is
		// checked.
		host.settle(500);
		assertTrue(SipRegistrar.isRegistered("1002"));
		sip.accountLogout();
		host.settle(500);
		assertFalse(SipRegistrar.isRegistered("1002"));
	}
}
