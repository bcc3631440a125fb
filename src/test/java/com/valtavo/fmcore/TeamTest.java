/*
 * Tests the team area: the own team card, the player card with training and selling, the lineup
 * view and its three-step edit, fitness training, and a team card built from a bare reply. equipo
 * logs in and starts the team screen directly, and each test follows the buttons it checks from
 * there. Screen text is compared with the lists in server.state, and names flattens id arrays into
 * one string for those checks.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.GameTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TeamTest extends GameTestCase {

	/**
	 * Logs in through to the main menu, then starts the team screen itself rather than through a
	 * menu button.
	 */
	private Equipo equipo() throws Exception {
		next(loginAsUser(), MainMenu.class);
		return start(Equipo.class, null);
	}
	/**
	 * Joins the ints with single spaces and trims the trailing one, so [101, 107] gives "101 107".
	 */
	private static String names(JSONArray ids) throws Exception {
		String s = "";
		for (int i = 0; i < ids.length(); i++) {
			s += ids.getInt(i) + " ";
		}
		return s.trim();
	}

	@Test
	public void ownTeamCardShowsSquadEquipmentAndSalary() throws Exception {
		Equipo eq = equipo();
		click(eq, R.id.eq_bot_convocatoria);
		final FichaEquipo ficha = next(eq, FichaEquipo.class);
		assertEquals("Mister Demo", text(ficha, R.id.feq_tv_jugador));
		assertEquals(15, ((LinearLayout) ficha.findViewById(R.id.feq_plantilla)).getChildCount());
		// The card lists one equipment item and has no play button, and its boosts strip opens the
		// shop on tab 2.
		assertEquals(1, ((LinearLayout) ficha.findViewById(R.id.feq_equipamiento)).getChildCount());
		assertFalse(visible(ficha, R.id.feq_bot_jugarpartido));
		assertTrue(visible(ficha, R.id.feq_ll_estimulos));
		assertEquals("4 (44%)", text(ficha, R.id.feq_tv_ganados));
		click(ficha, R.id.feq_ll_estimulos);
		assertEquals(2, nextIntent(ficha, Tienda.class).getIntExtra("tab", 0));
		// The salary countdown depends on the current time, so only its shape is checked: days,
		// then two-digit hours, minutes and seconds.
		waitFor(() -> text(ficha, R.id.feq_tv_sueldo_time).matches("\\(\\d+d \\d\\dh \\d\\dm \\d\\ds\\)"));
	}

	@Test
	public void playerCardTrainsAndSellsAfterConfirm() throws Exception {
		Equipo eq = equipo();
		click(eq, R.id.eq_bot_plantilla);
		Plantilla plantilla = next(eq, Plantilla.class);
		assertEquals("15 / 22", text(plantilla, R.id.plan_tv_contador));
		clickRow(plantilla, 0, R.id.ipln_bg);
		FichaJugador ficha = next(plantilla, FichaJugador.class);
		assertEquals("Iker Salas", text(ficha, R.id.fich_nombre));
		assertEquals("80%", text(ficha, R.id.fich_percent));
		click(ficha, R.id.fich_bot_entrenar);
		// Training opens its dialog for player 101, the first squad row.
		assertEquals(101, nextIntent(ficha, EntrenamientoDlg.class).getIntExtra("jugador_id", 0));
		click(ficha, R.id.fich_bot_despedir);
		clickDialog(R.id.dialog_boton_negativo);
		// Cancelling the sale keeps the squad at 15.
		assertEquals(15, server.state.getJSONObject("partida").getJSONArray("plantilla").length());
		click(ficha, R.id.fich_bot_despedir);
		clickDialog(R.id.dialog_boton_positivo);
		waitForDialog();
		assertEquals("You have sold Iker Salas for 2,000,000€.", dialogText());
		clickDialog(R.id.dialog_boton_neutral);
		Plantilla after = next(ficha, Plantilla.class);
		// After the sale message the card returns to the squad list, now 14 of 22 with one
		// goalkeeper.
		assertEquals("14 / 22", text(after, R.id.plan_tv_contador));
		assertEquals("1", text(after, R.id.plan_num_jug1));
	}

	@Test
	public void lineupShowsRowsAveragesAndNumberedBench() throws Exception {
		Equipo eq = equipo();
		click(eq, R.id.eq_bot_alineacion);
		Alineacion ali = next(eq, Alineacion.class);
		assertEquals("Iker Salas", text(ali, R.id.ali_tv_f1j1));
		// The second line fills four slots and the fourth line two.
		assertTrue(visible(ali, R.id.ali_ll_f2j4));
		assertFalse(visible(ali, R.id.ali_ll_f2j5));
		assertTrue(visible(ali, R.id.ali_ll_f4j2));
		assertFalse(visible(ali, R.id.ali_ll_f4j3));
		assertEquals("Karim Haddad", text(ali, R.id.ali_tv_f4j1));
		assertEquals("47 +2", text(ali, R.id.ali_tv_media_attack));
		LinearLayout bench = (LinearLayout) ali.findViewById(R.id.ali_ll_banquillo);
		assertEquals(4, bench.getChildCount());
		// Each bench entry is an ordinal, a line break, then the name.
		assertEquals("1º\nDiego Lobo", ((TextView) bench.getChildAt(0)).getText().toString());
	}

	@Test
	public void lineupEditSendsTheStartersAndTheBenchOrder() throws Exception {
		Equipo eq = equipo();
		click(eq, R.id.eq_bot_alineacion);
		Alineacion ali = next(eq, Alineacion.class);
		click(ali, R.id.ali_bot_modificar);
		Alineacion2 ali2 = next(ali, Alineacion2.class);
		assertEquals("4", text(ali2, R.id.ali2_num_jug2));
		click(ali2, R.id.ali2_ayuda_alineacion);
		nextIntent(ali2, Alineacion2Dlg.class);
		click(ali2, R.id.ali2_rl_juggk);
		clickRow(ali2, 4, R.id.iali2_bg); // Dani Vela, defender on the bench, joins
		clickRow(ali2, 0, R.id.iali2_bg); // Sergio Ramil leaves
		// One player in and one out on the same line, so the count stays 4.
		assertEquals("4", text(ali2, R.id.ali2_num_jug2));
		click(ali2, R.id.ali2_bot_modificar);
		Alineacion3 ali3 = next(ali2, Alineacion3.class);
		JSONObject game = server.state.getJSONObject("partida");
		// The saved starters have 110 in place of 106.
		assertEquals("101 107 108 109 110 116 117 118 119 127 128", names(game.getJSONArray("titulares")));
		clickRow(ali3, 3, R.id.iali3_arrow); // Sergio Ramil, last on the bench, moves up one place
		click(ali3, R.id.ali3_bot_modificar);
		Alineacion after = next(ali3, Alineacion.class);
		// Moving 106 up one place turns the bench 102 120 129 106 into 102 120 106 129, and the
		// lineup now shows it as 3º.
		assertEquals("102 120 106 129", names(game.getJSONArray("suplentes")));
		assertEquals("3º\nSergio Ramil", ((TextView) ((LinearLayout) after.findViewById(R.id.ali_ll_banquillo)).getChildAt(2)).getText().toString());
		assertEquals("Dani Vela", text(after, R.id.ali_tv_f2j4));
	}

	@Test
	public void wrongLineupShowsTheServersMessageAndStays() throws Exception {
		Equipo eq = equipo();
		click(eq, R.id.eq_bot_alineacion);
		Alineacion ali = next(eq, Alineacion.class);
		click(ali, R.id.ali_bot_modificar);
		Alineacion2 ali2 = next(ali, Alineacion2.class);
		clickRow(ali2, 0, R.id.iali2_bg); // the starting goalkeeper leaves
		// Without a starting goalkeeper the server refuses the lineup; no screen opens and the
		// stored starters still number 11.
		assertEquals("0", text(ali2, R.id.ali2_num_jug1));
		click(ali2, R.id.ali2_bot_modificar);
		waitForDialog();
		assertEquals("Your lineup needs 1 goalkeeper and 10 field players.", dialogText());
		assertNull(shadowOf(ali2).getNextStartedActivity());
		assertEquals(11, server.state.getJSONObject("partida").getJSONArray("titulares").length());
	}

	@Test
	public void trainingRestoresFitnessAndSpendsEnergy() throws Exception {
		awayFromEnergyTick();
		Equipo eq = equipo();
		click(eq, R.id.eq_bot_fisico);
		Entrenamiento ent = next(eq, Entrenamiento.class);
		clickRow(ent, 0, R.id.ient_rl_boton);
		final EntrenamientoDlg dlg = next(ent, EntrenamientoDlg.class);
		waitFor(() -> visible(dlg, R.id.entdlg_panel));
		assertEquals("Iker Salas has trained hard and is fit again.", text(dlg, R.id.entdlg_msg));
		assertEquals("100%", text(dlg, R.id.entdlg_percent));
		// Training costs 5 energy and restores fitness to 100%; the team screen then shows 15
		// energy.
		assertEquals("-5", text(dlg, R.id.entdlg_energy));
		click(dlg, R.id.entdlg_bot_aceptar);
		assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
		assertEquals("15", text(start(Equipo.class, null), R.id.mm_tv_energia));
		// With 2 energy, below the cost of 5, player 116's dialog shows the refusal and a fitness
		// of 25%.
		server.state.getJSONObject("partida").put("energia", 2);
		final EntrenamientoDlg tired = start(EntrenamientoDlg.class, new Intent().putExtra("jugador_id", 116).putExtra("coste_energ", 5));
		waitFor(() -> visible(tired, R.id.entdlg_panel));
		assertEquals("Your team has not enough energy to train.", text(tired, R.id.entdlg_msg));
		assertEquals("25%", text(tired, R.id.entdlg_percent));
		// turned on its side, the dialog asks again for the same player at the same cost
		final EntrenamientoDlg turned = controller(tired).recreate().get();
		waitFor(() -> visible(turned, R.id.entdlg_panel));
		assertEquals("25%", text(turned, R.id.entdlg_percent));
		assertEquals("-5", text(turned, R.id.entdlg_energy));
	}

	@Test
	public void cardWithoutASquadStillShowsTheTeam() throws Exception {
		// The reply holds only datos with no squad, yet the card still fills the name and leaves
		// the squad block empty.
		giveReply(new JSONObject("{\"datos\": {\"id\": 204, \"juego\": 1, \"nombre\": \"Laura Costa\", \"rango\": 4}}"));
		FichaEquipo ficha = start(FichaEquipo.class, null);
		assertEquals("Laura Costa", text(ficha, R.id.feq_tv_jugador));
		assertEquals(0, ((LinearLayout) ficha.findViewById(R.id.feq_plantilla)).getChildCount());
	}
}
