package net.pellevan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchReachesLogin() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Thread.sleep(800);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
