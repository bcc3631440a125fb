/*
 * Tests squad setup for a new game: the position filters and counters, removing and hiring
 * players, the checks made before setup can finish, and the advisor. confPlantilla builds the game
 * in server.state from the nueva_partida template, optionally with a given squad, then logs in so
 * the start routes to ConfPlantilla. It keeps the advisor intent that ConfPlantilla opens in
 * mouIntent, so the advisor test can start that screen.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.valtavo.fmcore.plantillas.GameTestCase;
import com.valtavo.utils.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class SquadSetupTest extends GameTestCase {

	private Intent mouIntent = null;

	/**
	 * A new game that is still setting up its squad (the given one, or the starting one when
	 * null): the start leads to ConfPlantilla, which opens the advisor.
	 */
	private ConfPlantilla confPlantilla(int[] squad) throws Exception {
		// The toString round trip parses a separate copy, so the edits below leave the template
		// alone; the loop test calls this four times and each call needs the unmodified template.
		JSONObject game = new JSONObject(server.state.getJSONObject("nueva_partida").toString());
		game.put("user_rm", 7).put("nombre", "Mister Demo").put("id_fb", "");
		// A null squad keeps the template's squad, and an empty array gives a squad of 0.
		if (squad != null) {
			game.put("plantilla", new JSONArray(squad));
		}
		server.state.put("partida", game);
		ConfPlantilla conf = next(loginAsUser(), ConfPlantilla.class);
		mouIntent = nextIntent(conf, Consejero.class);
		return conf;
	}

	@Test
	public void filtersCountAndRemoveAPlayer() throws Exception {
		final ConfPlantilla conf = confPlantilla(null);
		assertEquals("2", text(conf, R.id.plan_num_jug1));
		assertEquals("5", text(conf, R.id.plan_num_jug3));
		// The goalkeeper filter takes out the 2 goalkeepers, 15 - 2 = 13 rows, and the counter
		// follows the filter.
		click(conf, R.id.plan_rl_juggk);
		assertEquals(13, rows(conf));
		assertEquals("13 / 22", text(conf, R.id.fic_tv_contador));
		click(conf, R.id.plan_rl_juggk);
		// With the filter off again, confirming removal of row 0 leaves 14 rows and 1 goalkeeper.
		clickRow(conf, 0, R.id.icj_ll_bg);
		clickDialog(R.id.dialog_boton_positivo);
		waitFor(() -> rows(conf) == 14);
		assertEquals("1", text(conf, R.id.plan_num_jug1));
		assertEquals("24,000,000€", text(conf, R.id.mm_tv_dinero));
	}

	@Test
	public void emptySquadShowsTheMessage() throws Exception {
		ConfPlantilla conf = confPlantilla(new int[0]);
		assertTrue(visible(conf, R.id.conf_mensaje));
		assertEquals("0 / 22", text(conf, R.id.fic_tv_contador));
	}

	@Test
	public void nextNamesThePositionThatIsShort() throws Exception {
		// The four squads differ only in the id left out: the first lacks 102, the second 110, the
		// third 120 and the fourth 129. The expected messages follow the same order.
		int[][] squads = { { 101, 106, 107, 108, 109, 110, 116, 117, 118, 119, 120, 127, 128, 129 },
				{ 101, 102, 106, 107, 108, 109, 116, 117, 118, 119, 120, 127, 128, 129 },
				{ 101, 102, 106, 107, 108, 109, 110, 116, 117, 118, 119, 127, 128, 129 },
				{ 101, 102, 106, 107, 108, 109, 110, 116, 117, 118, 119, 120, 127, 128 } };
		String[] messages = { "goalkeepers", "defenders", "midfielders", "forwards" };
		for (int i = 0; i < squads.length; i++) {
			ConfPlantilla conf = confPlantilla(squads[i]);
			click(conf, R.id.pie_bot_siguiente);
			assertTrue(dialogText(), dialogText().endsWith(messages[i] + "."));
			// A short squad must not start the game, so jugando stays 0.
			assertEquals(0, server.state.getJSONObject("partida").getInt("jugando"));
		}
	}

	@Test
	public void fullSquadCompletesTheSetupAndReachesTheMainMenu() throws Exception {
		ConfPlantilla conf = confPlantilla(null);
		click(conf, R.id.pie_bot_siguiente);
		ConfCompleto completo = next(conf, ConfCompleto.class);
		// the confirm reply reaches ConfCompleto, whose Facebook share posts its text
		assertEquals("Mister Demo is ready to play with 15 players.", receivedData(completo).getString("texto"));
		assertEquals(1, Database.db.getVarSessionInt("jugando", 0));
		click(completo, R.id.ccmp_bot_skip);
		nextIntent(completo, MainMenu.class);
	}

	@Test
	public void searchFilterAndHireAPlayer() throws Exception {
		ConfPlantilla conf = confPlantilla(null);
		click(conf, R.id.pie_bot_buscar);
		final ConfComprar comprar = next(conf, ConfComprar.class);
		assertEquals("Goalkeepers", text(comprar, R.id.cpts_tv_posicion));
		assertEquals(3, rows(comprar));
		// The wait ends when the position title changes to Midfielders, which happens only after
		// the list has been reloaded.
		comprar.onContextItemSelected(new RoboMenuItem(2003));
		waitFor(() -> text(comprar, R.id.cpts_tv_posicion).equals("Midfielders"));
		assertEquals(6, rows(comprar));
		clickRow(comprar, 0, R.id.icj_ll_bg);
		// Hiring takes the player out of the results (6 to 5) and grows the stored squad from 15
		// to 16.
		clickDialog(R.id.dialog_boton_positivo);
		waitFor(() -> rows(comprar) == 5);
		assertEquals("11,000,000€", text(comprar, R.id.mm_tv_dinero));
		assertEquals(16, server.state.getJSONObject("partida").getJSONArray("plantilla").length());
		// A static field outlives the activity, so it is set back here, keeping later tests in the
		// same run from starting at the position chosen above.
		ConfComprar.stPosicion = 1;
	}

	@Test
	public void reopenedSearchSendsTheKeptPriceFilter() throws Exception {
		ConfPlantilla conf = confPlantilla(null);
		click(conf, R.id.pie_bot_buscar);
		final ConfComprar comprar = next(conf, ConfComprar.class);
		comprar.onContextItemSelected(new RoboMenuItem(2012));
		// The chosen price filter is kept when the search reopens, and the reopened list is
		// filtered by it again, giving 3 rows.
		waitFor(() -> text(comprar, R.id.cpts_tv_coste).equals("6 < 10 M€"));
		assertEquals(3, rows(comprar));
		click(conf, R.id.pie_bot_buscar);
		ConfComprar again = next(conf, ConfComprar.class);
		assertEquals("6 < 10 M€", text(again, R.id.cpts_tv_coste));
		assertEquals(3, rows(again));
	}

	@Test
	public void advisorOpensAtStartAndPagesBothWays() throws Exception {
		confPlantilla(null);
		Consejero mou = start(Consejero.class, mouIntent);
		assertEquals(mou.getString(R.string.mou_plantilla_conf__mou_con_plantilla_conf_1), text(mou, R.id.tips_txt));
		assertTrue(visible(mou, R.id.tips_pto3));
		assertTrue(!visible(mou, R.id.tips_pto4));
		// Tapping the third dot sets currentPto to 1; DPAD_LEFT then raises it to 2, and
		// DPAD_RIGHT lowers it back to 1.
		click(mou, R.id.tips_pto3);
		assertEquals(1, mou.currentPto);
		mou.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
		assertEquals(2, mou.currentPto);
		mou.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		assertEquals(1, mou.currentPto);
		click(mou, R.id.tips_bot_close);
		assertTrue(mou.isFinishing());
	}
}
