/*
 * Exercises the main menu after login: the header figures, the buttons to each screen, the
 * newspaper with its limited player, the daily bonus and energy regeneration. It also covers the
 * account screen and Facebook sign-out. Tests change server.state before calling mainMenu(), then
 * read both the views and the state to see what each action did on the server.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.valtavo.fmcore.plantillas.GameTestCase;
import com.valtavo.fmcore.plantillas.HomeFeatureLayout;
import com.valtavo.utils.Database;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainMenuTest extends GameTestCase {

	private MainMenu mainMenu() throws Exception {
		return next(loginAsUser(), MainMenu.class);
	}

	@Test
	public void headerAndBadgesShowTheServersFigures() throws Exception {
		MainMenu mm = mainMenu();
		assertEquals("12,500,000€", text(mm, R.id.mm_tv_dinero));
		assertEquals("12", text(mm, R.id.mm_tv_escudos));
		assertEquals("350", text(mm, R.id.mm_tv_socios));
		assertEquals("2", text(mm, R.id.mm_tv_level));
		// Experience is shown as current points over the next level's target, with a space after
		// the slash.
		assertEquals("150/ 300", text(mm, R.id.mm_tv_experiencia));
		assertEquals("/20", text(mm, R.id.mm_tv_energia_max));
		assertEquals("Mister Demo", text(mm, R.id.mm_tv_player));
		assertEquals("2", text(mm, R.id.mm_num_msg_txt));
		assertEquals("1", text(mm, R.id.mm_num_instal_txt));
		// The logout button stays hidden for a game with no Facebook id; the last test sets one
		// and sees the button.
		assertFalse(visible(mm, R.id.cab_bot_logout));
		// volume keys go on to the system
		assertFalse(mm.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void menuButtonsOpenTheirScreens() throws Exception {
		MainMenu mm = mainMenu();
		// Each row pairs a button id with the activity its click must start; only the rules
		// button's page name is checked.
		Object[][] buttons = { { R.id.mm_bot_equipo, Equipo.class }, { R.id.mm_bot_club, Club.class }, { R.id.mm_bot_fichajes, Fichajes.class },
				{ R.id.mm_bot_tienda, Tienda.class }, { R.id.mm_bot_trabajos, Trabajos.class }, { R.id.mm_bot_instal_onclick, Instalaciones.class },
				{ R.id.mm_bot_mensajes, MensajeList.class }, { R.id.mm_tv_playgame, JugarPartido.class }, { R.id.mm_boton_micuenta, MiCuenta.class },
				{ R.id.mm_boton_bases, Ayuda.class } };
		for (Object[] b : buttons) {
			click(mm, (Integer) b[0]);
			@SuppressWarnings("unchecked")
			Intent i = nextIntent(mm, (Class<? extends Activity>) b[1]);
			if (b[1] == Ayuda.class) {
				assertEquals("ayuda_bases", i.getStringExtra("url"));
			}
		}
	}

	@Test
	public void newspaperShowsOnceWithItsOfferAndCloses() throws Exception {
		final MainMenu mm = mainMenu();
		assertTrue(visible(mm, R.id.dlg_ll_periodico));
		assertEquals("The transfer window is open: new stars arrive at the market", text(mm, R.id.news_noticia_desc));
		assertTrue(visible(mm, R.id.news_le_jugador));
		assertFalse(visible(mm, R.id.news_le_estimulo));
		assertEquals("Rodri Nunez", text(mm, R.id.news_le_jg_nombre));
		assertEquals("Less than 2 days", text(mm, R.id.news_le_jg_timeunits));
		assertEquals("Alvaro Mota", text(mm, R.id.news_lm_nombre));
		// The scroll view's only direct child is the inner row that HomeFeatureLayout adds, so
		// that row's child count is the number of featured entries, 2.
		assertEquals(2, ((LinearLayout) ((HomeFeatureLayout) mm.findViewById(R.id.news_sh_scroll)).getChildAt(0)).getChildCount());
		// the limited player costs 15 shields: refused with 12, bought with 20
		click(mm, R.id.news_le_jg_botescud);
		waitForDialog();
		assertEquals("You do not have enough shields.", dialogText());
		clickDialog(R.id.dialog_boton_neutral);
		// put returns the same object, so game stays the live partida that the purchase changes.
		JSONObject game = server.state.getJSONObject("partida").put("escudos", 20);
		click(mm, R.id.news_le_jg_botescud);
		waitFor(() -> "Mister Demo has signed Rodri Nunez.".equals(dialogText()));
		// After the purchase the squad goes from 15 to 16, shields go 20 - 15 = 5, money is
		// unchanged and the offer has 2 units left.
		assertEquals(16, game.getJSONArray("plantilla").length());
		assertEquals(5, game.getInt("escudos"));
		assertEquals(12500000, game.getInt("presupuesto"));
		assertEquals(2, server.state.getJSONArray("limitados").getJSONObject(0).getInt("unidades"));
		click(mm, R.id.news_bot_close);
		assertFalse(visible(mm, R.id.dlg_ll_periodico));
		// A freshly opened main menu does not show the newspaper again.
		assertFalse(visible(mainMenu(), R.id.dlg_ll_periodico));
	}

	@Test
	public void dailyBonusIsClaimedAndContinues() throws Exception {
		final MainMenu mm = mainMenu();
		// Once the newspaper is closed, the daily bonus panel is visible.
		click(mm, R.id.news_bot_close);
		assertTrue(visible(mm, R.id.dailybonus_root));
		assertEquals("3 days in a row", text(mm, R.id.db_titulo));
		click(mm, R.id.db_trofeo);
		waitVisible(mm, R.id.db_win, true);
		assertFalse(visible(mm, R.id.db_trofeo));
		// The win text carries the prize with two trailing spaces, and the header adds it:
		// 12,500,000 + 100,000 = 12,600,000.
		assertEquals("+ 100,000  ", text(mm, R.id.db_wintxt));
		assertEquals("12,600,000€", text(mm, R.id.mm_tv_dinero));
		click(mm, R.id.db_winbot);
		waitVisible(mm, R.id.dailybonus_root, false);
	}

	@Test
	public void bonusDaysUncoverWhatWasWonAndMarkEveryThirdSpecial() throws Exception {
		// With daily_dia at 1 the title is the plain "Daily bonus" and not a count of days in a
		// row.
		server.state.getJSONObject("partida").put("daily_dia", 1);
		MainMenu mm = mainMenu();
		assertEquals("Daily bonus", text(mm, R.id.db_titulo));
		// Days 3, 6 and 9 read Special on their covers; the other days show "?".
		String[] covers = { "?", "?", "Special", "?", "?", "Special", "?", "?", "Special" };
		int[] days = { R.id.db_day1, R.id.db_day2, R.id.db_day3, R.id.db_day4, R.id.db_day5, R.id.db_day6, R.id.db_day7, R.id.db_day8, R.id.db_day9 };
		for (int i = 0; i < days.length; i++) {
			assertEquals(covers[i], ((android.widget.TextView) mm.findViewById(days[i]).findViewById(R.id.idb_cover)).getText().toString());
		}
		click(mm, R.id.db_trofeo);
		waitVisible(mm, R.id.db_win, true);
		// Claiming uncovers only day 1, which shows 50,000; day 2 stays covered.
		assertFalse(mm.findViewById(R.id.db_day1).findViewById(R.id.idb_cover).isShown());
		assertEquals("50,000", ((android.widget.TextView) mm.findViewById(R.id.db_day1).findViewById(R.id.idb_text)).getText().toString());
		assertTrue(mm.findViewById(R.id.db_day2).findViewById(R.id.idb_cover).isShown());
	}

	@Test
	public void energyGrowsOnePointEveryTwoMinutesUpToTheMaximum() throws Exception {
		awayFromEnergyTick();
		long now = System.currentTimeMillis() / 1000;
		JSONObject game = server.state.getJSONObject("partida");
		// energia_ts is 241 seconds before the latest two-minute mark, so the marks 240 and 120
		// seconds before it, and the mark itself, have all passed; the test expects 5 + 3 = 8.
		game.put("energia", 5).put("energia_ts", now / 120 * 120 - 241);
		final MainMenu mm = mainMenu();
		waitFor(() -> text(mm, R.id.mm_tv_energia_text).startsWith("+"));
		assertEquals("8", text(mm, R.id.mm_tv_energia));
		// Below the maximum, the label counts down to the next point as mm:ss.
		assertTrue(text(mm, R.id.mm_tv_energia_text), text(mm, R.id.mm_tv_energia_text).matches("\\+1  in  \\d\\d:\\d\\d"));
		// With 19 points and a timestamp an hour old, regeneration stops at the maximum of 20 and
		// the label reads Energy.
		game.put("energia", 19).put("energia_ts", now - 3600);
		final MainMenu full = mainMenu();
		waitFor(() -> text(full, R.id.mm_tv_energia_text).equals("Energy"));
		assertEquals("20", text(full, R.id.mm_tv_energia));
	}

	@Test
	public void myAccountChangesTheLanguageAndDeletesTheGame() throws Exception {
		// the server's codes leave out the last language's
		server.state.getJSONObject("idiomas").put("idiomas2", new JSONArray().put("en").put("es"));
		MainMenu mm = mainMenu();
		click(mm, R.id.mm_boton_micuenta);
		final MiCuenta cuenta = next(mm, MiCuenta.class);
		assertEquals("1.2.0", text(cuenta, R.id.myac_version));
		assertEquals("7", text(cuenta, R.id.myac_id));
		// Item 1001 in the language menu picks Spanish, and the choice is saved to the server's
		// partida.
		assertEquals("English", text(cuenta, R.id.myac_lang));
		cuenta.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1001));
		waitFor(() -> text(cuenta, R.id.myac_lang).equals("Español"));
		assertEquals("es", server.state.getJSONObject("partida").getString("idioma"));
		click(cuenta, R.id.myac_bot_fb);
		assertTrue(visible(cuenta, R.id.dlg_ll_borrarcuenta));
		click(cuenta, R.id.entdlg_bot_cancelar);
		assertFalse(visible(cuenta, R.id.dlg_ll_borrarcuenta));
		// Cancelling the delete dialog leaves the session's user_rm at 7.
		assertEquals(7, Database.db.getVarSessionInt("user_rm", 0));
		click(cuenta, R.id.myac_bot_fb);
		click(cuenta, R.id.entdlg_bot_aceptar);
		nextIntent(cuenta, Login.class);
		// Accepting deletes the game on the server and empties the local session to {}.
		assertEquals("{}", Database.db.session_GetAll());
		assertFalse(server.state.has("partida"));
	}

	@Test
	public void facebookGameSignsOutFromTheHeader() throws Exception {
		server.state.getJSONObject("partida").put("id_fb", "100001");
		MainMenu mm = mainMenu();
		assertTrue(visible(mm, R.id.cab_bot_logout));
		click(mm, R.id.cab_bot_logout);
		clickDialog(R.id.dialog_boton_positivo);
		nextIntent(mm, Login.class);
		assertEquals("{}", Database.db.session_GetAll());
		// Signing out of a Facebook game clears only the local session; the game stays on the
		// server.
		assertTrue(server.state.has("partida"));
	}
}
