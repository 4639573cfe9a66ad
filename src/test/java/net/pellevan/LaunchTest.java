package net.pellevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchReachesTheLoginForm() {
		Host host = new Host(System.out);
		host.launch(SplashActivity.class);
		assertTrue(host.settle(1500) instanceof LoginActivity);
		assertEquals("", ((EditText) host.view("login_edit_account")).getText().toString());
		host.view("login_btn_login");
	}
}
