/*
 * Covers sign-up from the login screen: naming a new trainer, an empty name, and a Facebook
 * connect for an unknown account and for one already linked. Each test starts Login fresh and
 * waits for its button before clicking, because the buttons are not visible at once. Results are
 * checked on the next screen, in server.state and in the Database session.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.valtavo.fmcore.plantillas.GameTestCase;
import com.valtavo.utils.Database;


import org.junit.Test;

public class SignUpTest extends GameTestCase {

	private LoginName loginName() throws Exception {
		final Login login = start(Login.class, null);
		waitFor(() -> visible(login, R.id.log_bot_new_game));
		click(login, R.id.log_bot_new_game);
		return next(login, LoginName.class);
	}

	@Test
	public void newNameReachesSquadSetup() throws Exception {
		LoginName loginName = loginName();
		((EditText) loginName.findViewById(R.id.log_edittext)).setText("Nuevo Mister & Co+");
		// The & and + must reach the stored name unchanged, and the new squad screen starts at 15
		// of 22.
		click(loginName, R.id.log_bot_new_game);
		ConfPlantilla conf = next(loginName, ConfPlantilla.class);
		assertEquals("15 / 22", text(conf, R.id.fic_tv_contador));
		assertEquals("Nuevo Mister & Co+", server.state.getJSONObject("partida").getString("nombre"));
		assertEquals(1, Database.db.getVarSessionInt("login_i", 0));
	}

	@Test
	public void emptyNameStaysWithTheServersMessage() throws Exception {
		final LoginName loginName = loginName();
		click(loginName, R.id.log_bot_new_game);
		// The server refuses the empty name, its message is shown and no further screen starts.
		waitFor(() -> dialogText() != null);
		assertEquals("Write a name for your trainer.", dialogText());
		assertNull(shadowOf(loginName).getNextStartedActivity());
	}

	@Test
	public void facebookNewUserIsRegisteredFirst() throws Exception {
		final Login login = start(Login.class, null);
		waitFor(() -> visible(login, R.id.log_bot_fb_connect));
		click(login, R.id.log_bot_fb_connect);
		next(login, ConfPlantilla.class);
		// An unknown account is registered with id 100001 and sent to squad setup, and the session
		// records the Facebook login.
		assertEquals("100001", server.state.getJSONObject("partida").getString("id_fb"));
		assertEquals("Alex Moreno", Database.db.getVarSession("nombre"));
		assertEquals(1, Database.db.getVarSessionInt("login_fb", 0));
	}

	@Test
	public void facebookKnownUserGoesIntoTheGame() throws Exception {
		// With this id already on the game, connecting skips setup and reaches the main menu as
		// user 7.
		server.state.getJSONObject("partida").put("id_fb", "100001");
		final Login login = start(Login.class, null);
		waitFor(() -> visible(login, R.id.log_bot_fb_connect));
		click(login, R.id.log_bot_fb_connect);
		nextIntent(login, MainMenu.class);
		assertEquals(7, Database.db.getVarSessionInt("user_rm", 0));
	}
}
