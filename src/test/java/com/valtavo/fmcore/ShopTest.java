/*
 * Exercises the shop and shields screens: buying with money and with shields, how each kind of row
 * lays out, choosing a country, the shortage panel, the header shortcuts, and the billing and
 * PayPal paths. Rows are found by their title text through row. List changes are awaited rather
 * than assumed, because purchases and tab switches reload the list after a server reply. Outcomes
 * are checked both on screen and in server.state or the Database session, so a purchase that
 * updates only one side fails.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valtavo.billing.BillingService;
import com.valtavo.billing.Consts;
import com.valtavo.billing.ResponseHandler;
import com.valtavo.fmcore.plantillas.GameTestCase;
import com.valtavo.utils.Base64;
import com.valtavo.utils.Database;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ShopTest extends GameTestCase {

	private Tienda tienda(MainMenu mm) throws Exception {
		click(mm, R.id.mm_bot_tienda);
		return next(mm, Tienda.class);
	}

	/**
	 * Finds the shop row whose title view reads title, using the shop layout's list and title ids.
	 */
	private static View row(Activity a, String title) {
		return row(a, R.id.lista, R.id.ishp_titulo, title);
	}

	/**
	 * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Tab switches reload asynchronously, so checking right after a click would still count the
	 * old tab's rows.
	 */
	private static void waitForRows(final Activity a, final int n) throws Exception {
		waitFor(() -> ((ListView) a.findViewById(R.id.lista)).getAdapter().getCount() == n);
	}

	@Test
	public void tabsBuyWithMoneyAndShields() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		final Tienda t = tienda(mm);
		assertEquals("12", text(t, R.id.shp_tv_escudos));
		// Paying 500,000€ takes the budget from 12,500,000€ to 12,000,000€, and the members
		// counter then shows 400.
		row(t, "Members campaign").findViewById(R.id.ishp_millones).performClick();
		waitFor(() -> text(t, R.id.mm_tv_dinero).equals("12,000,000€"));
		assertEquals("You have bought Members campaign.", dialogText());
		assertEquals("400", text(t, R.id.mm_tv_socios));
		clickDialog(R.id.dialog_boton_neutral);
		click(t, R.id.shp_tv_tab3);
		waitForRows(t, 3);
		row(t, "Energy drink").findViewById(R.id.ishp_escudos).performClick();
		// The energy drink costs 3 shields (12 down to 9), and the game stores manten_ef as 3.
		waitFor(() -> text(t, R.id.shp_tv_escudos).equals("9"));
		assertEquals(3, server.state.getJSONObject("partida").getInt("manten_ef"));
	}

	@Test
	public void rowsShowTheirLockedLimitedDropdownAndPriceParts() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		final Tienda t = tienda(mm);
		// A locked row shows its lock and hides both prices; the country row shows a dropdown and
		// a money price only.
		View locked = row(t, "Stadium expansion");
		assertTrue(shown(locked, R.id.ishp_locked));
		assertFalse(shown(locked, R.id.ishp_millones));
		assertFalse(shown(locked, R.id.ishp_escudos));
		View country = row(t, "Your country");
		assertTrue(shown(country, R.id.ishp_desplegable));
		assertFalse(shown(country, R.id.ishp_equip));
		assertTrue(shown(country, R.id.ishp_millones));
		assertFalse(shown(country, R.id.ishp_escudos));
		assertTrue(shown(row(t, "One million"), R.id.ishp_escudos));
		click(t, R.id.shp_tv_tab2);
		waitForRows(t, 4);
		View golden = row(t, "Golden boots");
		// A stock item shows a units block and its equipment bonus rather than a countdown.
		assertTrue(shown(golden, R.id.ishp_ll_units));
		assertFalse(shown(golden, R.id.ishp_ll_remaining));
		assertTrue(shown(golden, R.id.ishp_equip));
		assertEquals("+5", ((android.widget.TextView) golden.findViewById(R.id.ishp_eq_atck)).getText().toString());
		// the vitamin pack's offer ends a few seconds from now; the energy drink, a limited offer,
		// has sold out and is not listed
		JSONArray estimulos = server.state.getJSONObject("tienda").getJSONArray("estimulos");
		// Offer 2 now ends three seconds from now and offer 0 becomes limited with no units left,
		// so the third tab reloads with 2 of its 3 rows.
		estimulos.getJSONObject(2).put("fin", System.currentTimeMillis() / 1000 + 3);
		estimulos.getJSONObject(0).put("limited", 1).put("unidades", 0);
		click(t, R.id.shp_tv_tab3);
		waitForRows(t, 2);
		View vitamins = row(t, "Vitamin pack");
		assertTrue(shown(vitamins, R.id.ishp_ll_remaining));
		assertFalse(shown(vitamins, R.id.ishp_ll_units));
		// after the shields screen, or leaving the app, the countdown goes on
		controller(t).pause().stop().restart().start().resume();
		final View again = row(t, "Vitamin pack");
		waitFor(() -> ((android.widget.TextView) again.findViewById(R.id.ishp_remaining)).getText().toString().equals(" 0s"));
		// The row leaves once, when its closing animation ends, which runs as the list is drawn.
		final ListView list = (ListView) t.findViewById(R.id.lista);
		// An off-screen 480x800 bitmap canvas lets the list draw without a window, and drawing is
		// what runs the row's closing animation.
		final android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		waitFor(() -> {
			list.draw(canvas);
			return list.getAdapter().getCount() == 1;
		});
		// After another 600 ms the count is still 1, so the expired row was removed once and not
		// twice.
		runFor(600);
		assertEquals(1, list.getAdapter().getCount());
		row(t, "Team talk");
	}

	@Test
	public void countryRowSendsTheChosenCountry() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		final Tienda t = tienda(mm);
		// bought with no country chosen: refused, nothing charged, still in the game
		row(t, "Your country").findViewById(R.id.ishp_millones).performClick();
		waitForDialog();
		assertEquals("Choose a country for Your country.", dialogText());
		assertEquals(12500000, server.state.getJSONObject("partida").getInt("presupuesto"));
		assertEquals("Mister Demo", Database.db.getVarSession("nombre"));
		clickDialog(R.id.dialog_boton_neutral);
		row(t, "Your country").findViewById(R.id.ishp_desplegable).performClick();
		// Menu item 1201 titled Italy fills the dropdown, and the purchase then stores "it" on the
		// game.
		t.onContextItemSelected(new RoboMenuItem(1201).setTitle("Italy"));
		assertEquals("Italy", ((android.widget.TextView) row(t, "Your country").findViewById(R.id.ishp_desplegable)).getText().toString());
		row(t, "Your country").findViewById(R.id.ishp_millones).performClick();
		waitFor(() -> dialogText() != null);
		assertEquals("it", server.state.getJSONObject("partida").getString("pais"));
	}

	@Test
	public void tooFewShieldsOpensThePlusShieldsPanelWhichLeadsToTheShieldsScreen() throws Exception {
		// With only 2 shields, a shields price opens the more-shields panel instead of buying, and
		// the shield count is left unchanged.
		server.state.getJSONObject("partida").put("escudos", 2);
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		Tienda t = tienda(mm);
		row(t, "Squad place").findViewById(R.id.ishp_escudos).performClick();
		assertTrue(visible(t, R.id.plusescudos));
		click(t, R.id.plusescudos_bot_recargar);
		nextIntent(t, Escudos.class);
		assertEquals(2, server.state.getJSONObject("partida").getInt("escudos"));
	}

	@Test
	public void headerButtonsOpenTheShopPrizesAndMillionsWithTheConfLayouts() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		click(mm, R.id.cab_bot_tienda);
		Tienda t = next(mm, Tienda.class);
		assertTrue(visible(t, R.id.pie_boton_atras));
		click(mm, R.id.cab_bot_premios);
		Premios p = next(mm, Premios.class);
		assertTrue(visible(p, R.id.pie_boton_atras));
		click(mm, R.id.cab_bot_millones);
		Intent millions = nextIntent(mm, Tienda.class);
		// The millions header button and the tired screen's recharge button both open the shop,
		// with item_id 3 and 2.
		assertEquals(3, millions.getIntExtra("item_id", 0));
		EstasCansado cansado = start(EstasCansado.class, null);
		click(cansado, R.id.cans_bot_recargar);
		assertEquals(2, nextIntent(cansado, Tienda.class).getIntExtra("item_id", 0));
	}

	private Escudos escudos() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		Tienda t = tienda(mm);
		click(t, R.id.shp_bot_mas);
		return next(t, Escudos.class);
	}

	@Test
	public void googleCheckoutEndsUnpaidAndAddsNoShields() throws Exception {
		Escudos e = escudos();
		LinearLayout lista = (LinearLayout) e.findViewById(R.id.lista);
		// Three shield packs are listed; choosing the first opens the payment panel with the
		// Google option on.
		assertEquals(3, lista.getChildCount());
		lista.getChildAt(0).findViewById(R.id.iesc_bot_buy).performClick();
		assertTrue(visible(e, R.id.ll_metododepago));
		assertTrue(visible(e, R.id.metp_google_on));
		click(e, R.id.metp_google);
		assertEquals("The purchase was cancelled and nothing was charged.", dialogText());
		assertEquals(12, Database.db.getVarSessionInt("escudos", 0));
	}

	@Test
	public void paidPurchaseAddsTheShieldsAndAnsweredRequestIsSentToTheServer() throws Exception {
		final Escudos e = escudos();
		// The payload is web-safe Base64 of a JSON object holding the shield count, price and
		// order id; a PURCHASED response carrying it adds 25 shields, 12 + 25 = 37.
		String payload = Base64.encodeWebSafe("{\"esc\":\"25\",\"pvp\":\"4.49\",\"oid\":\"77\"}".getBytes(), false);
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "com.valtavo.fmrm.escudos25", 0, payload);
		idle();
		assertEquals("Thank you! You have 25 more shields.", dialogText());
		assertEquals("37", text(e, R.id.esc_escudos));
		// The same response with no payload cannot be read, so no shields are added.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "com.valtavo.fmrm.escudos25", 0, null);
		idle();
		assertEquals("Your purchase could not be read. Please contact us.", dialogText());
		// A RESULT_OK on the request sends the payment to the server, where it is stored under
		// pagos with order 77 and user 7.
		ResponseHandler.responseCodeReceived(new BillingService.RequestPurchase("com.valtavo.fmrm.escudos25", payload), Consts.ResponseCode.RESULT_OK);
		waitFor(() -> server.state.has("pagos"));
		JSONObject pago = server.state.getJSONArray("pagos").getJSONObject(0);
		assertEquals("77", pago.getString("oid"));
		assertEquals(7, pago.getInt("user_rm"));
	}

	@Test
	public void paypalShowsItsDialogAndOpensThePaymentPage() throws Exception {
		Escudos e = escudos();
		((LinearLayout) e.findViewById(R.id.lista)).getChildAt(1).findViewById(R.id.iesc_bot_buy).performClick();
		click(e, R.id.metp_paypal);
		// PayPal first shows a dialog and starts nothing; only its neutral button opens a checkout
		// URL carrying the second pack's amount of 4.49.
		assertNull(shadowOf(e).getNextStartedActivity());
		clickDialog(R.id.dialog_boton_neutral);
		Intent browser = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick"));
		assertTrue(browser.getDataString().contains("amount=4.49"));
	}
}
