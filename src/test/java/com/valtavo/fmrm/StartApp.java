/*
 * Starts Login in Robolectric against the game server that GameTestCase resets, then waits until
 * one of two Login views shows. It then prints every visible non-empty text in the window and
 * renders the window into a 480×800 PNG; NATIVE graphics mode lets the Canvas draw real pixels
 * into the bitmap.
 */
package com.valtavo.fmrm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavo.fmcore.Login;
import com.valtavo.fmcore.plantillas.GameTestCase;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not a test): brings up the stand-in game server, launches Login as a user finds
 * it, waits for the server's answer, prints the texts on the screen and writes target/login.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends GameTestCase {

	@Test
	public void start() throws Exception {
		final Login login = start(Login.class, null);
		// Either view ends the wait; waitFor fails the run if neither shows within 15 seconds.
		waitFor(() -> visible(login, com.valtavo.fmcore.R.id.log_bot_new_game) || visible(login, com.valtavo.fmcore.R.id.inc_login_closed));
		System.out.println("Screen " + login.getClass().getSimpleName() + ":");
		printTexts(login.getWindow().getDecorView());
		screenshot(login, "target/login.png");
	}

	private static void printTexts(View v) {
		// isShown is false when the view or any ancestor is hidden, so returning here skips a
		// hidden subtree whole.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out at exactly 480×800 must come before draw, and the size matches
		// the bitmap below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative, so it resolves against the working directory, and the target
		// folder must already exist.
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file);
	}
}
