/*
 * Thin wrappers over Activity.overridePendingTransition and ScrollView.setScrollbarFadingEnabled,
 * plus the no-animation flag; Compatibility calls them only after confirming version() is at least
 * 5.
 */
package com.valtavo.compat;

import android.app.Activity;
import android.widget.ScrollView;

public class Api5 {
	public static void Activity_overridePendingTransition(Activity me, int enterAnim, int exitAnim) {
		me.overridePendingTransition(enterAnim, exitAnim);
	}
	
	public final static int Intent_FLAG_ACTIVITY_NO_ANIMATION = 0x00010000;

	public static void ScrollView_setScrollbarFadingEnabled(ScrollView me, boolean fadeScrollbars) {
		me.setScrollbarFadingEnabled(fadeScrollbars);
	}
	
}
