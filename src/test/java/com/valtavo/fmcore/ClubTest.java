/*
 * Drives the club screen and its sub-screens after a logged-in start: members and Facebook
 * friends, the bank, the ranking and the prizes. Each test edits server.state before opening a
 * screen to set up its case. It then checks both the text on screen and the state the server is
 * left with.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.fmcore.plantillas.GameTestCase;
import com.valtavo.utils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class ClubTest extends GameTestCase {

	/**
	 * Reaches the main menu after login first, then starts Club with no intent extras.
	 */
	private Club club() throws Exception {
		next(loginAsUser(), MainMenu.class);
		return start(Club.class, null);
	}

	@Test
	public void membersAndFacebookFriendsWhoPlay() throws Exception {
		server.state.getJSONObject("partida").put("id_fb", "100001");
		Club club = club();
		click(club, R.id.cl_bot_socios);
		Socios socios = next(club, Socios.class);
		assertEquals("350", text(socios, R.id.soc_tv_socios));
		assertEquals("350", text(socios, R.id.soc_tv_socios_otros));
		click(socios, R.id.soc_bot_captacion_socios);
		assertEquals(4, nextIntent(socios, Tienda.class).getIntExtra("item_id", 0));
		click(socios, R.id.soc_bot_socios_fb);
		Intent friends = nextIntent(socios, SociosFB.class);
		// Bea Ruiz's photo is in the cache already; Carlos Vidal's waits for the server
		FileOutputStream cached = new FileOutputStream(new File(CommonActivity.dcache.getCachePath(), "fb_207"));
		// The bytes of the server's cdn picture are written under the cache name fb_207.
		cached.write(NetUtils.doConnect(CommonActivity.gameURL + "cdn/fb_100002.png", null));
		cached.close();
		// The checks below run while the test holds the lock on server, and they expect the second
		// friend's photo not to have arrived yet.
		synchronized (server) {
			SociosFB fb = start(SociosFB.class, friends);
			assertEquals(2, rows(fb));
			// Loading the list also stores the count of friends who play, 2, in the game state.
			assertEquals(2, server.state.getJSONObject("partida").getInt("socios_fb"));
			final ListView list = (ListView) fb.findViewById(R.id.lista);
			// A ListView creates rows only when it is laid out, so each poll measures it and lays
			// it out at 480 by 2000 before reading the first row's photo.
			waitFor(() -> {
				list.measure(0, 0);
				list.layout(0, 0, 480, 2000);
				return photo(list.getChildAt(0)) != null;
			});
			// the row that shows Bea Ruiz's photo, reused for Carlos Vidal, shows none yet
			View row = list.getAdapter().getView(1, list.getChildAt(0), list);
			assertEquals("Carlos Vidal", text(row, R.id.isocfb_nombre));
			assertNull(photo(row));
		}
	}

	/**
	 * Returns null when the icon has no drawable; any drawable that is set is expected to be a
	 * BitmapDrawable.
	 */
	private static Bitmap photo(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.isocfb_icono)).getDrawable();
		return d == null ? null : ((BitmapDrawable) d).getBitmap();
	}

	@Test
	public void bankDepositsAndWithdraws() throws Exception {
		Club club = club();
		click(club, R.id.cl_bot_banco);
		final Banco banco = next(club, Banco.class);
		assertNull(dialogText());
		assertEquals("0€", text(banco, R.id.bnk_tv_enbanco));
		// The bank starts at 0 with 12,500,000 available; the deposit and the withdrawal then move
		// 5,000 from one figure to the other and back.
		assertEquals("12,500,000€", text(banco, R.id.bnk_tv_disponible));
		((EditText) banco.findViewById(R.id.bnk_et_ingresar)).setText("5000");
		click(banco, R.id.bnk_bot_ingresar);
		waitForText(banco, R.id.bnk_tv_enbanco, "5,000€");
		assertEquals("12,495,000€", text(banco, R.id.bnk_tv_disponible));
		assertEquals("", text(banco, R.id.bnk_et_ingresar));
		((EditText) banco.findViewById(R.id.bnk_et_retirar)).setText("5000");
		click(banco, R.id.bnk_bot_retirar);
		waitForText(banco, R.id.bnk_tv_enbanco, "0€");
		assertEquals("12,500,000€", text(banco, R.id.bnk_tv_disponible));
	}

	@Test
	public void bankChecksTheAmountBeforeCallingTheServer() throws Exception {
		Club club = club();
		click(club, R.id.cl_bot_banco);
		Banco banco = next(club, Banco.class);
		// Each case is a field, the text typed into it, and the dialog it must raise. For "abc"
		// the message names 2,147,483,647, the largest int, so unparsable text fails the
		// available-money check. Withdrawing 1,000 fails against an empty bank, and an empty field
		// asks for an amount.
		String[][] cases = { { "bnk_et_ingresar", "500", "You cannot deposit less than 1,000€." },
				{ "bnk_et_ingresar", "20000000", "You do not have 20,000,000€ available to deposit." },
				{ "bnk_et_ingresar", "abc", "You do not have 2,147,483,647€ available to deposit." },
				{ "bnk_et_retirar", "1000", "You do not have 1,000€ in the bank." },
				{ "bnk_et_retirar", "", "Write the amount you want to withdraw." } };
		for (String[] c : cases) {
			boolean deposit = c[0].equals("bnk_et_ingresar");
			((EditText) banco.findViewById(deposit ? R.id.bnk_et_ingresar : R.id.bnk_et_retirar)).setText(c[1]);
			click(banco, deposit ? R.id.bnk_bot_ingresar : R.id.bnk_bot_retirar);
			assertEquals(c[2], dialogText());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The bank balance in the server state is still 0, so no case reached a deposit or a
		// withdrawal.
		assertEquals(0, server.state.getJSONObject("partida").getInt("banco"));
	}

	@Test
	public void rankingPagesFiltersAndOpensATeamCard() throws Exception {
		Club club = club();
		click(club, R.id.cl_bot_ranking);
		final Ranking ranking = next(club, Ranking.class);
		// A page holds 10 rows and the next page holds 3; going back restores the 10.
		assertEquals(10, rows(ranking));
		assertEquals("12º", text(ranking, R.id.rnk_tv_tupos));
		click(ranking, R.id.rnk_bot_delante);
		waitFor(() -> rows(ranking) == 3);
		click(ranking, R.id.rnk_bot_atras);
		waitFor(() -> rows(ranking) == 10);
		click(ranking, R.id.rnk_bot_jugador);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edittext_text)).setText("mar");
		clickDialog(R.id.dialog_boton_positivo);
		waitFor(() -> rows(ranking) == 1);
		// Context item 1001 selects the Italy filter, which lists 4 teams.
		ranking.onContextItemSelected(new RoboMenuItem(1001));
		assertEquals("Italy", text(ranking, R.id.rnk_desplegable));
		waitFor(() -> rows(ranking) == 4);
		ListView list = (ListView) ranking.findViewById(R.id.lista);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		list.getChildAt(0).performClick();
		FichaEquipo ficha = next(ranking, FichaEquipo.class);
		// The card belongs to another team: it offers a match, hides the squad wages and lists 14
		// players.
		assertEquals("Bea Ruiz", text(ficha, R.id.feq_tv_jugador));
		assertTrue(visible(ficha, R.id.feq_bot_jugarpartido));
		assertFalse(visible(ficha, R.id.feq_ll_sueldoplantilla));
		assertEquals(14, ((LinearLayout) ficha.findViewById(R.id.feq_plantilla)).getChildCount());
		click(ficha, R.id.feq_bot_jugarpartido);
		Intent play = nextIntent(ficha, JugarProcesando.class);
		// The match intent names player 207 and game 1.
		assertEquals(207, play.getIntExtra("jugador_id", 0));
		assertEquals(1, play.getIntExtra("juego_id", 0));
	}

	@Test
	public void prizesListAndTheirHelpPages() throws Exception {
		// The appended prize has no help-page field.
		server.state.getJSONArray("premios").put(new JSONObject().put("titulo", "Monthly draw").put("subtitulo", "Among all who play").put("desc", "5 shields."));
		Club club = club();
		click(club, R.id.cl_bot_premios);
		Premios premios = next(club, Premios.class);
		assertEquals("Prizes of the season: the best trainers win", text(premios, R.id.prem_head));
		LinearLayout lista = (LinearLayout) premios.findViewById(R.id.lista_contenedor);
		assertEquals(8, lista.getChildCount());
		// the seventh prize has no help page, so no more-info button
		assertFalse(lista.getChildAt(7).findViewById(R.id.iprem_bot_masinfo).isShown());
		lista.getChildAt(2).findViewById(R.id.iprem_bot_masinfo).performClick();
		// More-info opens Ayuda with the prize's own page name, while the rules button opens
		// ayuda_bases.
		assertEquals("ayuda_premio2", nextIntent(premios, Ayuda.class).getStringExtra("url"));
		lista.getChildAt(1).findViewById(R.id.iprem_bot_bases).performClick();
		assertEquals("ayuda_bases", nextIntent(premios, Ayuda.class).getStringExtra("url"));
	}
}
