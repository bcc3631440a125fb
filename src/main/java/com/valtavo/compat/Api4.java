/*
 * Exposes the runtime SDK level and the no-animation intent flag constant.
 */
package com.valtavo.compat;

import android.os.Build;

public class Api4 {
    public final static int Intent_FLAG_ACTIVITY_NO_ANIMATION = 0x00010000;
	
	public static int version() {
		return Build.VERSION.SDK_INT;
	}

}
