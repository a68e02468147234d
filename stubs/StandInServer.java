// Stand-in server for the services the SDK calls: the sign-in service, the payment services, the
// SOAP report service and the Facebook dialog host. It is not those services; it lets the SDK's
// code run on this machine. Every answer is computed from the request and the state kept in
// memory. Billing answers unpaid unless a test's own call to /_standin/mark marks an order, a card
// or an mWork transaction paid; one that marks a path down makes it fail once.
// Run: java stubs/StandInServer.java KEYSTORE PASSWORD  (https on 127.0.0.1:443, http on :80)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request's query string and any body not starting with "<" are merged into one parameter
 * map. A pending down mark on the path answers 503 once, a SOAPAction header sends the request to
 * soap, and the rest goes to route by its lower-cased path. All state sits in static concurrent
 * maps and is lost when the process exits. Issued codes, tokens and checkout data are random UUIDs
 * without dashes.
 */
public class StandInServer {
	/** The SDK client's registered return address for link flows started on the register page. */
	static final String LINK_RETURN = "http://sdkapp.example/";

	static final Map<String, String> codes = new ConcurrentHashMap<>(); // one-time code -> user
	static final Map<String, String> tokens = new ConcurrentHashMap<>(); // access token -> user
	static final Map<String, String> fbTokens = new ConcurrentHashMap<>(); // Facebook token -> user
	static final Map<String, String> links = new ConcurrentHashMap<>(); // guest device id -> user
	static final Map<String, Integer> userIds = new ConcurrentHashMap<>();
	static final Map<String, String> paygate = new ConcurrentHashMap<>(); // checkout data -> order
	static final Map<String, String> marks = new ConcurrentHashMap<>(); // kind:id -> status/amount
	static final Map<String, String> charges = new ConcurrentHashMap<>(); // card -> charged amount

	public static void main(String[] args) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keys.load(in, args[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", StandInServer::handle);
			server.start();
		}
		System.out.println("stand-in server listening on 127.0.0.1:443 and :80");
	}

