/*
 * Covers the transfer market, jobs and facilities, all reached from the main menu. Market tests
 * buy with shields or with money, sell players to make room in a full squad, and watch a limited
 * offer expire. Job tests check a reward, the no-energy message and locked levels. Facility tests
 * collect, sell and build, and check that a countdown keeps its time across a shop visit and an
 * app restart. Checks read both the screens and server.state.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valtavo.fmcore.plantillas.GameTestCase;


import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MarketJobsFacilitiesTest extends GameTestCase {

	private MainMenu mainMenu() throws Exception {
		return next(loginAsUser(), MainMenu.class);
	}
	private Fichajes fichajes() throws Exception {
		MainMenu mm = mainMenu();
		click(mm, R.id.mm_bot_fichajes);
		return next(mm, Fichajes.class);
	}

	@Test
	public void marketBuysWithShieldsAndWithMoney() throws Exception {
		final Fichajes f = fichajes();
		// The squad counter reads 15 players against a limit of 22.
		assertEquals("15 / 22", text(f, R.id.fic_tv_contador));
		// Each offer shows its remaining time as hours, minutes and seconds, each with two digits.
		waitFor(() -> text(f, R.id.fic_tv_remaining).matches("\\d\\dh \\d\\dm \\d\\ds"));
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Alex Rius").findViewById(R.id.fjug_tv_escudos).performClick();
		clickDialog(R.id.dialog_boton_positivo);
		waitVisible(f, R.id.nfic_layout, true);
		assertEquals("\"Alex Rius signs for Mister Demo\"", text(f, R.id.nfic_fichaje));
		// The shield purchase takes the shields from 12 to 8, costing 4, and adds one player to
		// the squad.
		assertEquals("8", text(f, R.id.mm_tv_escudos));
		assertEquals("16 / 22", text(f, R.id.fic_tv_contador));
		click(f, R.id.nfic_bot_skip);
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Olivier Gil").findViewById(R.id.fjug_tv_dinero).performClick();
		assertTrue(visible(f, R.id.dlg_ll_mercado130));
		// The money purchase asks 5,000,000, which takes the money from 12,500,000 to 7,500,000
		// and the squad to 17.
		assertEquals("5,000,000€", text(f, R.id.fichar_preciofinal));
		click(f, R.id.fichar_bot_aceptar);
		waitVisible(f, R.id.nfic_layout, true);
		assertEquals("7,500,000€", text(f, R.id.mm_tv_dinero));
		assertEquals(17, server.state.getJSONObject("partida").getJSONArray("plantilla").length());
	}

	@Test
	public void fullSquadSellsThePlayerChosenToMakeRoom() throws Exception {
		// A limit of 13 with 15 players makes the squad full.
		server.state.getJSONObject("partida").put("max_jug_plantilla", 13);
		Fichajes f = fichajes();
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Olivier Gil").findViewById(R.id.fjug_tv_dinero).performClick();
		click(f, R.id.fichar_bot_aceptar);
		waitFor(() -> dialogText() != null);
		assertEquals("Your squad is full: choose a player to sell.", dialogText());
		clickDialog(R.id.dialog_boton_neutral);
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Olivier Gil").findViewById(R.id.fjug_tv_dinero).performClick();
		click(f, R.id.fichar_nombre1);
		f.onContextItemSelected(new RoboMenuItem(1)); // Iker Salas, sold for 2,000,000
		f.closeContextMenu();
		idle();
		assertEquals("Iker Salas", text(f, R.id.fichar_nombre1));
		assertEquals("-2,000,000€", text(f, R.id.fichar_precio1));
		// The final price is 5,000,000 - 2,000,000 = 3,000,000.
		assertEquals("3,000,000€", text(f, R.id.fichar_preciofinal));
		assertFalse(visible(f, R.id.fichar_precionegativo));
		click(f, R.id.fichar_nombre2);
		f.onContextItemSelected(new RoboMenuItem(7)); // Dani Vela, sold for 4,000,000: the total turns to income
		f.closeContextMenu();
		idle();
		// The two sales, 2,000,000 and 4,000,000, exceed the 5,000,000 price by 1,000,000; the
		// asterisk and the negative-price note mark this as money received.
		assertEquals("1,000,000€ *", text(f, R.id.fichar_preciofinal));
		assertTrue(visible(f, R.id.fichar_precionegativo));
		click(f, R.id.fichar_bot_aceptar);
		waitVisible(f, R.id.nfic_layout, true);
		JSONObject game = server.state.getJSONObject("partida");
		// Two players out and one in give 15 - 2 + 1 = 14 players, and the money becomes
		// 12,500,000 + 1,000,000 = 13,500,000.
		assertEquals(14, game.getJSONArray("plantilla").length());
		assertEquals(13500000, game.getInt("presupuesto"));
	}

	@Test
	public void marketAsksForMoreMoneyOrShieldsWhenShort() throws Exception {
		server.state.getJSONObject("partida").put("presupuesto", 1000000);
		Fichajes f = fichajes();
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Tomas Rial").findViewById(R.id.fjug_tv_escudos).performClick();
		// With 1,000,000 in money, the shield purchase opens the more-shields panel and the money
		// purchase the more-money panel; the squad stays at 15.
		assertTrue(visible(f, R.id.plusescudos));
		click(f, R.id.plusescudos_bot_cancelar);
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Tomas Rial").findViewById(R.id.fjug_tv_dinero).performClick();
		click(f, R.id.fichar_bot_aceptar);
		assertTrue(visible(f, R.id.plusmoney));
		assertEquals(15, server.state.getJSONObject("partida").getJSONArray("plantilla").length());
		click(f, R.id.fic_bot_recargar);
		waitFor(() -> text(f, R.id.mm_tv_escudos).equals("7"));
	}

	@Test
	public void jobPaysItsRewardAndFailsWithoutEnergy() throws Exception {
		MainMenu mm = mainMenu();
		click(mm, R.id.mm_bot_trabajos);
		Trabajos t = next(mm, Trabajos.class);
		row(t, R.id.lista, R.id.ijob_titulo, "Sign autographs").findViewById(R.id.ijob_boton).performClick();
		final TrabajosDlg dlg = next(t, TrabajosDlg.class);
		waitVisible(dlg, R.id.jobdlg_panel, true);
		assertEquals("Sign autographs: well done!", text(dlg, R.id.jobdlg_msg));
		assertTrue(visible(dlg, R.id.jobdlg_conseguido));
		// The job pays 10 experience and 50,000, which a freshly started Equipo shows as 150 + 10
		// = 160 and 12,500,000 + 50,000 = 12,550,000.
		assertEquals("+10", text(dlg, R.id.jobdlg_experiencia));
		click(dlg, R.id.jobdlg_bot_aceptar);
		// Accepting closes the dialog with RESULT_OK for Trabajos.
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		Equipo eq = start(Equipo.class, null);
		assertEquals("160/ 300", text(eq, R.id.mm_tv_experiencia));
		assertEquals("12,550,000€", text(eq, R.id.mm_tv_dinero));
		// Zero energy with a current timestamp leaves no regenerated point for the next job.
		server.state.getJSONObject("partida").put("energia", 0).put("energia_ts", System.currentTimeMillis() / 1000);
		row(t, R.id.lista, R.id.ijob_titulo, "Radio interview").findViewById(R.id.ijob_boton).performClick();
		final TrabajosDlg tired = next(t, TrabajosDlg.class);
		waitVisible(tired, R.id.jobdlg_panel, true);
		assertEquals("Your team has not enough energy for this job.", text(tired, R.id.jobdlg_msg));
		assertFalse(visible(tired, R.id.jobdlg_conseguido));
		// turned on its side, the dialog asks again for the same job
		final TrabajosDlg turned = controller(tired).recreate().get();
		waitVisible(turned, R.id.jobdlg_panel, true);
		assertEquals("Your team has not enough energy for this job.", text(turned, R.id.jobdlg_msg));
	}

	@Test
	public void lockedLevelsShowTheirJobsWithoutOpeningThem() throws Exception {
		MainMenu mm = mainMenu();
		click(mm, R.id.mm_bot_trabajos);
		final Trabajos t = next(mm, Trabajos.class);
		// The second level tab covers levels 3 and 4.
		assertEquals("Level 3-4", text(t, R.id.tbn_rango2));
		click(t, R.id.tbn_level2);
		// Polls a row built straight from the adapter, which needs no layout pass, until the
		// level's first job arrives.
		waitFor(() -> text(((ListView) t.findViewById(R.id.lista)).getAdapter().getView(0, null, null), R.id.ijob_titulo).equals("Charity match"));
		View locked = row(t, R.id.lista, R.id.ijob_titulo, "Charity match");
		assertTrue(locked.findViewById(R.id.ijob_nivel).isShown());
		assertEquals("Level 3", text(locked, R.id.ijob_nivel));
		locked.findViewById(R.id.ijob_boton).performClick();
		// A locked job's button starts no activity.
		assertNull(shadowOf(t).getNextStartedActivity());
	}

	@Test
	public void facilitiesCollectSellAndBuild() throws Exception {
		MainMenu mm = mainMenu();
		assertEquals("1", text(mm, R.id.mm_num_instal_txt));
		mm.findViewById(R.id.mm_bot_instal_onclick).performClick();
		final Instalaciones in = next(mm, Instalaciones.class);
		row(in, R.id.lista, R.id.iins_titulo, "Training pitch").findViewById(R.id.iins_bot_recoger).performClick();
		// Collecting adds 100,000, selling adds 1,000,000 and building a new pitch costs
		// 2,000,000, so the money goes 12,600,000 to 13,600,000 to 11,600,000 and one facility
		// remains.
		waitFor(() -> text(in, R.id.mm_tv_dinero).equals("12,600,000€"));
		row(in, R.id.lista, R.id.iins_titulo, "Training pitch").findViewById(R.id.iins_bot_vender).performClick();
		waitFor(() -> text(in, R.id.mm_tv_dinero).equals("13,600,000€"));
		ListView list = (ListView) in.findViewById(R.id.lista);
		list.measure(0, 0);
		// A ListView has child rows only after layout, so it is measured and laid out before
		// getChildAt(0).
		list.layout(0, 0, 480, 8000);
		list.getChildAt(0).findViewById(R.id.iins_bot_nuevainst).performClick();
		assertTrue(visible(in, R.id.ins_ll_dialogo));
		row(in, R.id.items, R.id.idin_titulo, "Training pitch").findViewById(R.id.idin_comprar).performClick();
		waitFor(() -> text(in, R.id.mm_tv_dinero).equals("11,600,000€"));
		assertFalse(visible(in, R.id.ins_ll_dialogo));
		assertEquals(1, server.state.getJSONObject("partida").getJSONArray("instalaciones").length());
	}

	@Test
	public void facilityCountdownKeepsTimeAfterTheShopAndAfterLeavingTheApp() throws Exception {
		final long collected = System.currentTimeMillis() / 1000;
		// Setting desde to now means the pitch was collected at this moment.
		server.state.getJSONObject("partida").getJSONArray("instalaciones").getJSONObject(0).put("desde", collected);
		MainMenu mm = mainMenu();
		mm.findViewById(R.id.mm_bot_instal_onclick).performClick();
		final Instalaciones in = next(mm, Instalaciones.class);
		clickRow(in, 2, R.id.iins_bot_masterrenos);
		Intent shop = nextIntent(in, Tienda.class);
		Thread.sleep(3000);
		shadowOf(in).receiveResult(shop, Activity.RESULT_CANCELED, null);
		// Three seconds after the shop opened, the cancelled result makes Instalaciones load its
		// page a second time.
		waitFor(() -> server.hits.get("instalaciones_android.php") == 2);
		// the training pitch can be collected again an hour after it was collected
		waitFor(() -> Math.abs(secondsLeft(in) - (collected + 3600 - System.currentTimeMillis() / 1000)) <= 1);
		// Stops and restarts the activity; the countdown must still be falling afterwards.
		controller(in).pause().stop().restart().start().resume();
		final long shown = secondsLeft(in);
		waitFor(() -> secondsLeft(in) < shown);
	}

	/** The seconds left on the training pitch's countdown. */
	private static long secondsLeft(Instalaciones in) {
		// Reads the trailing hours, minutes and seconds from the timer text, or returns -1 when
		// that part is missing.
		Matcher m = Pattern.compile("(\\d+)h (\\d+)m (\\d+)s$").matcher(text(row(in, R.id.lista, R.id.iins_titulo, "Training pitch"), R.id.iins_tv_timer));
		// For example, "0h 59m 57s" gives 0 + 3540 + 57 = 3597.
		return m.find() ? Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3)) : -1;
	}

	@Test
	public void anExpiredLimitedPlayerLeavesTheMarketOnce() throws Exception {
		server.state.getJSONArray("limitados").getJSONObject(1).put("fecha_limited", 2);
		final Fichajes f = fichajes();
		// only the limited players: Rodri Nunez, then Leo Santos, whose offer ends
		for (int id : new int[] { R.id.fic_rl_juggk, R.id.fic_rl_jugdf, R.id.fic_rl_jugmd, R.id.fic_rl_jugfw }) {
			click(f, id);
		}
		assertEquals(2, rows(f));
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Leo Santos");
		waitFor(() -> rows(f) == 1);
		// Once the expired offer is gone, another runFor(600) must leave the one remaining row in
		// place.
		runFor(600);
		assertEquals(1, rows(f));
		row(f, R.id.lista, R.id.fjug_tv_nombrejug, "Rodri Nunez");
	}
}
