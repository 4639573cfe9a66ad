package provider;

/**
 * Stand-in for the provider's SIP registrar (UDP, 127.0.0.2:5060).
 */
public class SipRegistrar {

	public static void start(Accounts accounts) {
	}
}
