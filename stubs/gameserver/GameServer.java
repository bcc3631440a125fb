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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * serve holds the object's lock for a whole request and reset takes the same lock, so the two
 * never interleave. answer picks a branch by the page name, and most branches read and change the
 * one game kept under state's "partida" before a fresh session is appended to the reply. A
 * JSONException thrown anywhere while a request is handled, including the one thrown by find or
 * player for an unknown id, ends as an empty 404.
 */
public class GameServer {

	/**
	 * Bound to localhost only, so only callers on the same machine reach it.
	 */
	private final HttpServer http;
	/**
	 * Prefix of every link the replies hand out, such as the image folder in the session and the
	 * friends' photos, so those links point back at this same server and port.
	 */
	private final String base;
	/** The game's state: "config" for every session, "partida" for the one game, "ayuda" pages. */
	public JSONObject state;
	/** How many requests each path has had since the start. */
	public final Map<String, Integer> hits = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	/**
	 * reset runs before the server is created, so state is loaded before the first request can
	 * arrive; a game.json that is missing or not valid JSON makes the constructor throw
	 * IllegalStateException instead.
	 */
	public GameServer(int port) throws IOException {
		base = "http://localhost:" + port + "/";
		reset();
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// One context at "/" catches every path; serve tells the calls apart by the path itself.
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	public void stop() {
		// A delay of 0 stops the server at once, without waiting for exchanges that are still
		// running.
		http.stop(0);
	}

	/** Back to the state of game.json. */
	public synchronized void reset() {
		// The counts start again along with the state, so they always describe requests made since
		// the last reset.
		hits.clear();
		try {
			// A missing resource reaches readAll as null and fails there; the catch below turns
			// that, and any JSON error, into IllegalStateException.
			state = new JSONObject(new String(readAll(GameServer.class.getResourceAsStream("game.json")), "UTF-8"));
			// The energy clock starts now, so the energy stored in the data counts as of this
			// reset.
			state.getJSONObject("partida").put("energia_ts", now());
			JSONArray stimuli = state.getJSONObject("tienda").getJSONArray("estimulos");
			// Times in the data are relative; they are made absolute here so withCountdown and
			// facilities can compare them with now(). For example, a "fin" of 3600 becomes an
			// offer that ends an hour after the reset.
			for (int i = 0; i < stimuli.length(); i++) {
				// "fin" in the data is the seconds from the start until a limited offer ends
				if (stimuli.getJSONObject(i).has("fin")) {
					stimuli.getJSONObject(i).put("fin", now() + stimuli.getJSONObject(i).getLong("fin"));
				}
			}
			// A facility whose "desde" is -4000 and whose "tiempo" is 3600 is ready to collect
			// straight away, 400 s past its time.
			JSONArray owned = state.getJSONObject("partida").getJSONArray("instalaciones");
			for (int i = 0; i < owned.length(); i++) {
				// "desde" in the data counts from the start: -4000 is 4000 s before it
				owned.getJSONObject(i).put("desde", now() + owned.getJSONObject(i).getLong("desde"));
			}
			// alta copies this template, so a new game's energy counts from this reset rather than
			// from its registration.
			state.getJSONObject("nueva_partida").put("energia_ts", now());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Every request ends here with a 200 and a body, or a 404 and none; only a JSONException is
	 * turned into a 404, and any other exception leaves this method before the hit is counted.
	 */
	private synchronized void serve(HttpExchange exchange) throws IOException {
		// The leading slash is dropped, so "/index_android.php" becomes the page
		// "index_android.php".
		String page = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		try {
			Map<String, String> params = params(exchange);
			// A misesion that is not valid JSON throws here, so the call gets a 404 whatever the
			// page is.
			JSONObject misesion = new JSONObject(params.containsKey("misesion") ? params.get("misesion") : "{}");
			if (page.startsWith("cdn/")) {
				type = "image/png";
				body = image(page.substring(4));
			} else if (page.startsWith("ayuda")) {
				// The page name minus "_android.php" is the key: a call to
				// ayuda_partidos_android.php looks up "ayuda_partidos"; a page missing from the
				// data gives null and so a 404.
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
		// Counted after the reply is built, so calls that end in a 404 are counted too.
		Integer seen = hits.get(page);
		hits.put(page, seen == null ? 1 : seen + 1);
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpServer that no body follows, which is what a 404 sends.
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	/**
	 * The placeholder image of a name the data uses (with or without its .png or .jpg), a square
	 * of a colour of its own; null for any other name.
	 */
	private byte[] image(String file) throws IOException, JSONException {
		// Only the file name is compared: "shop1.png" and "shop1.jpg" both give the name "shop1"
		// and so the same image.
		String name = file.replaceAll("\\.(png|jpg)$", "");
		List<String> names = new ArrayList<String>();
		// The newspaper's image name has its extension stripped the same way before it is listed.
		names.add(state.getJSONObject("periodico").getJSONObject("noticiaNews").getString("imagen_ln").replaceAll("\\.(png|jpg)$", ""));
		for (String list : new String[] { "directiva", "equipamiento", "estimulos" }) {
			JSONArray items = state.getJSONObject("tienda").getJSONArray(list);
			for (int i = 0; i < items.length(); i++) {
				names.add(items.getJSONObject(i).getString("imagen"));
			}
		}
		for (int i = 0; i < state.getJSONArray("instalaciones").length(); i++) {
			names.add(state.getJSONArray("instalaciones").getJSONObject(i).getString("imagen"));
		}
		for (int i = 0; i < state.getJSONArray("entrenadores").length(); i++) {
			// Friends' photos are asked for as fb_<id_fb>, the same form socios_fb uses in its
			// "foto" links.
			names.add("fb_" + state.getJSONArray("entrenadores").getJSONObject(i).getString("id_fb"));
		}
		// Any other name, so any unknown file, gets null and therefore a 404.
		if (!names.contains(name)) {
			return null;
		}
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		// Each channel ends up at 0x40 or more: the mask clears one bit of each byte and the OR
		// sets it again, so no square is near-black. A hash ending in 0x000000 gives 0x404040.
		// String.hashCode is fixed for a given text, so a name always gets the same colour.
		g.setColor(new java.awt.Color(0x404040 | (name.hashCode() & 0xBFBFBF)));
		g.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The reply to one call, or null for a call this stand-in does not know. */
	private JSONObject answer(String page, Map<String, String> p, JSONObject misesion) throws JSONException {
		// Resolved once per call; null when no game is kept or misesion does not name it.
		JSONObject game = game(misesion);
		// index is answered even without a game, so an unknown or logged-out caller still gets the
		// bare configuration in its session.
		if (page.equals("index_android.php")) {
			JSONObject reply = new JSONObject();
			// News and the daily bonus only once the squad is confirmed (jugando set to 1 by
			// plantilla_conf_confirmar); the bonus is left out after it has been claimed.
			if (game != null && game.getInt("jugando") == 1) {
				news(reply);
				if (!game.getBoolean("daily_cobrado")) {
					reply.put("dailyBonus", daily(game));
				}
			}
			return reply.put("session", session(game));
		}
		// Registration needs no game, so it is handled before the check below turns game-less
		// calls away.
		if (page.equals("alta_android.php")) {
			return alta(p);
		}
		// An answer with an error rather than a 404, so the app can show it.
		if (game == null) {
			return new JSONObject().put("error", 1).put("error_txt", "Your game has ended. Please sign in again.");
		}
		JSONObject reply = new JSONObject();
		// Dropping the game makes every later call except index and alta get the error above; the
		// reply carries no session.
		if (page.equals("baja_android.php")) {
			state.remove("partida");
			return reply;
		} else if (page.equals("logout_android.php")) {
			return reply;
		} else if (page.equals("daily_android.php")) {
			// A second claim on the same day adds nothing and only repeats the state. The prize's
			// "tipo" is a key of the game: a prize with tipo "presupuesto" and valor 500000 adds
			// 500,000 to the budget.
			if (!game.getBoolean("daily_cobrado")) {
				// daily_dia counts from 1, so day 1 takes the first prize. Nothing in this class
				// moves daily_dia on.
				JSONObject prize = state.getJSONObject("daily").getJSONArray("premios").getJSONObject(game.getInt("daily_dia") - 1);
				add(game, prize.getString("tipo"), prize.getInt("valor"));
				game.put("daily_cobrado", true);
			}
			reply = daily(game);
		} else if (page.equals("mi_cuenta_android.php")) {
			// The flag and the new value come as separate fields; the reply lists the languages
			// either way.
			if (p.containsKey("cambio_idioma")) {
				game.put("idioma", p.get("new_idioma"));
			}
			// A copy, so putting the session on the reply below does not write into the stored
			// languages.
			reply = new JSONObject(state.getJSONObject("idiomas").toString());
		} else if (page.equals("mercado_android.php")) {
			market(game, p, reply);
		} else if (page.equals("ficha_equipo_android.php")) {
			int id = num(p.get("id_usuario_ficha"));
			// An id of 0, a missing id, or the user's own id shows his card; any other id must be
			// a trainer's, or find throws and the call gets a 404.
			reply.put("datos", id == 0 || id == game.getInt("user_rm") ? ownCard(game) : rivalCard(find(state.getJSONArray("entrenadores"), id)));
			// Seconds until the next weekly reset. Counting from the Unix epoch, which began on a
			// Thursday, the three-day shift puts the boundary at Monday 00:00 UTC; at that very
			// second the result is a full week, 604800, not 0.
			reply.put("contador", 7 * 86400 - (now() + 3 * 86400) % (7 * 86400));
		} else if (page.equals("plantilla_android.php")) {
			reply.put("plantilla", squadByPosition(game, false));
		} else if (page.equals("plantilla2_android.php")) {
			reply = squadByPosition(game, true);
		} else if (page.equals("alineacion_jug_android.php")) {
			reply = squadByPosition(game, false);
		} else if (page.equals("plantilla_ficha_jug_android.php")) {
			// Any player of the catalogue can be shown, whether in the squad or not.
			JSONObject jug = player(num(p.get("ident")));
			reply = squadPlayer(game, jug).put("id_equipo", jug.getInt("equipo")).put("equipo", state.getJSONObject("equipos").getString(jug.getString("equipo")))
					.put("texto_venta", "Sell him for " + String.format("%,d", sale(jug)) + "€");
		} else if (page.equals("despedir_jug_android.php")) {
			JSONObject jug = player(num(p.get("ident")));
			// Only a player actually in the squad is paid for; he also leaves the lineup and the
			// bench so neither keeps a player the squad no longer holds.
			if (remove(game.getJSONArray("plantilla"), jug.getInt("id"))) {
				remove(game.getJSONArray("titulares"), jug.getInt("id"));
				remove(game.getJSONArray("suplentes"), jug.getInt("id"));
				add(game, "presupuesto", sale(jug));
				// sale gives half the release price: a clausula of 6,000,000 pays 3,000,000.
				reply.put("error", 0).put("msg", "You have sold " + jug.getString("nombre") + " for " + String.format("%,d", sale(jug)) + "€.");
			} else {
				reply.put("error", 1).put("msg", jug.getString("nombre") + " is not in your squad.");
			}
		} else if (page.equals("alineacion_android.php")) {
			lineup(game, reply);
		} else if (page.equals("alineacion_mod2_android.php")) {
			// Anything that is not JSON array text becomes an empty lineup, which the check below
			// rejects.
			JSONArray titulares = new JSONArray(p.containsKey("titulares") && p.get("titulares").startsWith("[") ? p.get("titulares") : "[]");
			int keepers = 0;
			for (int i = 0; i < titulares.length(); i++) {
				keepers += player(titulares.getInt(i)).getInt("posicion") == 1 ? 1 : 0;
			}
			// For example 11 players with two goalkeepers, or 10 with one, are both refused and
			// the stored lineup stays as it was.
			if (titulares.length() != 11 || keepers != 1) {
				return reply.put("exito", false).put("msg", "Your lineup needs 1 goalkeeper and 10 field players.");
			}
			JSONArray suplentes = new JSONArray();
			// The new bench is the old bench in its order, then the rest of the squad in squad
			// order, each once and never a starter. A player dropped from the eleven therefore
			// joins the end of the bench.
			for (JSONArray from : new JSONArray[] { game.getJSONArray("suplentes"), game.getJSONArray("plantilla") }) {
				for (int i = 0; i < from.length(); i++) {
					if (!contains(titulares, from.getInt(i)) && !contains(suplentes, from.getInt(i))) {
						suplentes.put(from.getInt(i));
					}
				}
			}
			game.put("titulares", titulares).put("suplentes", suplentes);
			JSONArray bench = new JSONArray();
			for (int i = 0; i < suplentes.length(); i++) {
				bench.put(squadPlayer(game, player(suplentes.getInt(i))));
			}
			reply.put("exito", true).put("suplentes", bench);
		} else if (page.equals("alineacion_mod_android.php")) {
			JSONArray suplentes = new JSONArray(p.containsKey("suplentes") && p.get("suplentes").startsWith("[") ? p.get("suplentes") : "[]");
			// Only a list as long as the stored bench replaces it: with a bench of 7, a list of 6
			// gives error 1 and the old bench stays.
			if (suplentes.length() == game.getJSONArray("suplentes").length()) {
				game.put("suplentes", suplentes);
				reply.put("error", 0);
			} else {
				reply.put("error", 1).put("msg", "Your bench has changed: set your lineup again.");
			}
			lineup(game, reply);
		} else if (page.equals("entrenamiento_android.php")) {
			JSONObject jug = player(num(p.get("jugador")));
			// Training costs the same energy for every player; the cost comes from the
			// configuration.
			int cost = state.getJSONObject("config").getInt("energia_ent_requiere");
			if (energy(game) < cost) {
				reply.put("estado", 0).put("mensaje", "Your team has not enough energy to train.");
			} else {
				spendEnergy(game, cost);
				// Fitness is stored per player under his id as a string; training sets it straight
				// back to 100.
				game.getJSONObject("fisico").put(jug.getString("id"), 100);
				reply.put("estado", 1).put("mensaje", jug.getString("nombre") + " has trained hard and is fit again.");
			}
			// Sent on success and failure alike, so the screen always shows the current figures.
			reply.put("new_ef_co", fitness(game, jug)).put("energia", energy(game));
		} else if (page.equals("socios_android.php")) {
			reply.put("socios_total", game.getInt("socios")).put("socios_fb", game.getInt("socios_fb"))
					.put("socios_otros", game.getInt("socios") - game.getInt("socios_fb"));
		} else if (page.equals("socios_fb_android.php")) {
			JSONArray amigos = new JSONArray();
			// Friends arrive as a comma-separated list of ids; a missing list becomes one empty
			// id.
			List<String> ids = java.util.Arrays.asList((p.containsKey("amigos") ? p.get("amigos") : "").split(","));
			List<JSONObject> ranking = ranking(game);
			for (int i = 0; i < ranking.size(); i++) {
				JSONObject t = ranking.get(i);
				// Trainers without id_fb read as "-", so they never match a real friend id. The
				// user's own entry in the ranking has no id_fb and is never listed here.
				if (ids.contains(t.optString("id_fb", "-"))) {
					// "ranking" is the friend's place among all trainers and the user, ordered by
					// experience.
					amigos.put(new JSONObject().put("id", t.getInt("id")).put("nombre", t.getString("nombre")).put("nivel", t.getInt("nivel"))
							.put("ranking", i + 1).put("foto", base + "cdn/fb_" + t.getString("id_fb") + ".png"));
				}
			}
			// The member count from friends is whatever this last call found, replacing the
			// previous count.
			game.put("socios_fb", amigos.length());
			reply.put("amigos", amigos);
			if (amigos.length() == 0) {
				reply.put("error", 1).put("error_txt", "None of your friends plays yet. Invite them!");
			}
		} else if (page.equals("banco_android.php")) {
			// ingreso deposits the "mete" amount from the budget into the bank; otherwise the
			// "saca" amount is withdrawn from the bank. A missing amount becomes 0 through num.
			int amount = num(p.containsKey("ingreso") ? p.get("mete") : p.get("saca"));
			String from = p.containsKey("ingreso") ? "presupuesto" : "banco";
			String to = p.containsKey("ingreso") ? "banco" : "presupuesto";
			// With neither ingreso nor retirar present nothing moves and only the balances are
			// sent.
			if (!p.containsKey("ingreso") && !p.containsKey("retirar")) {
				// a plain load: the amounts alone
			} else if (amount <= 0 || amount > game.getInt(from)) {
				reply.put("msg", "You do not have " + String.format("%,d", amount) + "€ " + (from.equals("banco") ? "in the bank." : "available."));
			} else {
				add(game, from, -amount);
				add(game, to, amount);
			}
			reply.put("en_banco", game.getInt("banco")).put("en_presupuesto", game.getInt("presupuesto"));
		} else if (page.equals("ranking_android.php")) {
			rankingPage(game, p, reply);
		} else if (page.equals("premios_android.php")) {
			reply.put("premios", state.getJSONArray("premios"));
		} else if (page.equals("trabajos_android.php")) {
			// Ranks unlock by level; each rank's copy is marked bloqueado when the level is below
			// its min_lvl.
			int level = level(game);
			JSONArray rangos = new JSONArray();
			int mine = 1;
			for (int i = 0; i < state.getJSONArray("rangos").length(); i++) {
				JSONObject r = new JSONObject(state.getJSONArray("rangos").getJSONObject(i).toString());
				rangos.put(r.put("bloqueado", level < r.getInt("min_lvl") ? 1 : 0));
				// The user's rank is the last one in list order whose min_lvl he reaches: with
				// min_lvl 1, 3 and 6 and level 4, mine is 2.
				mine = level >= r.getInt("min_lvl") ? i + 1 : mine;
			}
			// id_nivel lets the screen browse another rank's jobs; without it the user's own rank
			// is shown.
			int rango = p.containsKey("id_nivel") ? num(p.get("id_nivel")) : mine;
			JSONArray trabajos = new JSONArray();
			JSONArray all = state.getJSONArray("trabajos");
			for (int i = 0; i < all.length(); i++) {
				JSONObject t = all.getJSONObject(i);
				if (t.getInt("rango") == rango) {
					// A job that needs no members shows an empty text rather than 0; money is
					// grouped with the default locale's separators.
					trabajos.put(new JSONObject().put("id_trabajo", t.getInt("id")).put("nombre", t.getString("nombre"))
							.put("coste", new JSONObject().put("job_bt_energia", t.getInt("energia")).put("job_bt_socios", t.getInt("socios") == 0 ? "" : "" + t.getInt("socios")))
							.put("recompensa", new JSONObject().put("job_bt_experi", "+" + t.getInt("experiencia")).put("job_bt_dinero", "+" + String.format("%,d", t.getInt("dinero")) + "€"))
							.put("nivel_nec", "Level " + t.getInt("nivel_nec")).put("activado", level >= t.getInt("nivel_nec") ? 1 : 0));
				}
			}
			reply.put("mi_rango", mine).put("rangos", rangos).put("trabajos", trabajos);
		} else if (page.equals("trabajos_realizar_android.php")) {
			JSONObject t = find(state.getJSONArray("trabajos"), num(p.get("trabajo")));
			// The checks run in order and the first one that fails gives the message, so a job
			// with too high a level reports the level even when energy is short too.
			String why = level(game) < t.getInt("nivel_nec") ? "You need level " + t.getInt("nivel_nec") + " for this job."
					: energy(game) < t.getInt("energia") ? "Your team has not enough energy for this job."
					: game.getInt("socios") < t.getInt("socios") ? "You have not enough members for this job." : null;
			if (why != null) {
				reply.put("estado", 0).put("error_txt", why).put("trabajos", new JSONObject().put("beneficios", JSONObject.NULL));
			} else {
				// Energy and members are paid before the reward, all within the same locked call.
				spendEnergy(game, t.getInt("energia"));
				add(game, "socios", -t.getInt("socios"));
				add(game, "experiencia", t.getInt("experiencia"));
				add(game, "presupuesto", t.getInt("dinero"));
				reply.put("estado", 1).put("error_txt", t.getString("nombre") + ": well done!").put("trabajos", new JSONObject().put("beneficios",
						new JSONObject().put("experiencia", "+" + t.getInt("experiencia")).put("capital", "+" + String.format("%,d", t.getInt("dinero")) + "€")));
			}
		} else if (page.equals("instalaciones_android.php")) {
			facilities(game, p, reply);
		} else if (page.equals("junta_directiva_android.php") || page.equals("junta_equipamiento_android.php")
				|| page.equals("junta_estimulos_android.php")) {
			// "junta_" has six letters, so junta_directiva_android.php gives the tab "directiva",
			// and the same for equipamiento and estimulos.
			shop(game, page.substring(6, page.indexOf("_android")), p, reply);
		} else if (page.equals("escudos_android.php")) {
			reply.put("datos_catalogo", state.getJSONArray("catalogo_escudos"));
		} else if (page.equals("pagos_envio_android.php")) {
			// The list of payments is created on the first one; reset discards it with the rest of
			// the state.
			if (!state.has("pagos")) {
				state.put("pagos", new JSONArray());
			}
			// The payment is only recorded: no shields are added to the game here.
			state.getJSONArray("pagos").put(new JSONObject().put("user_rm", game.getInt("user_rm")).put("oid", p.get("oid")).put("pvp", p.get("pvp"))
					.put("escudos", p.get("escudos")));
			// Returned without a session, unlike most calls.
			return reply;
		} else if (page.equals("mensajes_android.php")) {
			reply.put("mensajes", game.getJSONArray("mensajes"));
		} else if (page.equals("mensajes_leer_android.php")) {
			JSONObject msg = find(game.getJSONArray("mensajes"), num(p.get("mensaje")));
			// The stored message is marked read, which lowers mensajes_sin_leer in the next
			// session; an unknown id throws and gives a 404.
			msg.put("leido", 1);
			// A copy, so the session added below stays out of the stored message.
			reply = new JSONObject(msg.toString());
		} else if (page.equals("mensajes_eliminar_android.php")) {
			JSONArray messages = game.getJSONArray("mensajes");
			for (int i = 0; i < messages.length(); i++) {
				// When no message has the id, the reply carries no msg.
				if (messages.getJSONObject(i).getInt("id") == num(p.get("id_mensajes"))) {
					messages.remove(i);
					reply.put("msg", "The message has been deleted.");
				}
			}
		} else if (page.equals("partidos_android.php")) {
			// A club chosen once stays chosen in the game for later calls; 0 or a missing value
			// keeps the previous choice.
			if (num(p.get("este_juego")) != 0) {
				game.put("juego_partido", num(p.get("este_juego")));
			}
			rivals(game, reply);
		} else if (page.equals("partidos_lanzar_reto_android.php")) {
			// Energy is checked and spent before the match is played.
			int cost = state.getJSONObject("config").getInt("energia_requiere");
			if (energy(game) < cost) {
				return reply.put("error", 1).put("error_txt", "Your team has no energy left to play. Recharge it or wait a little.");
			}
			spendEnergy(game, cost);
			match(game, find(state.getJSONArray("entrenadores"), num(p.get("id_usuario2"))), reply);
		} else if (page.equals("plantilla_conf_android.php")) {
			if (p.containsKey("del")) {
				JSONObject jug = player(num(p.get("jug")));
				if (remove(game.getJSONArray("plantilla"), jug.getInt("id"))) {
					// This path refunds the full release price, unlike despedir and the market,
					// which pay half.
					add(game, "presupuesto", jug.getInt("clausula"));
				}
			}
			// Positions run from 1 (goalkeepers) to 4 (forwards); a position with no players gets
			// no key at all.
			for (int pos = 1; pos <= 4; pos++) {
				JSONArray list = new JSONArray();
				for (JSONObject jug : squad(game)) {
					if (jug.getInt("posicion") == pos) {
						list.put(confPlayer(jug).put("id_jugador", jug.getInt("id")));
					}
				}
				if (list.length() > 0) {
					reply.put(POSITION_KEYS[pos - 1], list);
				}
			}
		} else if (page.equals("plantilla_conf_busc_android.php") || page.equals("plantilla_conf_contratar_android.php")) {
			if (p.containsKey("contratar")) {
				JSONObject jug = player(num(p.get("id_jugador")));
				JSONArray plantilla = game.getJSONArray("plantilla");
				// The squad limit is the base size plus the extra places bought in the shop (board
				// item 14).
				if (plantilla.length() >= game.getInt("max_jug_plantilla") + game.getInt("maximo_jug")) {
					reply.put("error_txt", "Your squad is full.");
				} else if (game.getInt("presupuesto") < jug.getInt("clausula")) {
					reply.put("error_txt", "You do not have enough money to hire " + jug.getString("nombre") + ".");
				} else if (!contains(plantilla, jug.getInt("id"))) {
					plantilla.put(jug.getInt("id"));
					add(game, "presupuesto", -jug.getInt("clausula"));
				}
			}
			search(game, reply, num(p.get("posicion")), num(p.get("equipo")), num(p.get("coste")));
		} else if (page.equals("plantilla_conf_confirmar_android.php")) {
			// Once jugando is 1, index starts sending the newspaper and the daily bonus.
			game.put("jugando", 1);
			reply.put("msg_fb", game.getString("nombre") + " has built a new squad.");
			reply.put("texto", game.getString("nombre") + " is ready to play with " + game.getJSONArray("plantilla").length() + " players.");
			reply.put("imagen_fb", "plantilla_fb.png");
		} else {
			// An unknown page gives null, which serve sends as a 404.
			return null;
		}
		// The session is built after the branch has run, so it shows figures already changed by
		// this call.
		return reply.put("session", session(game));
	}

	/** The newspaper: the main news, the limited offer, the featured player and the shop row. */
	private void news(JSONObject reply) throws JSONException {
		JSONObject news = state.getJSONObject("periodico");
		reply.put("noticiaNews", news.getJSONObject("noticiaNews"));
		// the limited offer is the player, facility, equipment or stimulus that tabla and id name
		String tabla = news.getJSONObject("limitadoNews").getString("tabla");
		int id = news.getJSONObject("limitadoNews").getInt("id");
		if (tabla.equals("jugadores_limitados")) {
			JSONObject jug = player(id);
			// The limited record is copied so the fields added here do not change the stored
			// stock.
			reply.put("limitadoNews", new JSONObject(limited(id).toString()).put("tabla", tabla).put("titulo", jug.getString("nombre"))
					.put("posicion", jug.getInt("posicion")).put("id_equipo_real", jug.getInt("equipo")).put("ataque", jug.getInt("ataque"))
					.put("defensa", jug.getInt("defensa")));
		} else if (tabla.equals("directiva_instalaciones")) {
			// Copied for the same reason: the added title and formatted time stay out of the
			// catalogue.
			JSONObject item = new JSONObject(find(state.getJSONArray("instalaciones"), id).toString());
			reply.put("limitadoNews", item.put("tabla", tabla).put("titulo", item.getString("nombre")).put("tiempo_formateado", duration(item.getInt("tiempo"))));
		} else {
			reply.put("limitadoNews", shopItem(tabla, id));
		}
		// The featured player is any catalogue player by id; an unknown id gives a 404 for the
		// whole index call.
		JSONObject jug = player(news.getJSONObject("destacadoNews").getInt("id"));
		reply.put("destacadoNews", new JSONObject().put("id", jug.getInt("id")).put("nombre", jug.getString("nombre")).put("posicion", jug.getInt("posicion"))
				.put("id_equipo_real", jug.getInt("equipo")).put("ataque", jug.getInt("ataque")).put("defensa", jug.getInt("defensa")));
		JSONArray shop = new JSONArray();
		JSONArray items = news.getJSONArray("tiendaNews");
		for (int i = 0; i < items.length(); i++) {
			shop.put(shopItem(items.getJSONObject(i).getString("tabla"), items.getJSONObject(i).getInt("id")));
		}
		reply.put("tiendaNews", shop);
	}

	/** A shop item as the newspaper shows it: tabla is directiva_equipamiento or directiva_estimulo. */
	private JSONObject shopItem(String tabla, int id) throws JSONException {
		// Any tabla other than directiva_equipamiento is looked up among the stimuli.
		String list = tabla.equals("directiva_equipamiento") ? "equipamiento" : "estimulos";
		// The item is copied before the countdown and extra fields are added, so the shop's stored
		// item is unchanged.
		JSONObject item = withCountdown(new JSONObject(find(state.getJSONObject("tienda").getJSONArray(list), id).toString()));
		return item.put("tabla", tabla).put("desc", item.getString("descripcion"));
	}

	/** A shop item with the seconds left of its offer (fecha_limited) when the offer ends (fin). */
	private static JSONObject withCountdown(JSONObject item) throws JSONException {
		if (item.has("fin")) {
			// The item passed in is changed, so callers hand over copies. An offer with fin an
			// hour after the reset shows 3000 s left ten minutes later, and never less than 0 once
			// it has ended.
			item.put("fecha_limited", Math.max(0, item.getLong("fin") - now()));
		}
		return item;
	}

	/** The daily bonus: the days in a row, the prizes won so far and, once claimed, today's. */
	private JSONObject daily(JSONObject game) throws JSONException {
		JSONObject daily = state.getJSONObject("daily");
		JSONArray prizes = daily.getJSONArray("premios");
		int day = game.getInt("daily_dia");
		boolean won = game.getBoolean("daily_cobrado");
		JSONArray got = new JSONArray();
		// On day 3, before claiming, the first two prizes are listed; after claiming, all three,
		// together with the third prize's image and amount.
		for (int i = 0; i < (won ? day : day - 1); i++) {
			got.put(prizes.getJSONObject(i));
		}
		JSONObject reply = new JSONObject().put("day_inRow", day).put("conseguidos_db", got).put("titulo_db", daily.getString("titulo_db"))
				.put("texto_db", daily.getString("texto_db")).put("imagen_db", won ? prizes.getJSONObject(day - 1).getString("imagen") : "");
		return won ? reply.put("cantidad_db", prizes.getJSONObject(day - 1).getInt("valor")) : reply;
	}

	/**
	 * The transfer market: the players on sale by position, the limited ones, and the squad that
	 * can be sold to make room. A purchase (jugador, tipo 1 shields, 2 money, 3 limited for
	 * shields) sells venta1 and venta2 first; recarga_escudos renews the market for shields.
	 */
	private void market(JSONObject game, Map<String, String> p, JSONObject reply) throws JSONException {
		JSONArray plantilla = game.getJSONArray("plantilla");
		// Renewing costs RELOAD_SHIELDS shields and moves the rotation below by one step; it is
		// refused without spending when the shields fall short.
		if (p.containsKey("recarga_escudos")) {
			if (game.getInt("escudos") < RELOAD_SHIELDS) {
				reply.put("msg", "You need " + RELOAD_SHIELDS + " shields to renew the market.");
			} else {
				add(game, "escudos", -RELOAD_SHIELDS);
				state.put("mercado_turno", state.optInt("mercado_turno") + 1);
			}
		} else if (p.containsKey("jugador")) {
			int tipo = num(p.get("tipo"));
			JSONObject jug = player(num(p.get("jugador")));
			// Only tipo 3 uses the limited stock and its price; tipo 3 for a player with no
			// limited record falls back to the plain shield price.
			JSONObject limited = tipo == 3 ? limited(jug.getInt("id")) : null;
			// The plain price in shields is the release price over 500,000, truncated: 12,000,000
			// costs 24 shields, 700,000 costs 1.
			int shields = limited != null ? limited.getInt("escudos") : jug.getInt("clausula") / 500000;
			// Money is charged only for tipo 2; both other types pay in shields.
			int money = tipo == 2 ? jug.getInt("clausula") : 0;
			int sold = 0;
			int sells = 0;
			// This first pass only counts what the sales would bring and free; nothing is sold
			// until every check has passed, so a refused purchase keeps the squad whole.
			for (String venta : new String[] { "venta1", "venta2" }) {
				int id = num(p.get(venta));
				if (id != 0 && contains(plantilla, id)) {
					sold += sale(player(id));
					sells++;
				}
			}
			// Checks in order: player already owned or limited stock gone (error 1), no room even
			// after the sales (error 2), then too little money or too few shields (error 3).
			if (contains(plantilla, jug.getInt("id")) || (limited != null && limited.getInt("unidades") <= 0)) {
				reply.put("error", 1).put("msg", jug.getString("nombre") + " is no longer on sale.");
			} else if (plantilla.length() - sells >= game.getInt("max_jug_plantilla") + game.getInt("maximo_jug")) {
				reply.put("error", 2).put("msg", "Your squad is full: choose a player to sell.");
			} else if (tipo == 2 ? game.getInt("presupuesto") + sold < money : game.getInt("escudos") < shields) {
				reply.put("error", 3).put("msg", tipo == 2 ? "You do not have enough money." : "You do not have enough shields.");
			} else {
				for (String venta : new String[] { "venta1", "venta2" }) {
					int id = num(p.get(venta));
					if (id != 0 && remove(plantilla, id)) {
						add(game, "presupuesto", sale(player(id)));
					}
				}
				plantilla.put(jug.getInt("id"));
				add(game, tipo == 2 ? "presupuesto" : "escudos", tipo == 2 ? -money : -shields);
				if (limited != null) {
					// limited is the stored record itself, so the stock left falls for later
					// calls.
					add(limited, "unidades", -1);
				}
				reply.put("error", 0).put("concepto_fb", jug.getString("nombre") + " signs for " + game.getString("nombre"));
				reply.put("msg", game.getString("nombre") + " has signed " + jug.getString("nombre") + ".").put("imagen_fb", "fichaje_fb.png");
			}
		}
		JSONObject jugadores = new JSONObject();
		JSONArray all = state.getJSONArray("jugadores");
		int turno = state.optInt("mercado_turno");
		for (int i = 0; i < all.length(); i++) {
			JSONObject jug = all.getJSONObject(i);
			JSONObject limited = limited(jug.getInt("id"));
			// Limited players stay listed while stock or time remains. The others rotate by turn,
			// a third at a time: turn 0 lists catalogue indexes 0, 3, 6…, and turn 1 lists 2, 5,
			// 8….
			boolean onSale = limited != null ? limited.getInt("unidades") > 0 || limited.getInt("fecha_limited") > 0 : (i + turno) % 3 == 0;
			if (!contains(plantilla, jug.getInt("id")) && onSale) {
				// Limited players are grouped under "limited" rather than under their position.
				String key = limited != null ? "limited" : POSITION_KEYS[jug.getInt("posicion") - 1];
				JSONObject item = new JSONObject().put("id", jug.getInt("id")).put("nombre", jug.getString("nombre"))
						.put("equipo", state.getJSONObject("equipos").getString(jug.getString("equipo"))).put("id_equipo", jug.getInt("equipo"))
						.put("posicion", jug.getInt("posicion")).put("ataque", jug.getInt("ataque")).put("defensa", jug.getInt("defensa"))
						.put("sueldo", jug.getInt("sueldo")).put("precio", jug.getInt("clausula")).put("clausula", jug.getInt("clausula"))
						.put("extracom", jug.getInt("extracomunitario")).put("escudos", jug.getInt("clausula") / 500000);
				if (limited != null) {
					item.put("limited", 1).put("escudos", limited.getInt("escudos")).put("unidades", limited.getInt("unidades"))
							.put("fecha_limited", limited.getInt("fecha_limited"));
				}
				append(jugadores, key, item);
			}
		}
		// The first entry, id 0, means selling no one; venta1 and venta2 set to 0 are skipped by
		// both passes above.
		JSONArray venta = new JSONArray().put(new JSONObject().put("id_jugador", 0).put("nombre", "None"));
		for (JSONObject jug : squad(game)) {
			venta.put(new JSONObject().put("id_jugador", jug.getInt("id")).put("nombre", jug.getString("nombre")).put("posicion", jug.getInt("posicion"))
					.put("precio_venta", sale(jug)));
		}
		reply.put("jugadores", jugadores).put("plantilla", venta).put("mis_jug", plantilla.length());
		// Seconds to the next full hour: with now % 3600 at 600 it is 3000, and it is never 0.
		reply.put("mercado_change", 3600 - (now() % 3600));
	}

	private static final int RELOAD_SHIELDS = 5;

	/**
	 * A player with no stored fitness counts as fully fit, 100.
	 */
	private int fitness(JSONObject game, JSONObject jug) throws JSONException {
		return game.getJSONObject("fisico").optInt(jug.getString("id"), 100);
	}

	/** A player of the squad as the team screens show him: fitness, its limits and lineup marks. */
	private JSONObject squadPlayer(JSONObject game, JSONObject jug) throws JSONException {
		// The two limits are read from positions 0 and 1 of limites_fisico and sent unchanged to
		// every player.
		JSONArray limits = state.getJSONArray("limites_fisico");
		return confPlayer(jug).put("id_jugador", jug.getInt("id")).put("id_equipo_real", jug.getInt("equipo")).put("ataque", jug.getInt("ataque"))
				.put("defensa", jug.getInt("defensa")).put("ef", fitness(game, jug)).put("limite_inf", limits.getInt(0)).put("limite_sup", limits.getInt(1))
				.put("titular", contains(game.getJSONArray("titulares"), jug.getInt("id")) ? 1 : 0)
				.put("suplente", contains(game.getJSONArray("suplentes"), jug.getInt("id")) ? 1 : 0)
				.put("fecha_act", new java.text.SimpleDateFormat("dd/MM").format(new java.util.Date()));
	}

	/** The squad by position; for training each player also carries the energy it costs. */
	private JSONObject squadByPosition(JSONObject game, boolean training) throws JSONException {
		JSONObject reply = new JSONObject();
		for (JSONObject jug : squad(game)) {
			String key = POSITION_KEYS[jug.getInt("posicion") - 1];
			JSONObject item = squadPlayer(game, jug);
			// Only the training variant adds the energy each player's training costs.
			append(reply, key, training ? item.put("energia_ent_requiere", state.getJSONObject("config").getInt("energia_ent_requiere")) : item);
		}
		return reply;
	}

	/** The lineup: starters' names by position, the bench in order and the starters' averages. */
	private void lineup(JSONObject game, JSONObject reply) throws JSONException {
		JSONObject titulares = new JSONObject();
		JSONArray ids = game.getJSONArray("titulares");
		int ataque = 0;
		int defensa = 0;
		for (int i = 0; i < ids.length(); i++) {
			JSONObject jug = player(ids.getInt(i));
			String key = POSITION_KEYS[jug.getInt("posicion") - 1];
			append(titulares, key, jug.getString("nombre"));
			ataque += jug.getInt("ataque");
			defensa += jug.getInt("defensa");
		}
		JSONArray bench = new JSONArray();
		for (int i = 0; i < game.getJSONArray("suplentes").length(); i++) {
			bench.put(player(game.getJSONArray("suplentes").getInt(i)).getString("nombre"));
		}
		int[] vg = equipment(game);
		reply.put("titulares", titulares).put("suplentes", new JSONObject().put("jugadores", bench));
		// The averages are integer divisions over the starters and 0 with no starters: attack
		// totalling 845 over 11 starters gives 76.
		reply.put("media_ataque", ids.length() == 0 ? 0 : ataque / ids.length()).put("media_defensa", ids.length() == 0 ? 0 : defensa / ids.length());
		reply.put("vg_ataque", "+" + vg[0]).put("vg_defensa", "+" + vg[1]);
	}

	/** What the equipment the team owns adds to attack and defence. */
	private int[] equipment(JSONObject game) throws JSONException {
		int[] vg = new int[2];
		JSONArray owned = game.getJSONArray("equipamiento");
		for (int i = 0; i < owned.length(); i++) {
			// An equipment id that is not in the shop throws, and the call gets a 404.
			JSONObject item = find(state.getJSONObject("tienda").getJSONArray("equipamiento"), owned.getInt(i));
			vg[0] += item.getInt("ataque");
			vg[1] += item.getInt("defensa");
		}
		return vg;
	}

	/** The user's own team card. */
	private JSONObject ownCard(JSONObject game) throws JSONException {
		int level = level(game);
		// Rank grows every two levels and stops at 5: levels 1–2 give rank 1, levels 3–4 rank 2,
		// and level 9 or above rank 5.
		JSONObject card = new JSONObject().put("id", game.getInt("user_rm")).put("juego", game.getInt("equipo")).put("nombre", game.getString("nombre"))
				.put("nivel", level).put("rango", Math.min(5, 1 + (level - 1) / 2)).put("presupuesto", game.getInt("presupuesto"))
				.put("manten_ef", game.getInt("manten_ef"));
		JSONObject lineup = new JSONObject();
		// The averages and equipment bonuses are taken from the same lineup computation the lineup
		// screen uses.
		lineup(game, lineup);
		card.put("ataque", lineup.getInt("media_ataque")).put("defensa", lineup.getInt("media_defensa")).put("vg_ataque", lineup.getString("vg_ataque"))
				.put("vg_defensa", lineup.getString("vg_defensa"));
		results(card, game);
		JSONArray plantilla = new JSONArray();
		int sueldos = 0;
		for (JSONObject jug : squad(game)) {
			plantilla.put(confPlayer(jug).put("id_jugador", jug.getInt("id")).put("id_equipo_real", jug.getInt("equipo")));
			sueldos += jug.getInt("sueldo");
		}
		JSONArray vg = new JSONArray();
		JSONArray owned = game.getJSONArray("equipamiento");
		for (int i = 0; i < owned.length(); i++) {
			JSONObject item = find(state.getJSONObject("tienda").getJSONArray("equipamiento"), owned.getInt(i));
			vg.put(new JSONObject().put("imagen", item.getString("imagen")).put("nombre", item.getString("titulo")).put("ataque", item.getInt("ataque"))
					.put("defensa", item.getInt("defensa")).put("posicion", item.getInt("posicion")));
		}
		return card.put("sueldo_semanal", sueldos).put("plantilla", plantilla).put("VG", vg);
	}

	/** Another trainer's budget, which grows with his level. */
	private static int budget(JSONObject trainer) throws JSONException {
		// Level 4 gives 8,000,000.
		return trainer.getInt("nivel") * 2000000;
	}

	/** Another trainer's card: the players of that trainer's club. */
	private JSONObject rivalCard(JSONObject rival) throws JSONException {
		// Unlike the user's, a rival's rank equals his level, capped at 5.
		JSONObject card = new JSONObject().put("id", rival.getInt("id")).put("juego", rival.getInt("equipo")).put("nombre", rival.getString("nombre"))
				.put("nivel", rival.getInt("nivel")).put("rango", Math.min(5, rival.getInt("nivel"))).put("ataque", rival.getInt("ataque"))
				.put("defensa", rival.getInt("defensa")).put("presupuesto", budget(rival));
		// A rival's record is derived from his level alone: at level 4 it is 12 won, 2 drawn and 5
		// lost, the same figures rivals lists.
		results(card, new JSONObject().put("ganados", rival.getInt("nivel") * 3).put("empatados", 2).put("perdidos", 5));
		JSONArray plantilla = new JSONArray();
		JSONArray all = state.getJSONArray("jugadores");
		for (int i = 0; i < all.length(); i++) {
			// A rival's squad is every catalogue player of his club, with no lineup.
			if (all.getJSONObject(i).getInt("equipo") == rival.getInt("equipo")) {
				plantilla.put(confPlayer(all.getJSONObject(i)).put("id_jugador", all.getJSONObject(i).getInt("id")).put("id_equipo_real", rival.getInt("equipo")));
			}
		}
		return card.put("plantilla", plantilla);
	}

	/**
	 * The facilities of one category (id_categoria): the user's, each with its income and the
	 * seconds until it can be collected, the free plots, and what can be built there. comprar
	 * builds an item on a free plot, id_user_instalacion sells one, id_instalacion_recoger collects.
	 */
	private void facilities(JSONObject game, Map<String, String> p, JSONObject reply) throws JSONException {
		// A missing or zero category becomes 1; categories index parcelas from 1.
		int categoria = Math.max(1, num(p.get("id_categoria")));
		JSONArray owned = game.getJSONArray("instalaciones");
		JSONArray catalog = state.getJSONArray("instalaciones");
		int level = level(game);
		if (p.containsKey("comprar")) {
			JSONObject item = find(catalog, num(p.get("item")));
			int used = 0;
			for (int i = 0; i < owned.length(); i++) {
				// The land in use is counted over the item's own category, not over the one being
				// shown.
				used += find(catalog, owned.getJSONObject(i).getInt("item")).getInt("categoria") == item.getInt("categoria") ? 1 : 0;
			}
			// Land first, then level, then price: with 2 plots in the category and 2 facilities
			// already built there, the purchase is refused.
			if (used >= game.getJSONArray("parcelas").getInt(item.getInt("categoria") - 1)) {
				reply.put("msg", "You have no free land: buy more land in the shop.");
			} else if (level < item.getInt("nivel")) {
				reply.put("msg", item.getString("nombre") + " is available from level " + item.getInt("nivel") + ".");
			} else if (game.getInt("presupuesto") < item.getInt("coste") || game.getInt("escudos") < item.getInt("escudos")) {
				reply.put("msg", "You cannot pay for " + item.getString("nombre") + ".");
			} else {
				add(game, "presupuesto", -item.getInt("coste"));
				add(game, "escudos", -item.getInt("escudos"));
				// Each facility gets its own id from a counter kept in the game, so a sold one's
				// id is never reused; its clock starts now.
				owned.put(new JSONObject().put("id", game.getInt("siguiente_instalacion")).put("item", item.getInt("id")).put("desde", now()));
				add(game, "siguiente_instalacion", 1);
			}
		}
		for (int i = 0; i < owned.length(); i++) {
			JSONObject mine = owned.getJSONObject(i);
			JSONObject item = find(catalog, mine.getInt("item"));
			// Seconds left until it can be collected; 0 or less means it is ready.
			long left = mine.getLong("desde") + item.getInt("tiempo") - now();
			if (mine.getInt("id") == num(p.get("id_user_instalacion"))) {
				add(game, "presupuesto", item.getInt("venta"));
				// The decrement keeps the loop on the facility that moved into the freed position.
				owned.remove(i--);
			} else if (mine.getInt("id") == num(p.get("id_instalacion_recoger"))) {
				// Collecting early is refused; collecting restarts the clock from now, not from
				// the time it became ready.
				if (left > 0) {
					reply.put("msg", item.getString("nombre") + " has nothing to collect yet.");
				} else {
					add(game, "presupuesto", item.getInt("beneficio"));
					mine.put("desde", now());
				}
			}
		}
		JSONArray slots = new JSONArray();
		for (int i = 0; i < owned.length(); i++) {
			JSONObject mine = owned.getJSONObject(i);
			JSONObject item = find(catalog, mine.getInt("item"));
			if (item.getInt("categoria") == categoria) {
				long left = mine.getLong("desde") + item.getInt("tiempo") - now();
				slots.put(new JSONObject().put("id", mine.getInt("id")).put("nombre", item.getString("nombre")).put("imagen", item.getString("imagen"))
						.put("beneficio", item.getInt("beneficio")).put("venta", item.getInt("venta")).put("tiempo_beneficio", duration(item.getInt("tiempo")))
						.put("tiempo_siguiente", Math.max(0, left)).put("recoger", left <= 0 ? 1 : 0));
			}
		}
		// Empty plots fill the rest of the category's land: 3 plots with 1 built add 2 free ones.
		for (int i = slots.length(); i < game.getJSONArray("parcelas").getInt(categoria - 1); i++) {
			slots.put(new JSONObject().put("libre", 1));
		}
		JSONArray items = new JSONArray();
		for (int i = 0; i < catalog.length(); i++) {
			JSONObject item = catalog.getJSONObject(i);
			if (item.getInt("categoria") == categoria) {
				// Items above the user's level show only the level needed, with id 0.
				items.put(level < item.getInt("nivel") ? new JSONObject().put("id", 0).put("nivel", item.getInt("nivel"))
						: new JSONObject().put("id", item.getInt("id")).put("nombre", item.getString("nombre")).put("imagen", item.getString("imagen"))
								.put("coste", item.getInt("coste")).put("escudos", item.getInt("escudos")).put("beneficio", item.getInt("beneficio"))
								.put("tiempo_formateado", duration(item.getInt("tiempo"))));
			}
		}
		reply.put("instalaciones", slots).put("items", items);
	}

	private static String duration(int seconds) {
		// Whole hours are shown as hours, anything else as truncated minutes: 7200 gives "2 h",
		// 5400 "90 min", 90 "1 min".
		return seconds % 3600 == 0 ? seconds / 3600 + " h" : seconds / 60 + " min";
	}

	/**
	 * A shop tab (directiva, equipamiento or estimulos) as datos_directiva, with the countries and
	 * facility places of rows 17 and 19. envio buys: zona a board item (pais or par for rows 17
	 * and 19), vg an equipment or stimulus, paid as modo_compra says.
	 */
	private void shop(JSONObject game, String tab, Map<String, String> p, JSONObject reply) throws JSONException {
		JSONArray items = state.getJSONObject("tienda").getJSONArray(tab);
		int level = level(game);
		List<String> codes = countries();
		if (p.containsKey("envio")) {
			// Board items arrive as zona, equipment and stimuli as vg; an unknown id throws and
			// gives a 404.
			JSONObject item = find(items, num(p.containsKey("zona") ? p.get("zona") : p.get("vg")));
			// A board item is paid in shields whenever it has a shield price; other tabs pay as
			// modo_compra asks, and money when it asks nothing.
			boolean shields = p.containsKey("zona") ? item.getInt("escudos") > 0 : "escudos".equals(p.get("modo_compra"));
			int price = shields ? item.getInt("escudos") : item.getInt("coste");
			boolean owned = tab.equals("equipamiento") && contains(game.getJSONArray("equipamiento"), item.getInt("id"));
			int pais = num(p.get("pais"));
			int par = num(p.get("par"));
			// Item 17 needs a country index within the country list, and item 19 a plot category
			// from 1 to the number of categories; otherwise the user is asked to choose.
			boolean unchosen = p.containsKey("zona") && (item.getInt("id") == 17 && (pais < 0 || pais >= codes.size())
					|| item.getInt("id") == 19 && (par < 1 || par > game.getJSONArray("parcelas").length()));
			if (unchosen) {
				reply.put("msg", "Choose " + (item.getInt("id") == 17 ? "a country" : "a place") + " for " + item.getString("titulo") + ".");
			} else if (level < item.getInt("nivel") || owned || (item.has("unidades") && item.getInt("unidades") <= 0)) {
				reply.put("msg", owned ? "Your team already has " + item.getString("titulo") + "." : item.getString("titulo") + " is not available.");
			} else if (game.getInt(shields ? "escudos" : "presupuesto") < price) {
				reply.put("msg", shields ? "You do not have enough shields." : "You do not have enough money.");
			} else {
				// The effects below apply in the order of the branches: equipment is kept, a
				// stimulus adds matches to manten_ef, and only board items reach the id cases.
				add(game, shields ? "escudos" : "presupuesto", -price);
				if (item.has("unidades")) {
					add(item, "unidades", -1);
				}
				if (tab.equals("equipamiento")) {
					game.getJSONArray("equipamiento").put(item.getInt("id"));
				} else if (tab.equals("estimulos")) {
					add(game, "manten_ef", item.getInt("partidos"));
				} else if (item.getInt("id") == 2) {
					// Board item 2 refills energy to the maximum and restarts its clock.
					game.put("energia", game.getInt("energia_maxima")).put("energia_ts", now());
				} else if (item.getInt("id") == 3) {
					add(game, "presupuesto", 1000000);
				} else if (item.getInt("id") == 4) {
					add(game, "socios", 50);
				} else if (item.getInt("id") == 14) {
					add(game, "maximo_jug", 1);
				} else if (item.getInt("id") == 17) {
					game.put("pais", codes.get(pais));
				} else if (item.getInt("id") == 19) {
					JSONArray parcelas = game.getJSONArray("parcelas");
					// Board item 19 adds one plot to the chosen category: par 2 raises parcelas[1]
					// by one.
					parcelas.put(par - 1, parcelas.getInt(par - 1) + 1);
				}
				reply.put("msg", "You have bought " + item.getString("titulo") + ".");
			}
		}
		JSONArray rows = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			// Each row is a copy, so visible and the countdown stay out of the stored shop.
			JSONObject row = new JSONObject(items.getJSONObject(i).toString());
			row.put("visible", level >= row.getInt("nivel") ? 1 : 0);
			rows.put(withCountdown(row));
		}
		// array_inst starts with a prompt at index 0, so the index the screen sends back is the
		// par that numbers the plot category.
		reply.put("datos_directiva", rows).put("array_paises", countryNames())
				.put("array_inst", new JSONArray().put("Choose a place").put("Sports city").put("Stadium").put("World"));
	}

	/** The rivals of the league of the club chosen (juego_partido) and the team's figures. */
	private void rivals(JSONObject game, JSONObject reply) throws JSONException {
		// Without a chosen club the user's own club's league is shown.
		int juego = game.optInt("juego_partido", game.getInt("equipo"));
		JSONArray juegos = new JSONArray();
		for (Iterator<String> it = state.getJSONObject("equipos").keys(); it.hasNext();) {
			String id = it.next();
			// Club ids are the keys of equipos read as numbers; a key that is not a number throws
			// NumberFormatException.
			juegos.put(new JSONObject().put("juego", Integer.parseInt(id)).put("nombre", state.getJSONObject("equipos").getString(id)));
		}
		JSONArray rivales = new JSONArray();
		JSONArray trainers = state.getJSONArray("entrenadores");
		for (int i = 0; i < trainers.length(); i++) {
			JSONObject t = trainers.getJSONObject(i);
			if (t.getInt("equipo") == juego) {
				rivales.put(new JSONObject().put("id", t.getInt("id")).put("nombre", t.getString("nombre")).put("juego", t.getInt("equipo"))
						.put("nivel", t.getInt("nivel")).put("presupuesto", budget(t)).put("ganados", t.getInt("nivel") * 3)
						.put("empatados", 2).put("perdidos", 5).put("med_ataque", t.getInt("ataque")).put("med_defensa", t.getInt("defensa")));
			}
		}
		lineup(game, reply);
		JSONArray limits = state.getJSONArray("limites_fisico");
		reply.put("otros_juegos", 1).put("array_juegos", juegos).put("current_juego", juego).put("mi_rango", level(game))
				.put("media_ef", fitnessOfStarters(game)).put("limite_inf", limits.getInt(0)).put("limite_sup", limits.getInt(1))
				.put("manten_ef", game.getInt("manten_ef")).put("energia_requiere", state.getJSONObject("config").getInt("energia_requiere"))
				.put("rivales", rivales);
		// lineup also wrote names into this reply; only its averages and bonuses are wanted here.
		reply.remove("titulares");
		reply.remove("suplentes");
	}

	private int fitnessOfStarters(JSONObject game) throws JSONException {
		JSONArray ids = game.getJSONArray("titulares");
		int sum = 0;
		for (int i = 0; i < ids.length(); i++) {
			sum += fitness(game, player(ids.getInt(i)));
		}
		// An integer average, and 0 when there are no starters.
		return ids.length() == 0 ? 0 : sum / ids.length();
	}

	/**
	 * Plays a match against a rival: each side has five chances, each a goal with a chance that
	 * grows with its attack against the other's defence (the user's attack counts his starters'
	 * fitness), drawn from a random seeded by both teams and the matches played.
	 */
	private void match(JSONObject game, JSONObject rival, JSONObject reply) throws JSONException {
		JSONObject mine = new JSONObject();
		lineup(game, mine);
		int[] vg = equipment(game);
		// Active stimulus matches (manten_ef) count the team as fully fit whatever the stored
		// fitness.
		double fit = game.getInt("manten_ef") > 0 ? 1 : fitnessOfStarters(game) / 100.0;
		// Fitness scales both figures from half to full: attack 70 plus equipment 10, at fitness
		// 60, gives 80 × 0.8 = 64.
		double attack = (mine.getInt("media_ataque") + vg[0]) * (0.5 + fit / 2);
		double defence = (mine.getInt("media_defensa") + vg[1]) * (0.5 + fit / 2);
		int played = game.getInt("ganados") + game.getInt("empatados") + game.getInt("perdidos");
		// The same user, rival and number of matches played always give the same match; each match
		// raises the count, so the next one differs.
		java.util.Random random = new java.util.Random(game.getInt("user_rm") * 7919L + rival.getInt("id") * 31L + played);
		List<JSONObject> rivalSquad = new ArrayList<JSONObject>();
		JSONArray all = state.getJSONArray("jugadores");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("equipo") == rival.getInt("equipo")) {
				rivalSquad.add(all.getJSONObject(i));
			}
		}
		List<JSONObject> scorers = new ArrayList<JSONObject>();
		JSONArray resumen = new JSONArray();
		int[] goals = new int[2];
		for (int side = 0; side < 2; side++) {
			// The goal chance per try is 0.2 plus the attack-over-defence margin over 200, kept
			// between 0.05 and 0.6: an attack of 64 against a defence of 44 gives 0.3.
			double p = Math.max(0.05, Math.min(0.6, 0.2 + ((side == 0 ? attack : rival.getInt("ataque")) - (side == 0 ? rival.getInt("defensa") : defence)) / 200));
			for (int chance = 0; chance < 5; chance++) {
				if (random.nextDouble() < p) {
					goals[side]++;
					// Goals are credited to any player of the whole squad, starters or not.
					List<JSONObject> team = side == 0 ? squad(game) : rivalSquad;
					JSONObject scorer = team.get(random.nextInt(team.size()));
					scorers.add(new JSONObject().put("equipo", side + 1).put("nom_jugador", scorer.getString("nombre")).put("minuto", 1 + random.nextInt(90)));
				}
			}
		}
		// The list is sorted by minute, so the summary shows both sides' goals in match order.
		java.util.Collections.sort(scorers, new java.util.Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optInt("minuto") - b.optInt("minuto");
			}
		});
		for (JSONObject goal : scorers) {
			resumen.put(goal);
		}
		// result 1 is a win, 0 a draw and 2 a loss; it indexes the money, experience, counter and
		// verb arrays alike.
		int result = goals[0] > goals[1] ? 1 : goals[0] == goals[1] ? 0 : 2;
		// A win gives 300,000 and 30 experience, a draw 100,000 and 15, and a loss costs 50,000
		// and still gives 5.
		int[] money = { 100000, 300000, 50000 };
		int[] exp = { 15, 30, 5 };
		// The level is taken before the experience is added so a level-up can be detected.
		int levelBefore = level(game);
		add(game, "presupuesto", result == 2 ? -money[result] : money[result]);
		add(game, "experiencia", exp[result]);
		add(game, new String[] { "empatados", "ganados", "perdidos" }[result], 1);
		// A stimulus match is used up instead of fitness; otherwise each starter loses 10 fitness,
		// never going below 0.
		if (game.getInt("manten_ef") > 0) {
			add(game, "manten_ef", -1);
		} else {
			JSONArray ids = game.getJSONArray("titulares");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject jug = player(ids.getInt(i));
				game.getJSONObject("fisico").put(jug.getString("id"), Math.max(0, fitness(game, jug) - 10));
			}
		}
		int levelAfter = level(game);
		// A level-up adds 5 shields and reports them, plus a facility that unlocks at the new
		// level; when several do, the last in catalogue order is shown.
		if (levelAfter > levelBefore) {
			add(game, "escudos", 5);
			JSONObject fake = new JSONObject().put("sube_nivel2_img", "shields").put("sube_nivel2_txt", "5");
			JSONArray catalog = state.getJSONArray("instalaciones");
			for (int i = 0; i < catalog.length(); i++) {
				if (catalog.getJSONObject(i).getInt("nivel") == levelAfter) {
					fake.put("sube_nivel_img", catalog.getJSONObject(i).getString("imagen")).put("sube_nivel_txt", catalog.getJSONObject(i).getString("nombre"));
				}
			}
			reply.put("fake_session", fake);
		}
		JSONObject general = new JSONObject().put("equipo_rival", rival.getInt("equipo")).put("juego", rival.getInt("equipo"))
				.put("id_usuario2", rival.getInt("id")).put("goles1", goals[0]).put("goles2", goals[1]).put("cantidad", money[result])
				.put("experiencia", exp[result]).put("nom_equipo1", game.getString("nombre")).put("nom_equipo2", rival.getString("nombre"))
				.put("resumen", resumen).put("media_at1", mine.getInt("media_ataque")).put("vg_ataque1", "+" + vg[0])
				.put("media_df1", mine.getInt("media_defensa")).put("vg_defensa1", "+" + vg[1]).put("media_ef1", fitnessOfStarters(game))
				.put("socios1", game.getInt("socios")).put("media_at2", rival.getInt("ataque")).put("vg_ataque2", "+0")
				.put("media_df2", rival.getInt("defensa")).put("vg_defensa2", "+0").put("media_ef2", 100).put("socios2", rival.getInt("nivel") * 100);
		JSONObject equipo1 = new JSONObject();
		JSONObject alineacion1 = new JSONObject();
		JSONArray ids = game.getJSONArray("titulares");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject jug = player(ids.getInt(i));
			String key = POSITION_KEYS[jug.getInt("posicion") - 1];
			append(alineacion1, key, new JSONObject().put("nombre", jug.getString("nombre")).put("sustituido", 0));
		}
		JSONArray banquillo1 = new JSONArray();
		for (int i = 0; i < game.getJSONArray("suplentes").length(); i++) {
			JSONObject jug = player(game.getJSONArray("suplentes").getInt(i));
			banquillo1.put(new JSONObject().put("nombre", jug.getString("nombre")).put("posicion", jug.getInt("posicion")).put("sustituido", 0));
		}
		// The card is built only for its equipment list.
		JSONObject ficha = ownCard(game);
		equipo1.put("alineacion", alineacion1).put("banquillo", banquillo1).put("VG", ficha.getJSONArray("VG"));
		JSONObject alineacion2 = new JSONObject();
		JSONArray banquillo2 = new JSONArray();
		// A rival lines up 1 goalkeeper, 4 defenders, 4 midfielders and 2 forwards in catalogue
		// order; the rest of his club goes to the bench.
		int[] places = { 1, 4, 4, 2 };
		for (JSONObject jug : rivalSquad) {
			String key = POSITION_KEYS[jug.getInt("posicion") - 1];
			if (alineacion2.optJSONArray(key) == null || alineacion2.getJSONArray(key).length() < places[jug.getInt("posicion") - 1]) {
				append(alineacion2, key, new JSONObject().put("nombre", jug.getString("nombre")).put("sustituido", 0));
			} else {
				banquillo2.put(new JSONObject().put("nombre", jug.getString("nombre")).put("posicion", jug.getInt("posicion")).put("sustituido", 0));
			}
		}
		JSONObject equipo2 = new JSONObject().put("alineacion", alineacion2).put("banquillo", banquillo2).put("VG", new JSONArray());
		String[] verbs = { "drawn against", "beaten", "lost to" };
		reply.put("error", 0).put("match_state", result).put("general", general).put("equipo1", equipo1).put("equipo2", equipo2)
				.put("tit_fb", game.getString("nombre") + " " + goals[0] + " - " + goals[1] + " " + rival.getString("nombre"))
				.put("desc_fb", game.getString("nombre") + " has " + verbs[result] + " " + rival.getString("nombre") + ".")
				.put("img_fb", "partido_fb.png").put("CDN_RIVAL", base + "cdn/");
	}

