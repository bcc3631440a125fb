/*
 * Checks the help screen end to end. Opened from the main menu's info footer, it loads its page
 * and closes; a page the server does not know leaves the connection error where the content would
 * be.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valtavo.fmcore.plantillas.GameTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AyudaTest extends GameTestCase {

	@Test
	public void footerInfoOpensTheScreensHelpPageFromTheServerAndCloses() throws Exception {
		MainMenu mm = next(loginAsUser(), MainMenu.class);
		click(mm, R.id.pie_boton_info);
		final Ayuda ayuda = next(mm, Ayuda.class);
		// The progress view is hidden only in onPostExecute, so once it is gone the text view
		// holds the final result.
		waitFor(() -> !visible(ayuda, R.id.hlp_progress));
		assertTrue(text(ayuda, R.id.hlp_content).startsWith("Home"));
		click(ayuda, R.id.hlp_bot_close);
		assertTrue(ayuda.isFinishing());
	}

	@Test
	public void unknownPageShowsTheConnectionError() throws Exception {
		final Ayuda ayuda = start(Ayuda.class, new Intent(RuntimeEnvironment.getApplication(), Ayuda.class).putExtra("url", "ayuda_nada"));
		waitFor(() -> !visible(ayuda, R.id.hlp_progress));
		assertFalse(text(ayuda, R.id.hlp_content).startsWith("Rules"));
		assertTrue(text(ayuda, R.id.hlp_content).startsWith("Could not connect"));
	}
}
