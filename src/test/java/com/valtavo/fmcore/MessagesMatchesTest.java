/*
 * Drives the message list and the match screens as a signed-in user, and asserts both on what the
 * screens show and on the JSON that server.state holds afterwards. Each test starts from
 * loginAsUser and the main menu and reaches its screen with click and next. Some tests seed
 * server.state first to force a case, such as zero energy or being near a level-up. Activity
 * results are passed back by hand through shadowOf(...).receiveResult, so the list and result
 * screens refresh as they would on return.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valtavo.fmcore.plantillas.GameTestCase;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MessagesMatchesTest extends GameTestCase {

	/**
	 * Shared entry for the message tests: log in, then press the messages button on the main menu.
	 */
	private MensajeList mensajes() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		click(mm, R.id.mm_bot_mensajes);
		return next(mm, MensajeList.class);
	}

	@Test
	public void tabsFilterBySender() throws Exception {
		MensajeList ml = mensajes();
		// All three messages show on the first tab and the second and fourth tabs each keep one;
		// going back to the first tab shows all three again, so filtering never drops rows for
		// good.
		assertEquals(3, rows(ml));
		click(ml, R.id.msg_tv_tab2);
		assertEquals(1, rows(ml));
		click(ml, R.id.msg_tv_tab4);
		assertEquals(1, rows(ml));
		// Reads the sender through the adapter's view for row 0, so the check needs no drawn list.
		assertEquals("Laura Costa", text(((ListView) ml.findViewById(R.id.lista)).getAdapter().getView(0, null, null), R.id.msg_remitente));
		click(ml, R.id.msg_tv_tab1);
		assertEquals(3, rows(ml));
	}

	@Test
	public void readingMarksTheMessageReadAndDeletingRemovesIt() throws Exception {
		final MensajeList ml = mensajes();
		clickRow(ml, 1, R.id.msg_bg);
		Mensaje msg = next(ml, Mensaje.class);
		assertEquals("From:   Board of directors", text(msg, R.id.msg_remitente));
		assertEquals("Season goals", text(msg, R.id.msg_titulo));
		assertTrue(visible(msg, R.id.msg_bot_borrar));
		// Opening row 1 sets leido to 1 on message 1 of the stored game, the same index as the
		// tapped row.
		assertEquals(1, server.state.getJSONObject("partida").getJSONArray("mensajes").getJSONObject(1).getInt("leido"));
		click(msg, R.id.msg_bot_borrar);
		waitForDialog();
		assertEquals("The message has been deleted.", dialogText());
		clickDialog(R.id.dialog_boton_neutral);
		assertTrue(msg.isFinishing());
		// The list's result is delivered by hand; the list then reloads without the deleted
		// message, going from 3 rows to 2.
		shadowOf(ml).receiveResult(new Intent(ml, Mensaje.class), Activity.RESULT_CANCELED, null);
		waitFor(() -> rows(ml) == 2);
		clickRow(ml, 0, R.id.msg_bg);
		Mensaje system = next(ml, Mensaje.class);
		assertFalse(visible(system, R.id.msg_bot_borrar));
	}

	private JugarPartido jugar() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		click(mm, R.id.mm_tv_playgame);
		return next(mm, JugarPartido.class);
	}

	/** JugarPartido on the FC Barcelona league: Coach Rivera, Ruben Dorado, Carlos Vidal, Oscar Leal. */
	private JugarPartido barcelona() throws Exception {
		// Context item 1002 switches the league; the wait ends when row 0 shows the new league's
		// first rival, which is when the reload has landed.
		final JugarPartido jp = jugar();
		assertEquals(4, rows(jp));
		jp.onContextItemSelected(new RoboMenuItem(1002));
		waitFor(() -> text(((ListView) jp.findViewById(R.id.lista)).getAdapter().getView(0, null, null), R.id.ijp_nombre)
						.equals("Coach Rivera"));
		assertEquals("FC Barcelona", text(jp, R.id.jp_desp_text));
		return jp;
	}

	@Test
	public void lostChallengeShowsTheResultPlaysAgainAndGoesBackToTheRivals() throws Exception {
		JugarPartido jp = barcelona();
		clickRow(jp, 0, R.id.ijp_bot_jugarpartido);
		JugarProcesando pr = next(jp, JugarProcesando.class);
		JugarResultado r = next(pr, JugarResultado.class);
		assertTrue(visible(r, R.id.ll_hasganado));
		assertEquals("DEFEAT", text(r, R.id.jpro_imagen));
		// A defeat costs 50,000€: the 12,500,000€ budget seen in the shop tests drops to the
		// 12,450,000€ asserted below.
		assertEquals("-50,000€", text(r, R.id.jpro_dinero_ganado));
		click(r, R.id.jpro_bot_skip);
		assertFalse(visible(r, R.id.ll_hasganado));
		assertEquals("1 - 2", text(r, R.id.jres_marcador));
		assertEquals("You have lost", text(r, R.id.jres_titulo));
		assertEquals(3, ((android.widget.LinearLayout) r.findViewById(R.id.jres_ll_resumen)).getChildCount());
		assertEquals("12,450,000€", text(r, R.id.mm_tv_dinero));
		assertEquals("155/ 300", text(r, R.id.mm_tv_experiencia));
		// Coach Rivera lines up three defenders and has two on the bench; the own team four and four
		click(r, R.id.jres_iv_masinfo);
		click(r, R.id.jres_tab2);
		// On the rival's tab the more-info button stays clickable, and the fourth slot of the
		// second line and the third bench place are hidden.
		assertTrue(r.findViewById(R.id.jres_iv_masinfo).isClickable());
		assertFalse(visible(r, R.id.ali_ll_f2j4));
		assertFalse(visible(r, R.id.ali_ll_bj3));
		click(r, R.id.jres_tab1);
		assertTrue(visible(r, R.id.ali_ll_f2j4));
		assertTrue(visible(r, R.id.ali_ll_bj4));
		assertFalse(visible(r, R.id.ali_ll_bj5));
		click(r, R.id.jres_bot_jug_otro);
		// Playing again opens processing with fromResult set; the test starts that screen itself,
		// waits for it to finish and hands its result back, and the same result screen then shows
		// a 1 - 1 draw.
		Intent again = nextIntent(r, JugarProcesando.class);
		assertTrue(again.getBooleanExtra("fromResult", false));
		final JugarProcesando pr2 = start(JugarProcesando.class, again);
		waitFor(() -> pr2.isFinishing());
		shadowOf(r).receiveResult(again, Activity.RESULT_OK, shadowOf(pr2).getResultIntent());
		assertEquals("1 - 1", text(r, R.id.jres_marcador));
		assertEquals("It is a draw", text(r, R.id.jres_titulo));
		click(r, R.id.jres_bot_otro_adv);
		nextIntent(r, JugarPartido.class);
	}

	@Test
	public void wonChallengeRaisesTheLevelAndShowsItsPanel() throws Exception {
		// 290 is 10 short of the 300 shown as the mark in the defeat test, so this win's
		// experience reaches level 3.
		server.state.getJSONObject("partida").put("experiencia", 290);
		JugarPartido jp = barcelona();
		clickRow(jp, 3, R.id.ijp_bot_jugarpartido); // Oscar Leal
		JugarResultado r = next(next(jp, JugarProcesando.class), JugarResultado.class);
		assertEquals("VICTORY", text(r, R.id.jpro_imagen));
		assertEquals("+300,000€", text(r, R.id.jpro_dinero_ganado));
		assertFalse(visible(r, R.id.jpro_bot_facebook));
		assertTrue(visible(r, R.id.ll_subirnivel));
		assertEquals("You have reached level 3", text(r, R.id.lvlup_hassubido));
		assertEquals("+5", text(r, R.id.lvlup_tv_conseguido));
		assertEquals("Restaurant", text(r, R.id.lvlup_tv_desbloqueo));
		// Shields go from 12 to 17, the +5 that the level-up panel shows.
		assertEquals(17, server.state.getJSONObject("partida").getInt("escudos"));
	}

	@Test
	public void noEnergyOpensTheTiredScreenAndAServerRefusalClosesTheMatch() throws Exception {
		JugarPartido jp = jugar();
		// Energy is set to 0 only after the list has loaded, with its timestamp at the current
		// second, so the processing screen learns of it from the server's refusal.
		server.state.getJSONObject("partida").put("energia", 0).put("energia_ts", System.currentTimeMillis() / 1000);
		clickRow(jp, 0, R.id.ijp_bot_jugarpartido);
		final JugarProcesando pr = next(jp, JugarProcesando.class);
		waitForDialog();
		assertEquals("Your team has no energy left to play. Recharge it or wait a little.", dialogText());
		clickDialog(R.id.dialog_boton_neutral);
		assertTrue(pr.isFinishing());
		// A list loaded after energy ran out sends the play button straight to the tired screen,
		// and row 1's info button still opens that rival's team card.
		JugarPartido tired = jugar();
		clickRow(tired, 0, R.id.ijp_bot_jugarpartido);
		nextIntent(tired, EstasCansado.class);
		clickRow(tired, 1, R.id.ijp_info);
		FichaEquipo ficha = next(tired, FichaEquipo.class);
		assertEquals("Laura Costa", text(ficha, R.id.feq_tv_jugador));
	}
}
