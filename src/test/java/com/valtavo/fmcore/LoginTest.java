/*
 * Checks what the login screen shows for a new user, a closed game and an obsolete app version,
 * and that a known login goes straight to the main menu. Each case changes the server's config
 * before the screen starts.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtavo.fmcore.plantillas.GameTestCase;

import org.junit.Test;

public class LoginTest extends GameTestCase {

	private Login startLogin() throws Exception {
		final Login login = start(Login.class, null);
		// Waits until either the login buttons or the closed panel is visible, so every test
		// starts after the screen has chosen which panel to show.
		waitFor(() -> visible(login, R.id.log_bot_new_game) || visible(login, R.id.inc_login_closed));
		return login;
	}

	@Test
	public void newUserSeesTheLoginButtons() throws Exception {
		Login login = startLogin();
		assertTrue(visible(login, R.id.log_bot_new_game));
		assertTrue(visible(login, R.id.log_bot_fb_connect));
		assertFalse(visible(login, R.id.inc_login_closed));
		assertEquals("v1.2.0", text(login, R.id.login_version));
	}

	@Test
	public void closedGameShowsTheClosedPanel() throws Exception {
		server.state.getJSONObject("config").put("config_android_abierto", 0);
		Login login = startLogin();
		assertTrue(visible(login, R.id.closed_tv_closed));
		assertFalse(visible(login, R.id.closed_upgrade));
		assertFalse(visible(login, R.id.log_bot_new_game));
	}

	@Test
	public void obsoleteVersionShowsTheUpdatePanel() throws Exception {
		// Marking the app's own version, 1.2.0, as obsolete replaces the closed text and the login
		// buttons with the update panel.
		server.state.getJSONObject("config").put("version_obsoleta", "1.2.0");
		Login login = startLogin();
		assertTrue(visible(login, R.id.closed_upgrade));
		assertFalse(visible(login, R.id.closed_tv_closed));
		assertFalse(visible(login, R.id.log_bot_fb_connect));
	}

	@Test
	public void knownLoginGoesStraightIntoTheGame() throws Exception {
		nextIntent(loginAsUser(), MainMenu.class);
	}
}
