/*
 * Keeps two name/value tables in a private SQLite file: one for the session the server sends and
 * one for the app's own variables. Both are reached through a single shared instance in
 * Database.db. initialize must be called before db is used; it builds the instance only on the
 * first call, so later calls do nothing. Every getter and setter goes through read and write. In
 * write, a null value deletes the row and any other value replaces the row with the same
 * primary-key name.
 */
package com.valtavo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Almacen local de la app en SQLite: la sesion que envia el servidor y las variables propias,
 * que se guardan aparte para que borrar la sesion no las toque.
 */
public class Database {

	public static Database db = null;

	private static final String SESSION = "session";
	private static final String VARIABLES = "variables";

	private SQLiteDatabase sql = null;

	public static void initialize(Context context) {
		if (db == null) {
			// Using the application context means the shared instance does not keep alive the
			// activity that first called initialize.
			db = new Database(context.getApplicationContext());
		}
	}

	private Database(Context context) {
		sql = context.openOrCreateDatabase("fmrm.db", Context.MODE_PRIVATE, null);
		sql.execSQL("CREATE TABLE IF NOT EXISTS " + SESSION + " (name TEXT PRIMARY KEY, value TEXT)");
		sql.execSQL("CREATE TABLE IF NOT EXISTS " + VARIABLES + " (name TEXT PRIMARY KEY, value TEXT)");
	}

	// ///////////////////////////// SESION

	public String getVarSession(String key) {
		return getVarSession(key, null);
	}

	public String getVarSession(String key, String def) {
		String value = read(SESSION, key);
		return value == null ? def : value;
	}

	public int getVarSessionInt(String key, int def) {
		try {
			// A missing key makes read return null and trim throw, and text such as "7a" fails to
			// parse; both cases return def. A stored "7 " parses to 7 after trim.
			return Integer.parseInt(read(SESSION, key).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public void setVarSession(String key, String value) {
		write(SESSION, key, value);
	}

	/**
	 * La sesion completa como texto JSON, con cada valor como cadena.
	 */
	public String session_GetAll() {
		JSONObject o = new JSONObject();
		Cursor c = sql.query(SESSION, new String[] { "name", "value" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				o.put(c.getString(0), c.isNull(1) ? JSONObject.NULL : c.getString(1));
			}
		} catch (Exception e) {
		} finally {
			c.close();
		}
		return o.toString();
	}

	/**
	 * Guarda cada clave de la sesion recibida; un valor null del servidor borra la clave.
	 */
	public void session_Update(JSONObject session) {
		if (session == null) {
			return;
		}
		sql.beginTransaction();
		try {
			Iterator<String> keys = session.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns numbers and booleans into their text, so a server value of 7 is
				// stored as "7".
				write(SESSION, key, session.isNull(key) ? null : session.optString(key));
			}
			sql.setTransactionSuccessful();
		} finally {
			sql.endTransaction();
		}
	}

	public void session_ClearAll() {
		sql.delete(SESSION, null, null);
	}

	public void session_ClearExceptUserID() {
		sql.delete(SESSION, "name <> ?", new String[] { "user_rm" });
	}

	// ///////////////////////////// VARIABLES

	public String getVariable(String key) {
		return read(VARIABLES, key);
	}

	public void setVariable(String key, String value) {
		write(VARIABLES, key, value);
	}

	private String read(String table, String key) {
		Cursor c = sql.query(table, new String[] { "value" }, "name = ?", new String[] { key }, null, null, null);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void write(String table, String key, String value) {
		if (value == null) {
			sql.delete(table, "name = ?", new String[] { key });
		} else {
			ContentValues cv = new ContentValues();
			cv.put("name", key);
			cv.put("value", value);
			sql.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
}
