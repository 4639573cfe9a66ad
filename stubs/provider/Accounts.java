/*
 * Data lines that do not have exactly three whitespace-separated fields, or that start with #, are
 * skipped; each remaining line sets a password and a starting balance.
 */
package provider;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the provider's account database, shared by its SIP registrar and its web
 * services: read at start from a data file of lines "username password balance", then kept in
 * memory.
 */
public class Accounts {

	private final HashMap<String, String> passwords = new HashMap<String, String>();
	private final HashMap<String, Double> balances = new HashMap<String, Double>();

	public Accounts(String dataFile) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(dataFile));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 3 && !f[0].startsWith("#")) {
					add(f[0], f[1]);
					addBalance(f[0], Double.parseDouble(f[2]));
				}
			}
		} finally {
			in.close();
		}
	}

	/** The password of the account, or null for an unknown one. */
	public synchronized String password(String username) {
		return passwords.get(username);
	}

	public synchronized Double balance(String username) {
		return balances.get(username);
	}

	public synchronized void addBalance(String username, double amount) {
		balances.put(username, balances.get(username) + amount);
	}

	/** Creates an account with no credit; false when the username is taken. */
	public synchronized boolean add(String username, String password) {
		if (passwords.containsKey(username)) {
			return false;
		}
		passwords.put(username, password);
		balances.put(username, 0.0);
		return true;
	}
}
