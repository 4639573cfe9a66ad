/*
 * The single test builds the Android environment through Robolectric's runner, which is why main
 * goes through JUnitCore instead of launching the app itself; the exit code is 0 or 1 by the
 * test's result. The splash screen gets 1500 ms to settle before commands are read.
 */
package net.pellevan;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import provider.Accounts;
import provider.Provider;
import provider.SipRegistrar;

/**
 * Starts the provider's stand-in (stubs/provider) and the app in its host, Robolectric, from the
 * launcher's activity, and then carries out the commands read from the standard input (Host.run,
 * and registrar stop or start) until quit or its end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Accounts accounts = Provider.start();
		Host host = new Host(System.out);
		host.launch(SplashActivity.class);
		host.settle(1500);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Blank lines are skipped, and each command is echoed with a > prefix so the transcript
		// shows it among Host's output.
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (line.trim().length() > 0) {
				System.out.println("> " + line);
				if (line.trim().equals("registrar stop")) {
					SipRegistrar.stop();
				} else if (line.trim().equals("registrar start")) {
					// Binds a new socket; if the registrar is still running, the bind fails and
					// the exception ends the run.
					SipRegistrar.start(accounts);
				} else {
					host.run(line);
				}
			}
		}
	}
}
