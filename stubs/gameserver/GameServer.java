/*
 * Stand-in for the game's server: a small HTTP server on this machine that answers the app's
 * *_android.php calls (POST fields and URL query alike) and its help pages. It keeps one game's
 * state in memory, starting from game.json beside it, and builds every reply from the request and
 * that state.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

	private final HttpServer http;
	private final String base;
	/** The game's state: "config" for every session, "partida" for the one game, "ayuda" pages. */
	public JSONObject state;

	public GameServer(int port) throws IOException {
		base = "http://localhost:" + port + "/";
		reset();
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Back to the state of game.json. */
	public synchronized void reset() {
		try {
			state = new JSONObject(new String(readAll(GameServer.class.getResourceAsStream("game.json")), "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> params = params(exchange);
			JSONObject misesion = new JSONObject(params.containsKey("misesion") ? params.get("misesion") : "{}");
			if (page.startsWith("ayuda")) {
				String html = state.getJSONObject("ayuda").optString(page.replace("_android.php", ""), null);
				type = "text/html; charset=utf-8";
				body = html == null ? null : html.getBytes("UTF-8");
			} else {
				JSONObject reply = answer(page, params, misesion);
				body = reply == null ? null : reply.toString().getBytes("UTF-8");
			}
		} catch (JSONException e) {
			body = null;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	/** The reply to one call, or null for a call this stand-in does not know. */
	private JSONObject answer(String page, Map<String, String> p, JSONObject misesion) throws JSONException {
		JSONObject game = game(misesion);
		if (page.equals("index_android.php")) {
			return new JSONObject().put("session", session(game));
		}
		return null;
	}

	/** The game the caller's session names, or null when it names none. */
	private JSONObject game(JSONObject misesion) throws JSONException {
		JSONObject game = state.optJSONObject("partida");
		if (game == null) {
			return null;
		}
		boolean byId = misesion.optInt("user_rm", 0) == game.getInt("user_rm");
		boolean byFb = !game.optString("id_fb").equals("") && misesion.optString("user_fb").equals(game.optString("id_fb"));
		return byId || byFb ? game : null;
	}

	/** The session: the configuration for everyone, and the game's figures when there is one. */
	private JSONObject session(JSONObject game) throws JSONException {
		JSONObject s = new JSONObject(state.getJSONObject("config").toString());
		s.put("config_cdn_ruta_iphone", base + "cdn/");
		boolean fb = game != null && !game.optString("id_fb").equals("");
		s.put("user_rm", game == null ? 0 : game.getInt("user_rm"));
		s.put("login_i", game != null && !fb ? 1 : 0);
		s.put("login_fb", fb ? 1 : 0);
		if (game != null) {
			s.put("nombre", game.getString("nombre"));
			s.put("jugando", game.getInt("jugando"));
		}
		return s;
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
}
