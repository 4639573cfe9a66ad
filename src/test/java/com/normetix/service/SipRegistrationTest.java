/*
 * Unit tests for SipRegistration's static parsing helpers and for its register call against a
 * local UDP socket. The first two feed fixed text to digest, statusCode, header and param. The
 * third runs a loopback server thread that answers every packet with a response to some other
 * request. It then checks that register times out with 408 and keeps resending meanwhile.
 */
package com.normetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.normetix.api.SipProfile;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

public class SipRegistrationTest {

	@Test
	public void digestAnswerIsThatOfRfc2069() {
		// Fixed inputs with a fixed expected hex digest: any change in how digest combines its six
		// arguments changes this string.
		assertEquals("1949323746fe6a43ef61f9606e7febea", SipRegistration.digest("Mufasa", "testrealm@host.com",
				"CircleOfLife", "GET", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093"));
	}

	@Test
	public void readsStatusHeadersAndChallenge() {
		String answer = "SIP/2.0 401 Unauthorized\r\ncseq: 2 REGISTER\r\n"
				+ "WWW-Authenticate: Digest realm=\"sip.provider.example\", nonce=\"ab12\", algorithm=MD5\r\n\r\n";
		assertEquals(401, SipRegistration.statusCode(answer));
		// Header lookup must ignore case, since the text holds cseq while CSeq is asked for.
		assertEquals("2 REGISTER", SipRegistration.header(answer, "CSeq"));
		String challenge = SipRegistration.header(answer, "WWW-Authenticate");
		assertEquals("sip.provider.example", SipRegistration.param(challenge, "realm"));
		assertEquals("ab12", SipRegistration.param(challenge, "nonce"));
		assertEquals(null, SipRegistration.header(answer, "Expires"));
	}

	@Test
	public void silenceOrAnswersToOtherRequestsGive408() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		final DatagramSocket server = new DatagramSocket(0, loopback);
		// An array because the anonymous thread can only capture effectively final locals; it
		// counts the packets the server got.
		final int[] received = new int[1];
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
						server.receive(p);
						received[0]++;
						// CSeq 99 matches no request that register sends, so register is expected
						// to drop this reply and keep waiting.
						byte[] stale = "SIP/2.0 200 OK\r\nCSeq: 99 REGISTER\r\n\r\n".getBytes();
						server.send(new DatagramPacket(stale, stale.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			}
		};
		t.start();
		DatagramSocket socket = new DatagramSocket(0, loopback);
		SipProfile account = new SipProfile();
		account.username = "1001";
		account.acc_id = "sip:1001@sip.provider.example";
		long start = System.currentTimeMillis();
		int code = new SipRegistration(socket, (InetSocketAddress) server.getLocalSocketAddress(), account).register(3600);
		long took = System.currentTimeMillis() - start;
		socket.close();
		// Closing the server socket makes its blocked receive throw, which ends the thread's loop
		// so the join below returns.
		server.close();
		t.join();
		assertEquals(408, code);
		// Register must wait out the whole timeout, but not more than a second past it.
		assertTrue(took >= SipRegistration.TIMEOUT_MS && took < SipRegistration.TIMEOUT_MS + 1000);
		assertTrue("sent again meanwhile", received[0] >= 3);
	}
}
