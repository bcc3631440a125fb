package com.valtavo.fmrm;

import android.app.Application;
import android.content.pm.PackageManager;

import com.valtavo.fmcore.plantillas.CommonActivity;

/**
 * Arranque de la app: toma la direccion del servidor de juego del ajuste "game_url" del manifest.
 */
public class GameApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Application.onCreate runs before any activity, so every screen can read gameURL from
			// the start.
			CommonActivity.gameURL = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("game_url");
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
