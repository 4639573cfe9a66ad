/*
 * start builds the accounts and servers only on its first call.
 */
package provider;

/**
 * Stand-in for the provider's servers: its SIP registrar and its web services on 127.0.0.2,
 * over the accounts of stubs/provider/accounts.txt. The start command and the tests start it in
 * their own process; main runs it alone.
 */
public class Provider {

	public static final String HOST = "127.0.0.2";
	private static Accounts accounts;

	public static void main(String[] args) throws Exception {
		start();
	}

	/** Starts the servers, once; gives the accounts they share. */
	public static synchronized Accounts start() throws Exception {
		if (accounts == null) {
			accounts = new Accounts("stubs/provider/accounts.txt");
			SipRegistrar.start(accounts);
			WebServices.start(accounts);
		}
		return accounts;
	}
}
