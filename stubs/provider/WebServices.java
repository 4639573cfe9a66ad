package provider;

/**
 * Stand-in for the provider's web services (HTTP, 127.0.0.2 at ports 8080 and 80).
 */
public class WebServices {

	public static void start(Accounts accounts) {
	}
}
