/*
 * Stand-in for the Facebook sign-in service. It makes no network call: it holds one user, sign-in
 * completes as if that user accepted, and requests answer from that user's profile and friends.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** The one user this stand-in signs in: id, name, e-mail and the ids and names of the friends. */
	public static final String USER_ID = "100001";
	public static final String USER_NAME = "Alex Moreno";
	public static final String USER_EMAIL = "alex.moreno@example.com";
	public static final String[][] FRIENDS = { { "100002", "Bea Ruiz" }, { "100003", "Carlos Vidal" }, { "100004", "Dani Soler" } };

	private final String appId;
	private String accessToken = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorize(activity, new String[0], 0, listener);
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "|" + USER_ID;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * Empty here. The real SDK uses this result to finish a sign-in started by authorize.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String logout(Context context) {
		accessToken = null;
		return "true";
	}

	public String request(String graphPath) throws Exception {
		if (!isSessionValid()) {
			throw new FacebookError("not signed in");
		}
		JSONObject o = new JSONObject();
		if (graphPath.equals("me")) {
			o.put("id", USER_ID).put("name", USER_NAME).put("email", USER_EMAIL);
		} else if (graphPath.equals("me/friends")) {
			JSONArray data = new JSONArray();
			for (String[] friend : FRIENDS) {
				data.put(new JSONObject().put("id", friend[0]).put("name", friend[1]));
			}
			o.put("data", data);
		} else {
			throw new FileNotFoundException(graphPath);
		}
		return o.toString();
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onComplete(parameters);
	}
}
