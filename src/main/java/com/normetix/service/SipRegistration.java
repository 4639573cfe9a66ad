/*
 * Builds REGISTER requests as text, sends them over the socket it is given, and waits for the
 * answer with the matching CSeq. register drives the flow: request composes the message, send
 * retransmits and waits, and header, param and digest take the challenge apart and answer it. One
 * instance keeps its Call-ID, From tag and CSeq, so the retry after a 401 continues the same
 * registration with the next CSeq.
 */
package com.normetix.service;

import com.normetix.api.SipProfile;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One account's registration with its registrar over UDP: a REGISTER, and when the registrar
 * challenges it (401 with a Digest challenge), the same again with MD5 Digest credentials.
 */
public class SipRegistration {

	/** How long a request waits for its answer, sent again every RESEND_MS meanwhile. */
	static final int TIMEOUT_MS = 2000;
	/**
	 * With these values a request goes out at most four times, at 0, 500, 1000 and 1500 ms, before
	 * send gives up at 2000 ms.
	 */
	static final int RESEND_MS = 500;

	private final DatagramSocket socket;
	private final InetSocketAddress registrar;
	private final SipProfile account;
	private final String callId;
	private final String tag;
	private int cseq = 0;

	public SipRegistration(DatagramSocket socket, InetSocketAddress registrar, SipProfile account) {
		this.socket = socket;
		this.registrar = registrar;
		this.account = account;
		Random random = new Random();
		// Drawn once per instance, so both requests of one register call share this Call-ID and
		// From tag.
		callId = Long.toHexString(random.nextLong()) + "@" + socket.getLocalAddress().getHostAddress();
		tag = Integer.toHexString(random.nextInt());
	}

	/**
	 * Registers the account for expires seconds (0 removes it); gives the registrar's status
	 * code, or 408 when it does not answer.
	 */
	public int register(int expires) {
		String answer = send(request(expires, null));
		// Only one challenge is answered; a second 401, as for a wrong password, is returned as it
		// stands.
		if (answer != null && statusCode(answer) == 401) {
			// A 401 without WWW-Authenticate gives a null challenge, so the second request then
			// carries no Authorization.
			answer = send(request(expires, header(answer, "WWW-Authenticate")));
		}
		return answer == null ? 408 : statusCode(answer);
	}

	private String request(int expires, String challenge) {
		String uri = "sip:" + account.getDomain();
		String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
		String aor = "<" + account.acc_id + ">";
		cseq++;
		StringBuilder b = new StringBuilder();
		b.append("REGISTER ").append(uri).append(" SIP/2.0\r\n");
		// A fresh branch per request makes the second REGISTER a new transaction, while a resend
		// keeps the same bytes and branch.
		b.append("Via: SIP/2.0/UDP ").append(local).append(";branch=z9hG4bK").append(Integer.toHexString(new Random().nextInt())).append("\r\n");
		b.append("Max-Forwards: 70\r\n");
		b.append("From: ").append(aor).append(";tag=").append(tag).append("\r\n");
		b.append("To: ").append(aor).append("\r\n");
		b.append("Call-ID: ").append(callId).append("\r\n");
		b.append("CSeq: ").append(cseq).append(" REGISTER\r\n");
		b.append("Contact: <sip:").append(account.username).append("@").append(local).append(">\r\n");
		b.append("Expires: ").append(expires).append("\r\n");
		if (challenge != null) {
			String realm = param(challenge, "realm");
			String nonce = param(challenge, "nonce");
			b.append("Authorization: Digest username=\"").append(account.username).append("\", realm=\"").append(realm)
					.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"")
					.append(digest(account.username, realm, account.data, "REGISTER", uri, nonce))
					.append("\", algorithm=MD5\r\n");
		}
		b.append("Content-Length: 0\r\n\r\n");
		return b.toString();
	}

	/**
	 * Sends the request, again every RESEND_MS, until the answer to it (the same CSeq) comes;
	 * null when none comes within TIMEOUT_MS or the socket fails.
	 */
	private String send(String request) {
		byte[] bytes = request.getBytes();
		// A value such as "2 REGISTER" is what ties an answer to this request.
		String sent = header(request, "CSeq");
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			socket.send(new DatagramPacket(bytes, bytes.length, registrar));
			long resend = System.currentTimeMillis() + RESEND_MS;
			while (System.currentTimeMillis() < end) {
				// Waits until the next resend or the end, whichever comes first, and at least 1
				// ms, since a timeout of 0 would block without limit.
				socket.setSoTimeout((int) Math.max(1, Math.min(resend, end) - System.currentTimeMillis()));
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					socket.send(new DatagramPacket(bytes, bytes.length, registrar));
					resend = System.currentTimeMillis() + RESEND_MS;
					continue;
				}
				String answer = new String(packet.getData(), 0, packet.getLength());
				// Answers with another CSeq, such as a late reply to the first REGISTER, are
				// dropped without resetting the resend timer.
				if (answer.startsWith("SIP/2.0 ") && sent.equals(header(answer, "CSeq"))) {
					return answer;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	/** The status code of a SIP answer ("SIP/2.0 200 OK"). */
	static int statusCode(String answer) {
		// "SIP/2.0 401 Unauthorized" splits into three parts, of which the second is "401"; a
		// status that is not a number throws NumberFormatException.
		return Integer.parseInt(answer.split(" ", 3)[1]);
	}

	/** The value of a header of a SIP message, its name in any case, or null. */
	static String header(String message, String name) {
		// With MULTILINE, ^ and $ match at each line, so the first such header wins, and \s*
		// before $ also drops the trailing \r.
		Matcher m = Pattern.compile("^" + name + "\\s*:\\s*(.*?)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE)
				.matcher(message);
		return m.find() ? m.group(1) : null;
	}

	/** A parameter of a challenge: realm="..." gives its value. */
	static String param(String challenge, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(challenge);
		return m.find() ? m.group(1) : null;
	}

	/** The Digest response (RFC 2617, MD5, no qop): MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
	static String digest(String username, String realm, String password, String method, String uri, String nonce) {
		return md5(md5(username + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	private static String md5(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// %032x pads with leading zeros, so a hash that starts with a zero byte still gives 32
			// hex digits.
			return String.format("%032x", new BigInteger(1, hash));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