	static void handle(HttpExchange ex) {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			if (!body.startsWith("<")) {
				p.putAll(parse(body));
			}
			String path = ex.getRequestURI().getPath();
			String soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
			if (marks.remove("down:" + path.toLowerCase()) != null) {
				// a test's own call made this path fail once, as an outage would
				send(ex, 503, "text/plain", "");
			} else if (soapAction != null) {
				soap(ex, soapAction.substring(soapAction.lastIndexOf('/') + 1), body);
			} else {
				route(ex, path.toLowerCase(), p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e));
			} catch (Exception ignored) {
			}
		}
	}

	static void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
		String user = p.get("username");
		switch (path) {
			// sign-in pages: a user name given as the page's form sends it signs that user in
			case "/auth/authorize":
			case "/account/duoauthorization":
			case "/account/authorization":
			case "/account/register": {
				if (empty(user)) {
					form(ex, "username");
					return;
				}
				userIds.computeIfAbsent(user, u -> userIds.size() + 1);
				String code = newId(codes, user);
				String linkresult = "";
				if (p.containsKey("linkaccount")) {
					String linked = links.putIfAbsent(p.get("linkaccount"), user);
					linkresult = "&linkresult=" + (linked == null || linked.equals(user) ? "1" : "0");
				}
				String back = first(p, "returnurl", "returnURL", "redirect_uri");
				String state = p.getOrDefault("state", "");
				if ("1".equals(p.get("isLink"))) {
					back = LINK_RETURN;
				} else if (back.startsWith("https://")) {
					// a register page returning through the sign-in page: signed in, it goes on
					Map<String, String> signIn = parse(back.substring(back.indexOf('?') + 1));
					back = signIn.get("redirect_uri");
					state = signIn.getOrDefault("state", "");
				}
				redirect(ex, back + "?code=" + code + "&state=" + enc(state) + linkresult);
				return;
			}
			case "/account/logoff":
				redirect(ex, "https://id.vendor.example/");
				return;
			case "/auth/token1":
				String owner = p.get("code") == null ? null : codes.remove(p.get("code"));
				send(ex, 200, "application/json", owner == null ? "{\"error\":\"invalid_grant\"}"
						: "{\"access_token\":\"" + newId(tokens, owner) + "\"}");
				return;
			case "/auth/freshtoken":
				String known = p.get("access_token") == null ? null : tokens.remove(p.get("access_token"));
				send(ex, 200, "application/json", known == null ? "{\"token_type\":\"invalid_token\"}"
						: "{\"token_type\":\"bearer\",\"access_token\":\"" + newId(tokens, known) + "\"}");
				return;
			case "/auth/profile":
				String who = p.get("access_token") == null ? null : tokens.get(p.get("access_token"));
				send(ex, 200, "application/json", who == null ? "{\"error\":\"invalid_token\"}"
						: "{\"UserID\":\"" + userIds.computeIfAbsent(who, u -> userIds.size() + 1)
								+ "\",\"UserName\":\"" + who + "\",\"EnablePayment\":1}");
				return;
			case "/auth/playnow":
				if (empty(p.get("client_id")) || empty(p.get("device_id"))) {
					send(ex, 200, "application/json", "{\"error\":\"invalid_request\"}");
				} else {
					send(ex, 200, "application/json", "{\"access_token\":\"" + newId(tokens, p.get("device_id")) + "\"}");
				}
				return;
			case "/account/verifytoken": {
				String fbUser = p.get("fb_token") == null ? null : fbTokens.get(p.get("fb_token"));
				boolean ok = fbUser != null;
				if (ok && p.containsKey("linkaccount")) {
					String linked = links.putIfAbsent(p.get("linkaccount"), fbUser);
					ok = linked == null || linked.equals(fbUser);
				}
				send(ex, 200, "application/json", ok ? "{\"token_type\":\"1\",\"access_token\":\""
						+ newId(tokens, fbUser) + "\"}" : "{\"token_type\":\"0\",\"access_token\":\"\"}");
				return;
			}
			// Facebook's dialogs
			case "/dialog/oauth":
				// Any posted user name is signed in with no password, unlike Facebook's dialog,
				// which checks the person's credentials before it issues a token.
				if (empty(user)) {
					form(ex, "username");
				} else if (empty(p.get("client_id"))) {
					redirect(ex, p.get("redirect_uri") + "?error=invalid_client");
				} else {
					// The token never expires here, though expires_in says 3600; Facebook stops
					// accepting its tokens once they expire.
					redirect(ex, p.get("redirect_uri") + "#access_token=" + newId(fbTokens, user) + "&expires_in=3600");
				}
				return;
			case "/dialog/apprequests":
				if (empty(p.get("to"))) {
					form(ex, "to");
				} else if (p.get("access_token") == null || !fbTokens.containsKey(p.get("access_token"))) {
					redirect(ex, p.get("redirect_uri") + "?error=access_denied");
				} else {
					// Nothing is sent to the named users and the request id is a random UUID;
					// Facebook delivers the request and issues its own id.
					redirect(ex, p.get("redirect_uri") + "?request=" + UUID.randomUUID() + "&to=" + enc(p.get("to")));
				}
				return;
			// payment
			case "/auth/payment": {
				if (!p.containsKey("card") && !p.containsKey("pay")) {
					form(ex, "card");
					return;
				}
				int response = !tokens.containsKey(p.getOrDefault("access_token", "")) ? -2
						: paid("order", p.get("order_id")) || paid("card", p.get("card")) ? 1 : -1;
				redirect(ex, p.get("returnurl") + "?response=" + response);
				return;
			}
			case "/paygate/init": {
				boolean ok = tokens.containsKey(p.getOrDefault("access_token", "")) && !empty(p.get("service_id"))
						&& !empty(p.get("service_key")) && !empty(p.get("order_id"))
						&& Integer.parseInt(p.getOrDefault("amount", "0")) > 0;
				send(ex, 200, "application/json", ok ? "{\"Code\":1,\"Data\":\"" + newId(paygate, p.get("order_id")) + "\"}"
						: "{\"Code\":-1,\"Data\":\"\"}");
				return;
			}
			case "/paygate/checkoutmobile":
				if (!p.containsKey("pay")) {
					form(ex, "pay");
				} else {
					redirect(ex, p.get("returnurl") + "?order_id=" + enc(paygate.getOrDefault(p.getOrDefault("data", ""), "")));
				}
				return;
			case "/paygate/queryorder":
				if (!paygate.containsValue(p.getOrDefault("order_id", ""))) {
					send(ex, 200, "application/json", "{\"Code\":0,\"Data\":null}");
				} else {
					boolean paid = paid("order", p.get("order_id"));
					send(ex, 200, "application/json", "{\"Code\":1,\"Data\":{\"response_code\":" + (paid ? 1 : -1)
							+ ",\"message\":\"" + (paid ? "paid" : "order not paid") + "\"}}");
				}
				return;
			case "/payment/mobilerecharge":
				send(ex, 200, "text/plain", paid("order", p.get("order_id")) ? "1" : "-1");
				return;
			case "/payment/prepay":
				if (empty(p.get("card")) || !paid("card", p.get("card"))) {
					form(ex, "card");
				} else {
					redirect(ex, first(p, "returnURL", "returnurl"));
				}
				return;
			case "/payment/mworkqueryorder":
				String status = marks.get("trans:" + p.get("trans_id"));
				send(ex, 200, "text/plain", "1".equals(status) ? "1" : "-4".equals(status) ? "-4" : "0");
				return;
			case "/payment/inapp_card": {
				String card = p.get("card_code") + "/" + p.get("card_serial");
				String amount = marks.get("card:" + card);
				if (amount == null || empty(p.get("vendor")) || charges.putIfAbsent(card, amount) != null) {
					send(ex, 200, "application/json", "{\"error_code\":\"1\",\"message\":\"card not accepted\"}");
				} else {
					send(ex, 200, "application/json", "{\"error_code\":\"0\",\"data\":{\"amount\":\"" + amount + "\"}}");
				}
				return;
			}
			case "/payment/appota": {
				String card = p.get("card_code") + "/" + p.get("card_serial");
				boolean ok = !empty(p.get("order_id")) && p.getOrDefault("amount", "").equals(charges.get(card))
						&& marks.putIfAbsent("recharged:" + card, p.get("order_id")) == null;
				send(ex, 200, "text/plain", ok ? "1" : "0");
				return;
			}
			// a test's own call: /_standin/mark?kind=order|card|trans|down&id=...&value=...
			case "/_standin/mark":
				marks.put(p.get("kind") + ":" + p.get("id"), p.get("value"));
				send(ex, 200, "text/plain", "ok");
				return;
			default:
				send(ex, 404, "text/plain", "not found: " + path);
		}
	}

	static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	static void soap(HttpExchange ex, String action, String body) throws Exception {
		Map<String, String> fields = new HashMap<>();
		for (Matcher m = TAG.matcher(body); m.find();) {
			fields.put(m.group(1), m.group(2));
		}
		boolean ok = !empty(fields.get("clientId")) && !empty(fields.get("deviceId"))
				&& (!action.equals("GamerAllowNotification") || !empty(fields.get("regId")));
		marks.put("report:" + action + ":" + fields.get("deviceId"), ok ? "1" : "0");
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + action
				+ "Response xmlns=\"http://sdkws.service.example/gWS.asmx\"><" + action + "Result>" + (ok ? 1 : 0)
				+ "</" + action + "Result></" + action + "Response></soap:Body></soap:Envelope>");
	}

	static boolean paid(String kind, String id) {
		return id != null && "1".equals(marks.get(kind + ":" + id));
	}

	static String newId(Map<String, String> map, String value) {
		String id = UUID.randomUUID().toString().replace("-", "");
		map.put(id, value);
		return id;
	}

	static String first(Map<String, String> p, String... names) {
		for (String name : names) {
			if (!empty(p.get(name))) {
				return p.get(name);
			}
		}
		return "";
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Map<String, String> parse(String query) {
		Map<String, String> p = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (!kv[0].isEmpty()) {
					p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return p;
	}

	/** The page as a browser shows it: one form that posts the field back to the same address. */
	static void form(HttpExchange ex, String field) throws Exception {
		send(ex, 200, "text/html; charset=utf-8", "<html><body><form method=\"post\"><input name=\"" + field
				+ "\"><button>OK</button></form></body></html>");
	}

	static void redirect(HttpExchange ex, String location) throws Exception {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	static void send(HttpExchange ex, int status, String type, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
