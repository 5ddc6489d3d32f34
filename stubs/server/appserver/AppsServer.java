/*
 * A small working replacement of the maker's apps server and service server, which can't be
 * reached here. It answers the app's requests on 127.0.0.1:80 from catalogue.json beside it; the
 * hosts file beside it points the app's fixed host names at it.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valnelin.forest.util.MCrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsServer {
	private static final Path DIR = Paths.get("stubs", "server");
	private static HttpServer server;
	private static JSONObject catalogue;

	/** Clicks counted for each app_id, and the registration id kept for each app_id. */
	public static final Map<String, Integer> clicks = new ConcurrentHashMap<String, Integer>();
	public static final Map<String, String> registrations = new ConcurrentHashMap<String, String>();

	public static synchronized void start() throws Exception {
		if (server == null) {
			catalogue = new JSONObject(new String(Files.readAllBytes(DIR.resolve("catalogue.json")), StandardCharsets.UTF_8));
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", AppsServer::handle);
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		try {
			if (path.length == 4 && path[1].equals("img") && path[2].equals("app_icon")
					&& Files.isRegularFile(DIR.resolve("img").resolve(path[3]))) {
				send(exchange, 200, Files.readAllBytes(DIR.resolve("img").resolve(path[3])));
			} else if (path.length == 4 && path[1].equals("apps")) {
				String imgUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/app_icon/";
				send(exchange, 200, new JSONObject().put("img_url", imgUrl).put("rset", apps(path[2], path[3])));
			} else if (path.length == 6 && path[1].equals("apps") && path[2].equals("click_link")) {
				int count = clicks.merge(path[3], 1, Integer::sum);
				send(exchange, 200, new JSONObject().put("result", "0").put("count", count));
			} else if (path.length == 5 && path[1].equals("ad_type")) {
				send(exchange, 200, new JSONObject().put("prior", catalogue.getJSONObject("ad_type").optInt(path[3], 0)));
			} else if (path.length == 3 && path[1].equals("member") && path[2].equals("set_canonical_registration_id")) {
				String gcmId = new String(new MCrypt().decrypt(form.get("gcm_id")), StandardCharsets.UTF_8);
				registrations.put(form.get("app_id"), gcmId);
				send(exchange, 200, new JSONObject().put("result", "0"));
			} else {
				send(exchange, 404, "not found");
			}
		} catch (Exception e) {
			send(exchange, 400, "{\"result\":\"1\"}");
		}
	}

	/** The catalogue's apps for the language and store, in dp_order. */
	private static JSONArray apps(String lang, String store) throws JSONException {
		JSONArray all = catalogue.getJSONArray("apps");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject app = all.getJSONObject(i);
			if (app.getString("lang_cd").equals(lang) && app.getString("store_cd").equals(store)) {
				found.add(app);
			}
		}
		found.sort((a, b) -> a.optInt("dp_order") - b.optInt("dp_order"));
		return new JSONArray(found);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