	/** The codes of the countries, in the order the menus list them. */
	private List<String> countries() throws JSONException {
		List<String> codes = new ArrayList<String>();
		// Both countries and countryNames walk the keys of the same object, so an index from a
		// menu built by one picks the matching code from the other.
		for (Iterator<String> it = state.getJSONObject("paises").keys(); it.hasNext();) {
			codes.add(it.next());
		}
		return codes;
	}

	private JSONArray countryNames() throws JSONException {
		JSONArray names = new JSONArray();
		for (String code : countries()) {
			names.put(state.getJSONObject("paises").getString(code));
		}
		return names;
	}

	/** Every trainer, the user's game among them, by experience. */
	private List<JSONObject> ranking(JSONObject game) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = state.getJSONArray("entrenadores");
		for (int i = 0; i < all.length(); i++) {
			list.add(all.getJSONObject(i));
		}
		// The user is added as a fresh entry built from his game; it carries no id_fb.
		list.add(new JSONObject().put("id", game.getInt("user_rm")).put("nombre", game.getString("nombre")).put("pais", game.getString("pais"))
				.put("nivel", level(game)).put("experiencia", game.getInt("experiencia")).put("equipo", game.getInt("equipo")));
		// Highest experience first; Collections.sort is stable, so a user tied with trainers stays
		// after them.
		java.util.Collections.sort(list, new java.util.Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optInt("experiencia") - a.optInt("experiencia");
			}
		});
		return list;
	}

	/**
	 * A page of 10 of the ranking: seccion 1 everyone, 2 the user's country, 3 his level, 4 his
	 * club; pais (an index of paises), nombre (part of the name) and posicion (a place to go to)
	 * narrow it.
	 */
	private void rankingPage(JSONObject game, Map<String, String> p, JSONObject reply) throws JSONException {
		JSONObject paises = state.getJSONObject("paises");
		List<String> codes = countries();
		JSONObject me = null;
		List<JSONObject> all = ranking(game);
		for (JSONObject t : all) {
			// The user's own entry, used for the country, level and club filters and for his
			// place.
			me = t.getInt("id") == game.getInt("user_rm") ? t : me;
		}
		int seccion = num(p.get("seccion"));
		// pais is an index into the country list; an empty value means no country filter.
		String pais = p.containsKey("pais") && !p.get("pais").equals("") ? codes.get(num(p.get("pais"))) : null;
		// Names match on any part, ignoring case; with no name every trainer passes.
		String nombre = p.containsKey("nombre") ? p.get("nombre").toLowerCase() : "";
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject t : all) {
			if ((seccion != 2 || t.getString("pais").equals(me.getString("pais"))) && (seccion != 3 || t.getInt("nivel") == me.getInt("nivel"))
					&& (seccion != 4 || t.getInt("equipo") == me.getInt("equipo")) && (pais == null || t.getString("pais").equals(pais))
					&& t.getString("nombre").toLowerCase().contains(nombre)) {
				list.add(t);
			}
		}
		// posicion jumps to the page holding that place: place 25 gives page 3, places 21–30.
		// Otherwise pagina is used, at least 1.
		int page = num(p.get("posicion")) > 0 ? (num(p.get("posicion")) + 9) / 10 : Math.max(1, num(p.get("pagina")));
		JSONArray rows = new JSONArray();
		for (int i = (page - 1) * 10; i < Math.min(list.size(), page * 10); i++) {
			JSONObject t = list.get(i);
			rows.put(new JSONObject().put("id", t.getInt("id")).put("nombre", t.getString("nombre")).put("pais", t.getString("pais"))
					.put("nom_pais", paises.getString(t.getString("pais"))).put("imagen", "").put("posicion", i + 1)
					.put("experiencia", t.getInt("experiencia")).put("nivel", t.getInt("nivel")));
		}
		// 0 when the filters leave the user out, since indexOf then gives -1.
		reply.put("ranking", rows).put("paises", countryNames()).put("mi_posicion", list.indexOf(me) + 1);
	}

	/** Matches won, drawn and lost, with their share in percent. */
	private static void results(JSONObject card, JSONObject from) throws JSONException {
		// At least 1, so a team with no matches shows 0% everywhere instead of dividing by zero.
		int total = Math.max(1, from.getInt("ganados") + from.getInt("empatados") + from.getInt("perdidos"));
		for (String key : new String[] { "ganados", "empatados", "perdidos" }) {
			// The raw counts go under ret_ and the keys themselves hold integer percentages: 6
			// won, 2 drawn and 2 lost give 60, 20 and 20.
			card.put("ret_" + key, from.getInt(key)).put(key, from.getInt(key) * 100 / total);
		}
	}

	/** What a player of the squad is sold for: half his price. */
	private static int sale(JSONObject jug) throws JSONException {
		// Integer division: a clausula of 5,000,001 sells for 2,500,000.
		return jug.getInt("clausula") / 2;
	}

	/**
	 * Returns the stored record, not a copy, so callers that change it change the stock; null when
	 * the player is not limited.
	 */
	private JSONObject limited(int id) throws JSONException {
		JSONArray all = state.getJSONArray("limitados");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The first entry with the id; none throws JSONException, which serve answers with a 404.
	 */
	private static JSONObject find(JSONArray list, int id) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				return list.getJSONObject(i);
			}
		}
		throw new JSONException("no id " + id);
	}

	/**
	 * Unix time in seconds, the unit of every stored time here.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Indexed by position minus 1: position 1 is the goalkeepers.
	 */
	private static final String[] POSITION_KEYS = { "porteros", "defensas", "medios", "delanteros" };
	/**
	 * Index 0 means any position, so the index the screen sends back is the position number search
	 * filters on.
	 */
	private static final String[] POSITION_NAMES = { "All positions", "Goalkeepers", "Defenders", "Midfielders", "Forwards" };
	/**
	 * Price caps in millions, after "Any price" at index 0.
	 */
	private static final int[] COSTS = { 2, 5, 10 };

	/** Registers a new game under the name sent, which replaces the game kept so far. */
	private JSONObject alta(Map<String, String> p) throws JSONException {
		// The name is trimmed, so one of only spaces counts as empty.
		String name = p.containsKey("entrenador") ? p.get("entrenador").trim() : "";
		if (name.equals("")) {
			return new JSONObject().put("error", 1).put("error_txt", "Write a name for your trainer.");
		}
		JSONArray trainers = state.getJSONArray("entrenadores");
		for (int i = 0; i < trainers.length(); i++) {
			// Only the trainers' names are checked, ignoring case.
			if (trainers.getJSONObject(i).getString("nombre").equalsIgnoreCase(name)) {
				return new JSONObject().put("error", 2).put("error_txt", "The name " + name + " is taken. Choose another one.");
			}
		}
		// A copy of the template, so the template stays unchanged for the next registration.
		JSONObject game = new JSONObject(state.getJSONObject("nueva_partida").toString());
		// Ids come from a counter in the state, so each registration gets a new one.
		game.put("user_rm", state.getInt("siguiente_user_rm"));
		state.put("siguiente_user_rm", state.getInt("siguiente_user_rm") + 1);
		game.put("nombre", name);
		game.put("id_fb", p.containsKey("id_fb") ? p.get("id_fb") : "");
		// The new game replaces any kept before; its session is what the app keeps as misesion.
		state.put("partida", game);
		return new JSONObject().put("error", 0).put("session", session(game));
	}

	/** The players for sale that match the filters (indexes of the lists sent, cost in millions). */
	private void search(JSONObject game, JSONObject reply, int posicion, int equipo, int coste) throws JSONException {
		JSONObject teams = state.getJSONObject("equipos");
		JSONArray teamNames = new JSONArray().put("All teams");
		String teamId = null;
		int i = 1;
		// Team indexes start at 1 because "All teams" takes 0; equipo 0, or any index past the
		// last team, leaves teamId null and so no team filter.
		for (Iterator<String> it = teams.keys(); it.hasNext(); i++) {
			String id = it.next();
			teamNames.put(teams.getString(id));
			if (i == equipo) {
				teamId = id;
			}
		}
		JSONArray list = new JSONArray();
		JSONArray all = state.getJSONArray("jugadores");
		for (int j = 0; j < all.length(); j++) {
			JSONObject jug = all.getJSONObject(j);
			if (!contains(game.getJSONArray("plantilla"), jug.getInt("id")) && (posicion == 0 || jug.getInt("posicion") == posicion)
					&& (teamId == null || jug.getString("equipo").equals(teamId)) && (coste == 0 || jug.getInt("clausula") <= coste * 1000000)) {
				list.put(confPlayer(jug).put("id", jug.getInt("id")));
			}
		}
		JSONArray costs = new JSONArray().put("Any price");
		for (int c : COSTS) {
			costs.put(c);
		}
		reply.put("jugadores", list).put("posiciones", new JSONArray(java.util.Arrays.asList(POSITION_NAMES))).put("equipos", teamNames).put("costes", costs);
	}

	/**
	 * The team's name is looked up by the player's "equipo"; an unknown team throws.
	 */
	private JSONObject confPlayer(JSONObject jug) throws JSONException {
		return new JSONObject().put("nombre", jug.getString("nombre")).put("posicion", jug.getInt("posicion"))
				.put("equipo_real", state.getJSONObject("equipos").getString(jug.getString("equipo")))
				.put("extracomunitario", jug.getInt("extracomunitario")).put("clausula", jug.getInt("clausula")).put("sueldo", jug.getInt("sueldo"));
	}

	/**
	 * The stored catalogue entry itself; an unknown id throws JSONException, giving a 404.
	 */
	private JSONObject player(int id) throws JSONException {
		JSONArray all = state.getJSONArray("jugadores");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
		throw new JSONException("no player " + id);
	}

	/**
	 * In squad order; an id not in the catalogue throws.
	 */
	private List<JSONObject> squad(JSONObject game) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ids = game.getJSONArray("plantilla");
		for (int i = 0; i < ids.length(); i++) {
			list.add(player(ids.getInt(i)));
		}
		return list;
	}

	/** Adds a value to the list under key, which starts empty. */
	private static void append(JSONObject o, String key, Object value) throws JSONException {
		if (!o.has(key)) {
			o.put(key, new JSONArray());
		}
		o.getJSONArray(key).put(value);
	}

	private static boolean contains(JSONArray ids, int id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first occurrence; false when the id is absent.
	 */
	private static boolean remove(JSONArray ids, int id) throws JSONException {
		for (int i = 0; i < ids.length(); i++) {
			if (ids.getInt(i) == id) {
				ids.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing key throws rather than starting at 0.
	 */
	private static void add(JSONObject o, String key, int amount) throws JSONException {
		o.put(key, o.getInt(key) + amount);
	}

	/**
	 * A missing field (null), text that is not a number, or an overflowing one all give 0;
	 * surrounding spaces are allowed, so " 12 " gives 12.
	 */
	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The game the caller's session names, or null when it names none. */
	private JSONObject game(JSONObject misesion) throws JSONException {
		JSONObject game = state.optJSONObject("partida");
		if (game == null) {
			return null;
		}
		// An empty misesion matches only a game whose user_rm is 0.
		boolean byId = misesion.optInt("user_rm", 0) == game.getInt("user_rm");
		// The Facebook id matches only when the game has one, so an empty user_fb cannot match a
		// game registered without it.
		boolean byFb = !game.optString("id_fb").equals("") && misesion.optString("user_fb").equals(game.optString("id_fb"));
		return byId || byFb ? game : null;
	}

	/** The session: the configuration for everyone, and the game's figures when there is one. */
	private JSONObject session(JSONObject game) throws JSONException {
		// A copy of the configuration, so the game figures put below do not leak into it.
		JSONObject s = new JSONObject(state.getJSONObject("config").toString());
		s.put("config_cdn_ruta_iphone", base + "cdn/");
		// A game registered with an id_fb counts as a Facebook login and any other game as a plain
		// one; with no game both flags are 0.
		boolean fb = game != null && !game.optString("id_fb").equals("");
		s.put("user_rm", game == null ? 0 : game.getInt("user_rm"));
		s.put("login_i", game != null && !fb ? 1 : 0);
		s.put("login_fb", fb ? 1 : 0);
		if (game != null) {
			for (String key : new String[] { "nombre", "jugando", "presupuesto", "banco", "escudos", "socios", "experiencia", "energia_maxima",
					"max_jug_plantilla", "maximo_jug", "idioma", "pais", "manten_ef" }) {
				s.put(key, game.get(key));
			}
			s.put("disponible", game.getInt("presupuesto"));
			s.put("config_equipo_master", game.getInt("equipo"));
			s.put("presupuesto_actual_usuario", game.getInt("presupuesto"));
			JSONArray levels = state.getJSONArray("niveles");
			int exp = game.getInt("experiencia");
			int level = level(game);
			// Progress within the level: with niveles [0, 100, 250] and 160 experience, the level
			// is 2, from 100 to 250, so nivel_% is 60/150 = 0.4.
			int from = levels.getInt(level - 1);
			// At the top level the next threshold is taken as 1000 above the last one.
			int to = level < levels.length() ? levels.getInt(level) : from + 1000;
			s.put("nivel", level).put("siguiente_nivel", to).put("nivel_%", (double) (exp - from) / (to - from));
			// Both the current energy and the stored value with its timestamp are sent, so the app
			// can count up by itself between calls.
			s.put("energia", energy(game)).put("USER_ENERG", game.getInt("energia")).put("USER_UPDATE", game.getLong("energia_ts"))
					.put("USER_ENERG_MAXIMA", game.getInt("energia_maxima"));
			int unread = 0;
			JSONArray messages = game.getJSONArray("mensajes");
			for (int i = 0; i < messages.length(); i++) {
				unread += messages.getJSONObject(i).getInt("leido") == 0 ? 1 : 0;
			}
			s.put("mensajes_sin_leer", unread);
			int ready = 0;
			JSONArray owned = game.getJSONArray("instalaciones");
			for (int i = 0; i < owned.length(); i++) {
				JSONObject item = find(state.getJSONArray("instalaciones"), owned.getJSONObject(i).getInt("item"));
				// A facility counts as ready once its time has run out since desde, matching the
				// "recoger" flag of facilities.
				ready += owned.getJSONObject(i).getLong("desde") + item.getInt("tiempo") <= now() ? 1 : 0;
			}
			s.put("inst_sin_recoger", ready);
		}
		return s;
	}

	/** The level the game's experience reaches: the number of thresholds of "niveles" it passes. */
	private int level(JSONObject game) throws JSONException {
		JSONArray levels = state.getJSONArray("niveles");
		int level = 1;
		// The first threshold is never compared, so even 0 experience is level 1: with niveles [0,
		// 100, 250, 500] and 260 experience the level is 3.
		while (level < levels.length() && game.getInt("experiencia") >= levels.getInt(level)) {
			level++;
		}
		return level;
	}

	/** The energy now: one point more every 120 s since energia_ts, up to the maximum. */
	private static int energy(JSONObject game) throws JSONException {
		// Points come at each 120-s boundary of Unix time, not 120 s after energia_ts: with
		// energia_ts at 119 and now at 121, one point is already counted.
		long ticks = now() / 120 - game.getLong("energia_ts") / 120;
		// With 3 stored, a maximum of 10 and five boundaries passed, energy is 8; it never goes
		// above the maximum.
		return (int) Math.min(game.getInt("energia_maxima"), game.getInt("energia") + ticks);
	}

	/** Spends energy, which counts again from now. */
	private static void spendEnergy(JSONObject game, int amount) throws JSONException {
		// The energy regained so far is turned into the stored value before the cost is taken, and
		// the clock restarts at now.
		game.put("energia", energy(game) - amount).put("energia_ts", now());
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		// The query and the body are read as one list; the body comes second, so its value wins
		// when both send the same name.
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			// A part with no "=" or with an empty name is dropped; URLDecoder turns "+" into a
			// space.
			if (eq > 0) {
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads to the end of the stream and closes it; the caller owns nothing afterwards.
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
}
