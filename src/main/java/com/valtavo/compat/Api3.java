/*
 * Reads the display rotation through the older Display.getOrientation call.
 */
package com.valtavo.compat;

import android.view.Display;

public class Api3 {
	public static int Display_getRotation(Display me) {
		return me.getOrientation();
	}
}
