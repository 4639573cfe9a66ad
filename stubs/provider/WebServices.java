/*
 * start serves one shared handler on both ports, so a card used through one port counts as used on
 * the other. handle merges address and posted-form parameters, then routes by path to the status
 * builders. It serves existing skin files as PNG and answers anything else with 404.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Stand-in for the provider's web services (HTTP, 127.0.0.2 at ports 8080 and 80): the credit
 * query, the phone card charge, the account registration and the skin files, over the shared
 * accounts, the cards of stubs/provider/cards.txt (lines "pin password value"; a card serves
 * once) and the files under stubs/provider/skin/.
 */
public class WebServices implements HttpHandler {

	private static final String DIR = "stubs/provider";
	private final Accounts accounts;
	private final HashMap<String, String[]> cards = new HashMap<String, String[]>();
	private final HashSet<String> usedCards = new HashSet<String>();
	/** The address of the last request, as a server's log keeps it. */
	public static volatile String lastAddress;

	public static void start(Accounts accounts) throws IOException {
		WebServices services = new WebServices(accounts);
		for (int port : new int[] { 8080, 80 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(Provider.HOST, port), 0);
			server.createContext("/", services);
			server.start();
		}
	}

	private WebServices(Accounts accounts) throws IOException {
		this.accounts = accounts;
		BufferedReader in = new BufferedReader(new FileReader(DIR + "/cards.txt"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 3 && !f[0].startsWith("#")) {
					cards.put(f[0], f);
				}
			}
		} finally {
			in.close();
		}
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		HashMap<String, String> q = new HashMap<String, String>();
		lastAddress = x.getRequestURI().toString();
		// as a JSP reads them: the parameters of the address and of a posted form
		String query = x.getRequestURI().getRawQuery() + "&" + new String(x.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String type = "text/html; charset=UTF-8";
		byte[] body;
		if (path.equals("/chs/directloginc.jsp")) {
			body = credit(q.get("name"), q.get("password")).getBytes("UTF-8");
		} else if (path.equals("/thirdparty/paybyphonecard.jsp")) {
			body = charge(q.get("name"), q.get("pin"), q.get("password")).getBytes("UTF-8");
		} else if (path.equals("/showRegisterNumber.jsp")) {
			body = freeNumbers().getBytes("UTF-8");
		} else if (path.equals("/submitRegisterNumber.jsp")) {
			body = register(q.get("actount"), q.get("loginpass")).getBytes("UTF-8");
		} else if (path.startsWith("/skin/") && !path.contains("..") && new File(DIR + path).isFile()) {
			type = "image/png";
			body = Files.readAllBytes(new File(DIR + path).toPath());
		} else {
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The status line: code|message|name|||balance between quotes; -1 as balance when refused. */
	private String credit(String name, String password) {
		String pwd = name == null ? null : accounts.password(name);
		if (pwd == null || !pwd.equals(password)) {
			return "var result = '1|用户名或密码错误|" + name + "|||-1';";
		}
		return "var result = '0|成功|" + name + "|||" + accounts.balance(name) + "';";
	}

	private synchronized String charge(String name, String pin, String password) {
		if (name == null || accounts.password(name) == null) {
			return "1|帐号不存在";
		}
		String[] card = pin == null ? null : cards.get(pin);
		if (card == null || !card[1].equals(password)) {
			return "2|卡号或密码错误";
		}
		if (!usedCards.add(pin)) {
			return "3|该卡已被使用";
		}
		accounts.addBalance(name, Double.parseDouble(card[2]));
		return "0|充值成功，充入" + card[2] + "元";
	}

	/** The first five numbers from 1001 up that no account holds. */
	private String freeNumbers() {
		StringBuilder b = new StringBuilder("var data = [");
		for (int n = 1001, found = 0; found < 5; n++) {
			if (accounts.password(String.valueOf(n)) == null) {
				b.append(found++ == 0 ? "\"" : ",\"").append(n).append('"');
			}
		}
		return b.append("]").toString();
	}

	private String register(String account, String password) {
		if (account == null || password == null || !accounts.add(account, password)) {
			return "{\"code\":1,\"note\":\"帐号已被注册\"}";
		}
		return "{\"code\":0,\"note\":\"注册成功\"}";
	}
}
