/*
 * Checks Database's session store on a freshly initialized database: how session_Update stores the
 * keys of a JSON object, how typed reads fall back to their defaults, and which values each
 * clearing call keeps.
 */
package com.valtavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Before
	public void open() {
		Database.db = null;
		Database.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void sessionUpdateStoresEveryKeyAndSendsThemBack() throws Exception {
		Database.db.setVarSession("nombre", "old");
		// The object holds an int, a string, a double under a key with %, and a JSON null. The
		// reads below show that the int and the double come back as text, nombre is overwritten
		// and the null key stays absent, so session_GetAll holds 3 keys.
		Database.db.session_Update(new JSONObject("{\"user_rm\":7,\"nombre\":\"Ana\",\"nivel_%\":0.5,\"email\":null}"));
		assertEquals("Ana", Database.db.getVarSession("nombre"));
		assertEquals(7, Database.db.getVarSessionInt("user_rm", 0));
		assertEquals("0.5", Database.db.getVarSession("nivel_%", "0"));
		assertNull(Database.db.getVarSession("email"));
		JSONObject all = new JSONObject(Database.db.session_GetAll());
		assertEquals(3, all.length());
		assertEquals("7", all.getString("user_rm"));
	}

	@Test
	public void missingOrNonNumericValuesGiveTheDefault() {
		// A stored value that is not a number, such as "false", reads as the default, just as a
		// missing key does.
		Database.db.setVarSession("mensajes_sin_leer", "false");
		assertEquals(-1, Database.db.getVarSessionInt("mensajes_sin_leer", -1));
		assertEquals(3, Database.db.getVarSessionInt("nada", 3));
		assertEquals("x", Database.db.getVarSession("nada", "x"));
	}

	@Test
	public void clearingTheSessionKeepsWhatItShould() {
		Database.db.setVarSession("user_rm", "7");
		Database.db.setVarSession("login_i", "1");
		Database.db.setVariable("email_fb", "a@b.c");
		// email_fb is set with setVariable, outside the session, so neither clearing call removes
		// it.
		Database.db.session_ClearExceptUserID();
		assertEquals("7", Database.db.getVarSession("user_rm"));
		assertNull(Database.db.getVarSession("login_i"));
		Database.db.session_ClearAll();
		assertEquals("{}", Database.db.session_GetAll());
		assertEquals("a@b.c", Database.db.getVariable("email_fb"));
	}
}
