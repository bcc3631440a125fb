/*
 * Reads the display rotation through Display.getRotation; Compatibility uses it from level 8.
 */
package com.valtavo.compat;

import android.view.Display;

public class Api8 {
	public static int Display_getRotation(Display me) {
		return me.getRotation();
	}
}
