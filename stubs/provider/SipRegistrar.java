/*
 * Each start binds a new UDP socket and starts a daemon thread that answers every datagram until
 * that socket closes. The contacts map is static, so it outlives stop and start. Requests other
 * than REGISTER get 405.
 */
package provider;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the provider's SIP registrar (UDP, 127.0.0.2:5060): answers REGISTER without
 * credentials with a 401 Digest challenge, with good MD5 Digest credentials (checked against the
 * accounts' passwords) with 200, keeping the contact or removing it on Expires 0, and with bad
 * ones or for an unknown user with 401. stop() and start() take it off the network and back.
 */
public class SipRegistrar {

	public static final int PORT = 5060;
	static final String REALM = "sip.provider.example";

	private static DatagramSocket socket;
	private static final HashMap<String, String> contacts = new HashMap<String, String>();

	public static synchronized void start(final Accounts accounts) throws IOException {
		final DatagramSocket s = new DatagramSocket(new InetSocketAddress(Provider.HOST, PORT));
		socket = s;
		Thread t = new Thread("SipRegistrar") {
			public void run() {
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
						s.receive(p);
						byte[] answer = answer(new String(p.getData(), 0, p.getLength()), accounts).getBytes();
						s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
					}
				} catch (IOException e) {
					// stopped
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void stop() {
		socket.close();
	}

	/** Whether the user has a contact registered. */
	public static synchronized boolean isRegistered(String username) {
		return contacts.containsKey(username);
	}

	private static String answer(String request, Accounts accounts) {
		if (!request.startsWith("REGISTER ")) {
			return reply(request, "405 Method Not Allowed", "");
		}
		String user = param(header(request, "To"), "sip:([^@>;]+)@");
		String auth = header(request, "Authorization");
		String password = accounts.password(user);
		// The expected response is MD5(MD5(user:realm:password):nonce:MD5(REGISTER:uri)), with the
		// nonce and uri taken from the request's Authorization header.
		if (auth == null || password == null || !param(auth, "response=\"([^\"]*)\"").equals(
				md5(md5(user + ":" + REALM + ":" + password) + ":" + param(auth, "nonce=\"([^\"]*)\"") + ":"
						+ md5("REGISTER:" + param(auth, "uri=\"([^\"]*)\""))))) {
			String nonce = Long.toHexString(new Random().nextLong());
			return reply(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\""
					+ nonce + "\", algorithm=MD5\r\n");
		}
		String expires = header(request, "Expires");
		synchronized (SipRegistrar.class) {
			if ("0".equals(expires)) {
				contacts.remove(user);
			} else {
				contacts.put(user, header(request, "Contact"));
			}
		}
		return reply(request, "200 OK", "Expires: " + (expires == null ? "3600" : expires) + "\r\n");
	}

	private static String reply(String request, String status, String headers) {
		return "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
				+ "\r\nTo: " + header(request, "To") + ";tag=" + Integer.toHexString(REALM.hashCode()) + "\r\nCall-ID: "
				+ header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\n" + headers
				+ "Content-Length: 0\r\n\r\n";
	}

	private static String header(String message, String name) {
		Matcher m = Pattern.compile("^" + name + ":\\s*(.*?)\r?$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(message);
		return m.find() ? m.group(1) : null;
	}

	private static String param(String value, String regex) {
		Matcher m = Pattern.compile(regex).matcher(value == null ? "" : value);
		return m.find() ? m.group(1) : "";
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
